/*
 * Keeps one activity record per calendar day in a local SQLite table and sends each newly recorded
 * activity to a server. logActivity builds today's date key, calls countEntries to see whether
 * that day already has a row, and only then inserts the row and calls sendActivity. sendActivity
 * posts the activity and date through the shared RequestManager queue, and only logs the reply.
 * countToday applies the same day check without writing anything.
 */
package app.eltalin.pro.inc.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActiveZoneDatabase extends SQLiteOpenHelper {
    /**
     * Kept for sendActivity, which needs it for LoginManager and the RequestManager queue.
     */
    private Context context;

    public ActiveZoneDatabase(Context context) {
        // Schema version 1; raising it runs onUpgrade, which discards every logged day.
        super(context, "eltalinActiveZone", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE activity(activityId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, day VARCHAR, activity VARCHAR);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table and rebuilds it empty, so any version change loses all recorded
        // activity.
        for (String table : new String[]{"activity"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public void logActivity(String activity) {
        // The day key is built with ASCII digits, which strftime reads, in the device's time zone,
        // so the same instant can fall on a different day on another device or after a zone change.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Only the first call on a given day gets past this check: a second call that day finds a
        // count of 1 and returns without writing or sending.
        long entries = countEntries(date);
        if (entries > 0) return;
        SQLiteDatabase database = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("day", date);
        contentValues.put("activity", activity);
        database.insert("activity", null, contentValues);
        // Called only after the local insert, so a failed request is just logged and is not
        // retried that day, because the stored row already makes countEntries return 1.
        sendActivity(activity, date);
    }

    /**
     * The date passed in is sent as the dateTime parameter; the map is final so that the anonymous
     * request subclass can return it from getParams.
     */
    public void sendActivity(String activity, String dateTime) {
        final Map<String, String> params = new HashMap<>();
        params.put("activity", activity);
        params.put("dateTime", dateTime);
        String loginKey = new LoginManager(context).getLoginKey();
        String baseUrl = "https://app.example/ajax/activeZone.php?action=add&__nonce=NONCE_PLACEHOLDER";
        // The login key goes in the URL query, while activity and dateTime travel in the POST
        // body.
        String url = baseUrl + "&loginKey=" + loginKey;

        // The login key is kept out of the log
        Log.d("ACTIVE_ZONE", baseUrl);
        Log.d("ACTIVE_ZONE", params.toString());
        // A POST of the form parameters returned by getParams().
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logResponse(response);
            }

            public void logResponse(String response) {
                Log.d("ACTIVE_ZONE", response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ACTIVE_ZONE", "error", error);
            }
        }) {
            // Form parameters sent with the POST request
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Queued to run asynchronously, so sendActivity returns before any response or error
        // arrives.
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    public long countEntries(String date) {
        SQLiteDatabase database = getReadableDatabase();
        // strftime('%Y-%m-%d', day) gives back a stored yyyy-MM-dd value unchanged, so this
        // matches plain day text; a day value strftime cannot parse yields NULL and never matches.
        return DatabaseUtils.queryNumEntries(database, "activity", "strftime('%Y-%m-%d', day)=?", new String[]{date});
    }

    public long countToday() {
        // Builds the same key as logActivity, so after today's activity has been logged through
        // logActivity this returns 1, and 0 before that.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return countEntries(date);
    }
}

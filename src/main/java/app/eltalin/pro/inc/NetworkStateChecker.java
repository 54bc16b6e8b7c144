package app.eltalin.pro.inc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.eltalin.pro.inc.database.EltaLinDatabase;
import app.eltalin.pro.ticket.model.TicketMessage;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On connectivity change, resends the messages queued offline; each queued row is replaced when its
 * answer comes.
 */
public class NetworkStateChecker extends BroadcastReceiver {

    /** The rows whose resend is under way, so that another broadcast does not send them twice. */
    private static final Set<String> SENDING = new HashSet<>();

    EltaLinDatabase ticketDb;
    LoginManager loginManager;
    Context context;

    @Override
    public void onReceive(Context mContext, Intent intent) {
        context = mContext;
        loginManager = new LoginManager(mContext);
        ticketDb = new EltaLinDatabase(mContext);
        //get the connectivity manager
        //this is used to get the network state
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //Details about the currently active default network
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        //if there is a network
        //if connected to wifi or mobile data plan
        if (activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
            Log.d("TICKET_MESSAGE", "synchronizing");

            Cursor res = ticketDb.getUnreadMessages();
            //looping through all the unread messages
            String ticketId = "";
            if (res.moveToFirst()) {
                do {
                    ticketId = res.getString(res.getColumnIndex("ticketId"));

                    // Rows without a ticket id are skipped and stay stored.
                    if (ticketId != null) {
                        final TicketMessage message = new TicketMessage();
                        message.setMessageId(res.getString(res.getColumnIndex("messageId")));
                        message.setUserId(res.getString(res.getColumnIndex("userId")));
                        message.setMessage(res.getString(res.getColumnIndex("message")));
                        message.setTime(res.getString(res.getColumnIndex("createdAt")));

                        Log.d("TICKET_MESSAGE", message.getMessage() + ticketId);
                        sendPendingMessage(ticketId, message);
                    }
                } while (res.moveToNext());
            }
            res.close();
        }
    }

    //sending a stored message to the server
    private void sendPendingMessage(final String ticketId, final TicketMessage message) {
        final String row = ticketId + "\n" + message.getTime() + "\n" + message.getMessage();
        if (!SENDING.add(row)) {
            return;
        }

        String url = "https://api.example/ajax/ticket.php?action=send&__nonce=YOUR_API_NONCE&loginKey="
                + (loginManager.getLoginKey());
        final Map<String, String> params = new HashMap<>();
        params.put("ticket", ticketId);
        params.put("message", message.getMessage());

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("FRAGMENT_MESSAGE", response);
                // The pending row stays until its answer comes, which stores the message again,
                // as sent or still pending.
                SENDING.remove(row);
                ticketDb.deleteUnreadMessage(ticketId, message);
                try {
                    JSONObject mainNode = new JSONObject(response);
                    int status = mainNode.getInt("status");

                    // Only status 200 counts as sent. Any other status, unparsable body or network
                    // error stores the message again.
                    if (status == 200) {
                        message.setMessageId(mainNode.getJSONObject("data").getString("messageId"));
                        message.setStatus(1);

                        ticketDb.addTicketMessage(ticketId, message);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ticketMessage").putExtra("ticketId", ticketId));

                    } else {
                        ticketDb.addTicketMessage(ticketId, message);
                    }
                } catch (JSONException e) {
                    ticketDb.addTicketMessage(ticketId, message);
                    Log.d("TICKET_FRAGMENT", "error", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SENDING.remove(row);
                ticketDb.deleteUnreadMessage(ticketId, message);
                ticketDb.addTicketMessage(ticketId, message);
                Log.d("TICKET_FRAGMENT", "error", error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        //Adding request to the queue
        RequestManager.getInstance(context).addToRequestQueue(request);
    }
}

/*
 * Keeps the login flag, private key and email in the "LOGIN_PREFERENCES" preferences file, and
 * checks the stored key with the server through a POST on the shared Volley queue. validateSession
 * sends the key with the device's Android ID. On a status-200 answer it writes the profile fields
 * into UserDataPrefs, stores the key and email from the answer's "data" object through login, and
 * tells the callback whether the phone or the sponsor is missing. Other statuses lead to
 * onFirstLaunch, onServerError or onSessionExpired, chosen from WelcomePrefs and the stored flag.
 * Nothing in this class ever sets the flag back to false.
 */
package app.eltalin.pro.inc;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.eltalin.pro.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginManager {

    private final boolean enabled = true;
    private Context context;
    private SharedPreferences prefs;

    /**
     * The context is kept for later preference, resource and content-resolver lookups made by the
     * request callbacks.
     */
    public LoginManager(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    /**
     * This is false until login has run once; login is the only writer and always stores true.
     */
    public boolean isLoggedIn() {
        return prefs.getBoolean("LOGIN_SUCCESS", false);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so
     * isLoggedIn and getLoginKey see the new values right away in this process.
     */
    private void saveLogin(Boolean status, String email, String key) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("LOGIN_SUCCESS", status);
        editor.putString("LOGIN_PRIVATE_KEY", key);
        editor.putString("email", email);
        editor.apply();
    }

    public void login(String email, String loginKey) {
        saveLogin(true, email, loginKey);
    }

    /**
     * This reads the same file as prefs and returns the empty string before any login, in which
     * case validation sends an empty key.
     */
    public String getLoginKey() {
        SharedPreferences prefs = context.getSharedPreferences(
                "LOGIN_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getString("LOGIN_PRIVATE_KEY", "");
    }

    /**
     * This returns at once; the outcome arrives later through one of the callback methods, on the
     * thread Volley delivers responses on.
     */
    public void validateSession(LoginCallback callback) {
        validateKeyWithServer(callback);
    }

    private void validateKeyWithServer(final LoginCallback callback) {
        RequestQueue requestQueue = RequestManager.getInstance(context).getRequestQueue();

        final Map<String, String> params = new HashMap<>();
        params.put("loginKey", getLoginKey());
        // ANDROID_ID is sent with the key so the server can match the key to this device.
        params.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        //Creating a string request
        requestQueue.add(new StringRequest(Request.Method.POST, "https://api.example/ajax/login.php?__nonce=YOUR_API_NONCE&action=validateKey", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    UserDataPrefs userDatas;
                    JSONObject mainNode = new JSONObject(response);

                    // For a non-200 status, first launch wins over the login state; otherwise a
                    // stored login gets the server's "err" text and no stored login counts as an
                    // expired session.
                    if (mainNode.getInt("status") != 200) {
                        // WelcomePrefs reports true until setFirstTimeLaunch(false) has been
                        // stored.
                        if(new WelcomePrefs(context).isFirstTimeLaunch()) {
                            callback.onFirstLaunch();
                        } else{
                            boolean isLoggedIn = context.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE)
                                    .getBoolean("LOGIN_SUCCESS", false);
                            if (isLoggedIn) {
                                callback.onServerError(mainNode.getString("err"));
                            } else {
                                callback.onSessionExpired();
                            }
                        }
                    } else {
                        // Each getString throws JSONException when its key is absent, which jumps
                        // to the catch below; fields written before that point stay stored.
                        userDatas = new UserDataPrefs(context);
                        userDatas.setUsername(mainNode.getString("username"));
                        userDatas.setReferralUrl(mainNode.getString("referralUrl"));
                        userDatas.setName(mainNode.getString("name"));
                        userDatas.setEmail(mainNode.getString("email"));
                        userDatas.setPaytm(mainNode.getString("paytm"));
                        userDatas.setIfsc(mainNode.getString("ifsc"));
                        userDatas.setBank(mainNode.getString("bank"));
                        userDatas.setBranch(mainNode.getString("branch"));
                        userDatas.setAccountNo(mainNode.getString("account"));
                        userDatas.setPayee(mainNode.getString("payee"));
                        userDatas.setPan(mainNode.getString("pan"));
                        userDatas.setAadhaar(mainNode.getString("aadhaar"));
                        userDatas.setGender(mainNode.getString("gender"));
                        userDatas.setProfession(mainNode.getString("profession"));
                        userDatas.setCountry(mainNode.getString("country"));
                        userDatas.setPhone(mainNode.getString("phone"));
                        userDatas.setSponsor(mainNode.getString("sponsor"));
                        userDatas.setSponsorBonus(mainNode.getString("sponsor_bonus"));
                        userDatas.setAvatar(mainNode.getString("avatar"));
                        userDatas.setDob(mainNode.getString("dob"));
                        // The key and email kept for the session come from the nested "data"
                        // object, not from the top-level "email" field.
                        JSONObject data = mainNode.getJSONObject("data");
                        login(data.getString("email"), data.getString("key"));

                        // Checks run in order, phone before sponsor: a 5-character phone such as
                        // "98765" gives onPhoneMissing even when a sponsor is set, and only a
                        // phone of 10 or more characters with a non-empty sponsor reaches
                        // onLoggedIn.
                        if(userDatas.getPhone().length() < 10){
                            callback.onPhoneMissing();
                        } else if (TextUtils.isEmpty(userDatas.getSponsor())) {
                            callback.onProfileIncomplete();
                        } else {
                            callback.onLoggedIn();
                        }
                    }
                } catch (Exception e) {
                    // Any parse or lookup failure reports the generic server error text and is
                    // logged to Crashlytics.
                    callback.onServerError(context.getString(R.string.error_server));
                    Crashlytics.logException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts, refused connections and non-2xx HTTP answers all come here and are all
                // reported with the no-internet text.
                Crashlytics.logException(error);
                Log.d("login.php", "error", error);
                callback.onServerError(context.getString(R.string.error_no_internet_connection));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The captured map becomes the form-encoded POST body.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Content-Type", "application/x-www-form-urlencoded");
                return headerMap;
            }
        });
    }

    /**
     * Each outcome of validateSession has its own method, so a screen can route to setup, phone
     * entry, profile completion or the main flow.
     */
    public interface LoginCallback {
        void onLoggedIn();

        void onServerError(String error);

        void onSessionExpired();

        void onPhoneMissing();

        void onProfileIncomplete();

        void onFirstLaunch();
    }
}

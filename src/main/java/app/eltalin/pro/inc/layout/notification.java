/*
 * Shows a server-driven message box whose text and optional action button come from a network
 * request. A caller sets the location and then calls fetchNotification. That method hides the box,
 * posts a request carrying the login key, location and app version, and parses the JSON reply in
 * Volley's response callback. Only a reply with status 200 makes the box visible again and fills
 * in the message. The data's show_btn flag then decides whether the button appears and which link
 * it opens. Network errors and replies that fail to parse leave the box hidden.
 */
package app.eltalin.pro.inc.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.card.MaterialCardView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class notification extends LinearLayout {

    private TextView textView;
    private MaterialCardView container;
    /**
     * Reachable both as a public field and through getActionBtn, so callers can work on the button
     * directly.
     */
    public MaterialCardView actionButton;
    private TextView actionBtnText;
    /**
     * Sent as the location query parameter; it stays null until setLocation is called.
     */
    private String location;

    public notification(Context context) {
        super(context);
        initViews(context);
    }

    public notification(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public notification(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public notification(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    public MaterialCardView getActionBtn() {
        return actionButton;
    }

    /**
     * The inflated layout is attached to this view (attachToRoot true) before the lookups, because
     * findViewById searches only this view's own subtree.
     */
    public void initViews(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_notification_small_box, this, true);

        container = findViewById(R.id.container);
        textView = findViewById(R.id.text);
        actionButton = findViewById(R.id.actionBtn);
        actionBtnText = findViewById(R.id.actionBtnText);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void fetchNotification() {
        final Map<String, String> params = new HashMap<>();

        // If reading the version string throws a NullPointerException, the request goes out
        // without a version parameter.
        try {
            params.put("version", getContext().getString(R.string.version));
        } catch (NullPointerException ignored) {
        }


        // The box is hidden before the request, so a failed or non-200 reply leaves nothing stale
        // on screen. The handler below shows it again only on success.
        container.setVisibility(GONE);
        final LoginManager loginManager = new LoginManager(getContext());

        // loginKey, location and action=get travel in the query string, while the version goes in
        // the POST body through getParams.
        Uri getNotificationUri = Uri.parse("https://notifications.example/ajax/notification.php?__nonce=NONCE_PLACEHOLDER").buildUpon()
                .appendQueryParameter("loginKey", loginManager.getLoginKey())
                .appendQueryParameter("location", location)
                .appendQueryParameter("action", "get")
                .build();


        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                getNotificationUri.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }


                    public void handleResponse(String response) {
                        Log.d("Notification", "notification: " + response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            // Any status other than 200 leaves the box hidden. A missing key or
                            // bad JSON throws into the catch below, and any steps already done
                            // stay done. For example, a reply lacking show_btn still shows the box
                            // and its message.
                            int status = jsonResponse.getInt("status");
                            if (status == 200) {
                                JSONObject data = jsonResponse.getJSONObject("data");
                                container.setVisibility(VISIBLE);
                                textView.setText(AppUtils.fromHtmlText(data.getString("msg")));
                                if (data.getBoolean("show_btn")) {
                                    actionButton.setVisibility(VISIBLE);
                                    actionBtnText.setText(AppUtils.fromHtmlText(data.getString("btn_text")));
                                    // The link is parsed here and captured by the click listener,
                                    // so each successful fetch replaces the listener with the
                                    // newest target.
                                    final Uri link = Uri.parse(data.getString("action"));
                                    actionButton.setOnClickListener(new OnClickListener() {
                                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when
                                        // the view's context is not an Activity.
                                        @Override
                                        public void onClick(View v) {
                                            //Open the page in browser
                                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        }
                                    });
                                } else {
                                    // A later fetch with a button shows it again.
                                    actionButton.setVisibility(GONE);
                                }
                            }

                        } catch (Exception ignored) {
                        }

                    }
                },
                new Response.ErrorListener() {
                    // Network errors are ignored, and the box stays hidden from the start of the
                    // fetch.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            // Volley encodes this map as the form body of the POST.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // The shared queue runs the request off the main thread and delivers the listener
        // callbacks back on the main thread.
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }
}

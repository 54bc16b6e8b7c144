/*
 * Decides by the data payload's "type" key which handler runs. The intent field starts aimed at
 * SplashScreen and is changed by the ticketMessage branch before any notification is built, and
 * the notification field must be set before buildAndShowNotification reads its sound name. Ticket
 * handlers look the ticket up in EltaLinDatabase by id and call fetchTicketData when it isn't
 * stored. Notifications all post under id 0, so each new one replaces the last one shown.
 */
package app.eltalin.pro.inc;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.eltalin.pro.R;
import app.eltalin.pro.SplashScreen;
import app.eltalin.pro.SupportActivity;
import app.eltalin.pro.inc.database.EltaLinDatabase;
import app.eltalin.pro.ticket.TicketMessageFragment;
import app.eltalin.pro.ticket.model.Ticket;
import app.eltalin.pro.ticket.model.TicketContact;
import app.eltalin.pro.ticket.model.TicketMessage;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push messages, routes ticket payloads to the local database and in-app broadcasts and
 * balance payloads to an in-app broadcast, and shows system notifications for everything else.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Local broadcasts reach only receivers registered inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set just before each buildAndShowNotification call, because that method builds the sound URI
     * from this field.
     */
    private RemoteMessage.Notification notification;
    /**
     * A field rather than a local, so that the ticketMessage branch can retarget the tap of a
     * notification shown later in the same onMessageReceived call.
     */
    private Intent intent;

    @Override
    public void onCreate() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        intent = new Intent(this, SplashScreen.class);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        Log.d("MyFirebaseMsgService", "Data: " + remoteMessage.getData().toString());

        // Only messages with a data payload go through the type dispatch; a missing or unknown
        // type falls through to handleNotificationMessage.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // The tap target becomes SupportActivity with the ticket id before the message is
            // stored and broadcast.
            if ("ticketMessage".equals(remoteMessage.getData().get("type"))) {
                intent = new Intent(this, SupportActivity.class);
                intent.putExtra("type", "openTicket");
                intent.putExtra("ticketId", remoteMessage.getData().get("ticketId"));
                broadcastTicketMessage(remoteMessage.getData());
            } else if ("ticket".equals(remoteMessage.getData().get("type"))) {
                saveTicket(remoteMessage.getData());
            } else if ("openTicket".equals(remoteMessage.getData().get("type"))) {
                openTicket(remoteMessage.getData().get("ticketId"));
            } else if ("balanceUpdate".equals(remoteMessage.getData().get("type"))) {
                // Coins and hearts are passed on as the raw strings from the payload, with no
                // parsing here.
                Intent balanceIntent = new Intent("balanceUpdate");
                balanceIntent.putExtra("coins", remoteMessage.getData().get("coins"));
                balanceIntent.putExtra("hearts", remoteMessage.getData().get("hearts"));
                broadcastManager.sendBroadcast(balanceIntent);
            } else {
                handleNotificationMessage(remoteMessage);
            }
        }

        // This runs after the data branch, so a message that reached handleNotificationMessage and
        // carries a notification part can be posted twice; both use id 0, so the second replaces
        // the first.
        if (isAppInForeground() && remoteMessage.getNotification() != null) {
            notification = remoteMessage.getNotification();
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + refreshedToken);
        // The new token is sent on with the application context, since this service may be
        // destroyed before the registration finishes.
        AppUtils.registerDeviceToken(getApplicationContext(), refreshedToken);
    }

    /**
     * The "url" value becomes the tap intent's data and "image" becomes the large icon; without a
     * notification part nothing is shown.
     */
    private void handleNotificationMessage(RemoteMessage remoteMessage) {

        String imageUrl = null;
        String uri = null;
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            uri = data.containsKey("url") ? data.get("url") : null;
            imageUrl = data.containsKey("image") ? data.get("image") : null;
        }

        if (remoteMessage.getNotification() != null) {
            // the notification sound is read from this field
            notification = remoteMessage.getNotification();
            buildAndShowNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), uri, imageUrl);
        }
    }

    private void showNotification(String title, String body) {
        buildAndShowNotification(title, body, null, null);
    }

    private void buildAndShowNotification(String title, String body, String dataUri, String url) {

        String channelId = getString(R.string.default_notification_channel_id);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target activity to the top
        // instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Data is set only for a non-empty URI, so a message without "url" leaves the intent's
        // data as it was.
        if (!TextUtils.isEmpty(dataUri)) {
            intent.setData(Uri.parse(dataUri));
        }

        // FLAG_ONE_SHOT lets this pending intent fire only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + notification.getSound());

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, the channel's sound governs and the builder's setSound is ignored;
            // creating a channel whose id already exists does not change its sound.
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            final NotificationChannel channel = new NotificationChannel(channelId,
                    getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

            channel.setSound(defaultSoundUri, audioAttributes);

            notificationManager.createNotificationChannel(channel);
        }

        // Volley's ImageLoader may call onResponse at once with a null bitmap and later again with
        // the loaded one; each call posts under id 0, so the notification without an icon is
        // replaced.
        if (!TextUtils.isEmpty(url)) {
            RequestManager.getInstance(this).getImageLoader().get(url,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            notificationBuilder.setLargeIcon(response.getBitmap());
                            notificationManager.notify(0, notificationBuilder.build());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed image load still shows the notification, just without a
                            // large icon.
                            notificationManager.notify(0, notificationBuilder.build());
                        }
                    });
        } else {
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    private void openTicket(String ticketId) {
        Log.d("MyFirebase", "Open Ticket Request:" + ticketId);

        EltaLinDatabase db = new EltaLinDatabase(this);
        // A ticket counts as stored only when the looked-up record's id equals the id.
        // Otherwise the ticket is fetched from the server.
        if (ticketId.equals(db.getTicket(ticketId).getTicketId())) {
            // A stored ticket is announced locally so that an open ticket screen can show it.
            Intent intent = new Intent("openTicket");
            intent.putExtra("ticketId", ticketId);
            broadcastManager.sendBroadcast(intent);
        } else {
            Log.d("MyFirebase", "No Ticket Found:" + ticketId);
            fetchTicketData(ticketId);
        }
    }

    /**
     * Stores a ticket and its members from a "ticket" payload.
     */
    private void saveTicket(Map<String, String> data) {
        // A missing or malformed "ticket" value throws here and lands in the outer catch, so
        // nothing is stored or broadcast.
        try {
            EltaLinDatabase db = new EltaLinDatabase(getApplicationContext());
            JSONObject ticketObj = new JSONObject(data.get("ticket"));
            String ticketId = ticketObj.getString("ticketId");

            TicketContact ticket = new TicketContact();
            ticket.setTicketId(ticketObj.getString("ticketId"));
            ticket.setTitle(ticketObj.getString("title"));
            ticket.setCreatedAt(ticketObj.getString("time"));
            ticket.setUserId(ticketObj.getString("userId"));
            // Each new ticket gets a random background color.
            ticket.setBgColor(String.valueOf(AppUtils.randomColor()));

            // The ticket is added only when a lookup by its id doesn't return the same id, so a
            // repeated payload doesn't add it twice.
            if (!ticket.getTicketId().equals(db.getTicket(ticket.getTicketId()).getTicketId())) {
                db.addTicket(ticket);
            }

            JSONArray members = new JSONArray(data.get("users"));
            for (int i = 0; i < members.length(); i++) {
                // Each member has its own try, so one bad entry doesn't stop the rest from being
                // stored.
                try {
                    // The member link is written before the user fields are read, so an entry
                    // without "username" or "name" keeps its link but adds no user.
                    db.addTicketMember(ticketId, members.getJSONObject(i).getString("userId"));

                    Ticket user = new Ticket();

                    user.setUsername(members.getJSONObject(i).getString("username"));
                    user.setUserId(members.getJSONObject(i).getString("userId"));
                    user.setName(members.getJSONObject(i).getString("name"));
                    user.setBgColor(AppUtils.randomColor());
                    db.addUser(user);
                    Log.d("MyFirebaseMsgService", "Add Ticket Member:" + ticketId + ":" + user.getUserId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The same payload then goes through the ticket-message path, which stores its message
            // and notifies in-app listeners.
            broadcastTicketMessage(data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MyFirebaseMsgService", "error", e);
        }
    }

    /**
     * The broadcast carries the raw message JSON and goes out even when parsing fails; the parsed
     * message is stored with status 1 only for a ticket already stored, and an unknown ticket
     * starts a fetch instead.
     */
    private void broadcastTicketMessage(Map<String, String> data) {
        Log.d("MyFirebaseMsgService", "New Broadcast");

        String ticketId = data.get("ticketId");
        Intent ticketIntent = new Intent("ticketMessage");

        ticketIntent.putExtra("ticketId", ticketId);
        ticketIntent.putExtra("message", data.get("message"));

        try {
            TicketMessage message = TicketMessageFragment.parseMessage(new JSONObject(data.get("message")));
            message.setStatus(1);
            EltaLinDatabase db = new EltaLinDatabase(this);
            if (ticketId.equals(db.getTicket(ticketId).getTicketId())) {
                db.addTicketMessage(data.get("ticketId"), message);
            } else {
                Log.d("MyFirebaseMsgService", "Getting ticket Data: " + ticketId);
                fetchTicketData(ticketId);
            }
        } catch (JSONException e) {
            Log.d("MyFirebaseMsgService", "error", e);
        }

        broadcastManager.sendBroadcast(ticketIntent);
    }

    /**
     * Compares the first entry of the running-process list with this app's package name.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses().get(0);

        return appProcessInfo.processName.equalsIgnoreCase(getPackageName());
    }

    /**
     * Sent through addToRequestQueue, so it gets RequestManager's 30-second timeout and no
     * retries.
     */
    private void fetchTicketData(final String ticketId) {

        Log.d("MyFirebase", "Getting Ticket Data:" + ticketId);
        // The login key goes into the query string; it is empty when no login has been stored.
        String url = "https://api.example/ajax/ticket.php?action=getTicketData&__nonce=YOUR_API_NONCE&loginKey="
                + (new LoginManager(this).getLoginKey());

        final Map<String, String> params = new HashMap<>();
        params.put("ticketId", ticketId);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("MyFirebaseMsgService", "Response" + ":" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("MyFirebaseMsgService", "Response" + ":", error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        RequestManager.getInstance(MyFirebaseMessagingService.this).addToRequestQueue(request);
    }
}

/*
 * Stand-in for Firebase Cloud Messaging's delivery (FCM can't be had): it gives the app's
 * messaging service its token through onNewToken, and hands it each push that the server stand-in
 * queues for that token, as a RemoteMessage built the way FCM builds it.
 */
package eltalin.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;

public final class Fcm {

    private Fcm() { }

    /** Starts the app's messaging service, gives it a new token and delivers its pushes. */
    public static String start(Context context, StubServer server) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentServices(event, 0).get(0);
        Class<? extends FirebaseMessagingService> type = Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        FirebaseMessagingService service = Robolectric.buildService(type).create().get();
        String token = UUID.randomUUID().toString();
        Handler main = new Handler(Looper.getMainLooper());
        server.connect(token, () -> main.post(() -> {
            for (JSONObject push : server.takePushes(token)) {
                // Every push reaches onMessageReceived on the main thread; FCM uses a background
                // thread, and shows notification pushes itself for a backgrounded app.
                service.onMessageReceived(message(push));
            }
        }));
        service.onNewToken(token);
        return token;
    }

    /** The push as FCM hands it over: its data, and the notification block under FCM's keys. */
    static RemoteMessage message(JSONObject push) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "eltalin-backend");
        JSONObject data = push.optJSONObject("data");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.optString(key));
        }
        JSONObject notification = push.optJSONObject("notification");
        if (notification != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", notification.optString("title"));
            bundle.putString("gcm.n.body", notification.optString("body"));
        }
        return new RemoteMessage(bundle);
    }
}

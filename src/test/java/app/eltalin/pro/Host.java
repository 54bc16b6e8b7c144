package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.eltalin.pro.inc.LoginManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import eltalin.server.Fcm;
import eltalin.server.StubServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Does the part of the device and the host system for the tests and the start: the server
 * stand-in with its redirect, the device id, FirebaseApp, and starting the activities that the
 * app asks for.
 */
public final class Host {

    /**
     * Each activity that show or recreate opens keeps its controller here, so awayFor, leave and
     * recreate can drive its lifecycle later. Weak keys let finished activities go. Any other
     * activity has no entry, and those calls then fail with a NullPointerException.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    private Host() { }

    /**
     * Call this before any activity is built. Each step clears state that a static or the server
     * would carry over from an earlier test.
     */
    public static StubServer start() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        // A fixed ANDROID_ID, so every run reports the same device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f1d2c3b4a596877");
        // Animation frames wait for the clock, as on a device, so endless animations can run.
        ShadowChoreographer.setPaused(true);
        // A new process has no snackbar queued; the library's singleton would keep one from an
        // earlier test's screen, whose timeout went with that test's looper.
        java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // Old instances go first; the provider's setup then makes the default app again for this
        // test's application.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        return server;
    }

    /**
     * The state a login leaves: the first launch over, the account's key stored, and what the
     * app's start stores once the server has checked that key.
     */
    public static void signIn(StubServer server, String username) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        new app.eltalin.pro.inc.WelcomePrefs(context).setFirstTimeLaunch(false);
        LoginManager session = new LoginManager(context);
        session.login(server.account(username).getString("email"), server.newSession(username));
        // A one-element array, since the lambda can't assign a local variable.
        boolean[] answered = {false};
        // The proxy answers every callback method alike, so success and failure both end the wait.
        session.validateSession((LoginManager.LoginCallback) Proxy.newProxyInstance(LoginManager.class.getClassLoader(),
                new Class<?>[]{LoginManager.LoginCallback.class}, (proxy, method, args) -> answered[0] = true));
        waitUntil(() -> answered[0]);
    }

    /** The device comes online with FCM, which hands the app its token; waits until the server has it. */
    public static void connectPushes(StubServer server) throws Exception {
        // Fcm.start gives the token at once, but the server learns it later, so the wait is
        // needed.
        String token = Fcm.start(RuntimeEnvironment.getApplication(), server);
        waitUntil(() -> server.isRegistered(token));
    }

    /** Runs the steps while the server can't be reached, as when the device is offline. */
    public static void whileServerUnreachable(Runnable steps) throws IOException {
        // The port must already be set, as start leaves it. A null here would make the restore in
        // finally throw.
        String port = System.getProperty(StubServer.PORT_PROPERTY);
        // The socket is closed again before the steps run, so nothing listens on that port while
        // they do.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty(StubServer.PORT_PROPERTY, String.valueOf(closed.getLocalPort()));
        }
        try {
            steps.run();
        } finally {
            System.setProperty(StubServer.PORT_PROPERTY, port);
        }
    }

    /** Another member's app, or another device of the account, calling the server. */
    public static JSONObject callAs(StubServer server, String username, String file, String action, String form) throws IOException, JSONException {
        String port = System.getProperty(StubServer.PORT_PROPERTY);
        // Every call opens a new session for the username. The form must already be URL-encoded,
        // and it is sent as the body.
        URL url = new URL("http://127.0.0.1:" + port + "/ajax/" + file + ".php?action=" + action + "&loginKey=" + server.newSession(username));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // "\\A" makes the whole body one token. An empty body throws NoSuchElementException.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Launches the app and starts the first screen it opens, which must be of the given type. */
    public static <T extends Activity> T launch(Class<T> type) {
        // The splash screen decides which screen follows, as on a real launch. Its own controller
        // is not kept.
        Robolectric.buildActivity(SplashScreen.class).setup();
        return next(type);
    }

    /**
     * Runs the main looper until the condition holds, as the device would while answers arrive:
     * its clock goes on with the real one.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is 15 seconds of real time, after which the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Looper time and real time both move by 10 ms. Timers in the app then keep pace with
            // answers that come from other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent of the next activity that the app started. */
    public static Intent nextIntent() {
        // getNextStartedActivity takes the intent off the queue, so the list keeps the one that
        // was found. Each call gives the next intent in start order.
        List<Intent> found = new ArrayList<>();
        waitUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                found.add(intent);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Starts the next activity that the app asked for, which must be of the given type. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = nextIntent();
        // The intent must name a component. An implicit one, such as a tel: link, fails here with
        // a NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return show(type, intent);
    }

    /** Creates and shows the activity, and waits for its first layout, as a user would. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        CONTROLLERS.put(activity, controller);
        // An activity that finishes during setup never lays out. Without the isFinishing check the
        // wait would time out.
        waitUntil(() -> activity.isFinishing() || activity.getWindow().getDecorView().getWidth() > 0);
        return activity;
    }

    /** The user leaves the activity for another app and comes back after the given time. */
    public static void awayFor(Activity activity, long millis) throws InterruptedException {
        ActivityController<?> controller = CONTROLLERS.get(activity);
        controller.pause().stop();
        // Real time passes, as read by System.currentTimeMillis.
        Thread.sleep(millis);
        controller.restart().start().resume();
    }

    /** The texts of all visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // GONE or INVISIBLE views drop their whole subtree, even children marked VISIBLE. Empty
        // texts are skipped, and a parent comes before its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Waits for the list's row that shows the text, and gives it. */
    public static View row(View screen, int listId, String text) {
        View[] found = new View[1];
        waitUntil(() -> {
            // The list is looked up again each round, since it may not exist yet or may be
            // replaced when its view is made anew. While it is null, the wait goes on.
            androidx.recyclerview.widget.RecyclerView list = screen.findViewById(listId);
            // Only rows that are laid out are searched. If several show the text, the last one
            // wins.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens a page of the home screen through its bottom navigation. */
    public static void openPage(MainActivity main, int itemId) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        // Runs the fragment change that the selection posted, so the page is in place when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves the activity for good, as with Back. */
    public static void leave(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().destroy();
    }

    /** The activity is made anew from its saved state, as after a rotation. */
    public static <T extends Activity> T recreate(T activity) {
        android.os.Bundle state = new android.os.Bundle();
        // The state is saved before the teardown, and setup(state) hands it to the new instance.
        CONTROLLERS.get(activity).saveInstanceState(state).pause().stop().destroy();
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state);
        T again = controller.get();
        CONTROLLERS.put(again, controller);
        waitUntil(() -> again.getWindow().getDecorView().getWidth() > 0);
        return again;
    }

    /** The fragment's view is destroyed and made anew, as on return from the back stack; the fragment stays. */
    public static void recreateView(androidx.fragment.app.Fragment page) {
        androidx.fragment.app.FragmentManager manager = page.getFragmentManager();
        // commitNow runs each step before returning. The detach destroys the view, and the attach
        // builds it again on the same fragment.
        manager.beginTransaction().detach(page).commitNow();
        manager.beginTransaction().attach(page).commitNow();
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}

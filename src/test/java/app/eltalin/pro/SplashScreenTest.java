/*
 * Checks where SplashScreen sends the user on launch under Robolectric, and what it shows when the
 * login check cannot succeed. Before launching, each test seeds the first-launch flag through
 * WelcomePrefs and the stored key through LoginManager on the application context, because the
 * splash reads them while it starts. The StubServer from Host.start issues the session keys that
 * count as valid. The unreachable-server test moves the port system property and puts it back in
 * finally, so later tests still reach the server.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.WelcomePrefs;

import eltalin.server.StubServer;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the full create, start and resume cycle, so the splash begins its checks straight away.
     */
    private void launch() {
        Robolectric.buildActivity(SplashScreen.class).setup();
    }

    @Test
    public void firstLaunchOpensWelcome() {
        launch();
        Host.next(WelcomeActivity.class);
    }

    @Test
    public void expiredKeyOpensLogin() {
        // Clearing the first-launch flag skips the welcome screen, and with no login stored the
        // key counts as expired.
        new WelcomePrefs(context).setFirstTimeLaunch(false);
        launch();
        assertEquals(LoginActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void validSessionStoresProfileAndOpensMain() {
        new WelcomePrefs(context).setFirstTimeLaunch(false);
        // A key issued by server.newSession is one the server accepts, so the splash can fetch and
        // store the profile before it opens MainActivity.
        new LoginManager(context).login("asha@example.com", server.newSession("HC1001"));
        launch();
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertEquals("Asha Verma", new UserDataPrefs(context).getName());
    }

    @Test
    public void refusedKeyOfLoggedInDeviceShowsServerMessage() {
        new WelcomePrefs(context).setFirstTimeLaunch(false);
        // This key was never issued by the server, so the server refuses it and the splash shows
        // the server's own message.
        new LoginManager(context).login("asha@example.com", "stale-key");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Host.waitUntil(() -> Host.texts(splash).contains("Your session has expired. Please log in again."));
    }

    @Test
    public void unreachableServerShowsMessage() throws Exception {
        String port = System.getProperty(StubServer.PORT_PROPERTY);
        // Binding to port 0 takes a free port, and closing the socket leaves that port with no
        // listener, so the app's connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(StubServer.PORT_PROPERTY, String.valueOf(closed.getLocalPort()));
        }
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            String message = context.getString(R.string.error_no_internet_connection);
            Host.waitUntil(() -> Host.texts(splash).contains(message));
            // The splash stays open showing the message rather than closing.
            assertTrue(!splash.isFinishing());
        } finally {
            System.setProperty(StubServer.PORT_PROPERTY, port);
        }
    }
}

/*
 * Drives the app's login screen under Robolectric against the StubServer that Host.start returns
 * before each test, covering sign-in, form checks, registration, password reset, referral links,
 * push delivery and the marquee text. Each test opens the screen through openLogin or Host.show,
 * fills fields with type, and presses a button. It then reads the next started intent from
 * Host.nextIntent, or polls with Host.waitUntil until the expected server text appears. Results
 * are checked in three places: the views, the session and preferences read back through
 * LoginManager and UserDataPrefs, and the account records the server object returns.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.WelcomePrefs;
import app.eltalin.pro.inc.database.EltaLinDatabase;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eltalin.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Assigned anew in setUp before each test; tests read account records from it to check what
     * the app sent.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    /** The login screen as the app opens it: the start, with a device past its first launch. */
    private LoginActivity openLogin() {
        new WelcomePrefs(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        LoginActivity login = Host.launch(LoginActivity.class);
        // The form's views may not exist yet when launch returns, so the helper polls until the
        // email field is found, and callers can type at once.
        Host.waitUntil(() -> login.findViewById(R.id.email) != null);
        return login;
    }

    /**
     * Sets the text directly, with no key or focus events.
     */
    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * EditText returns null when no error is set, which formChecksFieldsBeforeSending relies on to
     * see an earlier error cleared.
     */
    private static CharSequence error(LoginActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void loginStoresSessionAndOpensMain() {
        LoginActivity login = openLogin();
        type(login, R.id.email, "asha@example.com");
        type(login, R.id.password, "secret123");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // nextIntent returns the intent the screen started; the session is already stored by then,
        // since the checks below don't wait.
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        LoginManager session = new LoginManager(login);
        assertTrue(session.isLoggedIn());
        // The email entered belongs to the account with username HC1001; the stored username and
        // phone come from that account, not from the form.
        assertEquals("HC1001", new UserDataPrefs(login).getUsername());
        assertEquals("+919876543210", new UserDataPrefs(login).getPhone());
        // The login screen finishes itself after opening the main screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void formChecksFieldsBeforeSending() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.email_sign_in_button).performClick();
        // With both fields empty, only the email error is checked; the email check is what this
        // first click must fail on.
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.email));

        type(login, R.id.email, "ab");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Two characters are not empty, but they are still refused as an email.
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.email));

        type(login, R.id.email, "asha@example.com");
        type(login, R.id.password, "abc");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_password), error(login, R.id.password));
        // The third click checks the email again and clears its earlier error, so getError gives
        // null.
        assertNull(error(login, R.id.email));
    }

    @Test
    public void wrongPasswordShowsServerError() {
        LoginActivity login = openLogin();
        // A username is typed into the email field, which accepts either form.
        type(login, R.id.email, "HC1001");
        type(login, R.id.password, "wrong-password");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The server's message is shown as sent; the test polls because the reply arrives after
        // the click.
        Host.waitUntil(() -> Host.texts(login).contains("Incorrect password."));
        assertTrue(!new LoginManager(login).isLoggedIn());
    }

    @Test
    public void registerThenLogsInWithNewAccount() throws Exception {
        LoginActivity login = openLogin();
        ((BottomNavigationView) login.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_register);
        // Selecting the register item swaps in the registration form, and its button exists only
        // once the swap is done.
        Host.waitUntil(() -> login.findViewById(R.id.register_button) != null);
        type(login, R.id.name, "Ravi Kumar");
        type(login, R.id.email, "ravi@example.com");
        type(login, R.id.password, "ravi-pass");
        // The sponsor is the existing member HC1001, which the server then records on the new
        // account.
        type(login, R.id.sponsor, "HC1001");
        login.findViewById(R.id.register_button).performClick();
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        // The test doesn't know the new username, so it looks the account up through the username
        // the app saved locally.
        JSONObject account = server.account(new UserDataPrefs(login).getUsername());
        assertEquals("ravi@example.com", account.getString("email"));
        assertEquals("HC1001", account.getString("sponsor"));
    }

    @Test
    public void registerWithTakenEmailShowsServerError() {
        LoginActivity login = openLogin();
        ((BottomNavigationView) login.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_register);
        Host.waitUntil(() -> login.findViewById(R.id.register_button) != null);
        type(login, R.id.name, "Asha Again");
        type(login, R.id.email, "asha@example.com");
        type(login, R.id.password, "another-pass");
        login.findViewById(R.id.register_button).performClick();
        // The email already belongs to the account the sign-in tests use, so the server refuses
        // it.
        Host.waitUntil(() -> Host.texts(login).contains("An account with this email already exists."));
    }

    @Test
    public void passwordResetShowsAnswerAndLinksBack() {
        LoginActivity login = openLogin();
        // The reset button swaps in the reset form, which reuses the email field id.
        login.findViewById(R.id.resetPasswordButton).performClick();
        Host.waitUntil(() -> login.findViewById(R.id.reset_button) != null);
        type(login, R.id.email, "nobody@example.com");
        login.findViewById(R.id.reset_button).performClick();
        // An unknown email gets the server's refusal first; the same form then takes a known email
        // and shows the success text with that email in it.
        Host.waitUntil(() -> Host.texts(login).contains("No account with this email."));
        type(login, R.id.email, "asha@example.com");
        login.findViewById(R.id.reset_button).performClick();
        Host.waitUntil(() -> Host.texts(login).contains("A link to set a new password was sent to asha@example.com."));

        // The login link in the reset form brings back the login form.
        login.findViewById(R.id.loginLink).performClick();
        Host.waitUntil(() -> login.findViewById(R.id.email_sign_in_button) != null);
    }

    @Test
    public void referralLinkFillsSponsorOnRegisterTab() {
        // The link's last path segment becomes the sponsor and its trackId query parameter the
        // tracking id: here HC1001 and camp7.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards.example/refer/HC1001?trackId=camp7"));
        // The screen starts with this view intent, as if the link were opened from outside the
        // app.
        LoginActivity login = Host.show(LoginActivity.class, link);
        // A referral link lands on the register tab, so the sponsor field appears without
        // selecting it.
        Host.waitUntil(() -> login.findViewById(R.id.sponsor) != null);
        assertEquals("HC1001", ((EditText) login.findViewById(R.id.sponsor)).getText().toString());
        // Both values are also stored in WelcomePrefs.
        WelcomePrefs prefs = new WelcomePrefs(login);
        assertEquals("HC1001", prefs.getSponsor());
        assertEquals("camp7", prefs.getTrackId());
    }

    @Test
    public void referralLinkAfterRegisterTabWasSeenFillsSponsor() {
        LoginActivity login = openLogin();
        BottomNavigationView navigation = login.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_register);
        Host.waitUntil(() -> login.findViewById(R.id.register_button) != null);
        // Going back to the login tab leaves behind a register form that was already built once;
        // the link must still fill it.
        navigation.setSelectedItemId(R.id.navigation_login);
        Host.waitUntil(() -> login.findViewById(R.id.email_sign_in_button) != null);
        // The link is delivered through onNewIntent, the path taken when the screen is already
        // open.
        login.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards.example/refer/HC1001?trackId=camp7")));
        Host.waitUntil(() -> login.findViewById(R.id.sponsor) != null);
        assertEquals("HC1001", ((EditText) login.findViewById(R.id.sponsor)).getText().toString());
    }

    @Test
    public void pushTokenGivenBeforeLoginReachesTheAccount() throws Exception {
        // Pushes are connected before sign-in, so the push token exists before any account is
        // known; the test checks that it still reaches HC1001's account.
        Host.connectPushes(server);
        LoginActivity login = openLogin();
        type(login, R.id.email, "asha@example.com");
        type(login, R.id.password, "secret123");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The intent is only consumed, so the test waits for the main screen's start before the
        // server acts.
        Host.nextIntent();
        // Another member, HC1003, creates a ticket for user 1001; the title is URL-encoded, so %20
        // must come out as a space.
        Host.callAs(server, "HC1003", "ticket", "create", "title=Team%20plan&message=Hi&user=1001");
        // The ticket arrives only by push, so finding id 701 with its decoded title in the local
        // database shows the token was tied to the signed-in account.
        Host.waitUntil(() -> "Team plan".equals(new EltaLinDatabase(login).getTicket("701").getTitle()));
    }

    @Test
    public void marqueeShowsServerText() {
        LoginActivity login = openLogin();
        // The marquee text is fetched after the screen opens, so the test polls for it.
        Host.waitUntil(() -> Host.texts(login).contains("Weekly quiz tournament: the top 10 players share 5000 coins!"));
    }
}

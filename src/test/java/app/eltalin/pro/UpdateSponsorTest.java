/*
 * Robolectric tests of the UpdateSponsor screen, run against a StubServer with account HC1002
 * signed in. Each test launches the screen, either submits a typed sponsor code or preloads one
 * from WelcomePrefs, and then checks the server account, the local prefs and the next intent. The
 * submit helper only types and clicks, so tests that need the server's answer poll for it with
 * waitForCongratulations or Host.waitUntil.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.eltalin.pro.inc.WelcomePrefs;

import eltalin.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateSponsorTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        // Gives HC1002 a phone before signing in as it; the tests later read this account's
        // sponsor and coins.
        server.account("HC1002").put("phone", "+919876501234");
        Host.signIn(server, "HC1002");
    }

    /**
     * Sets the field and clicks without waiting, so any server-side result has to be polled for
     * afterwards.
     */
    private static void submit(UpdateSponsor screen, String sponsor) {
        ((EditText) screen.findViewById(R.id.sponsor)).setText(sponsor);
        screen.findViewById(R.id.submitSponsor).performClick();
    }

    /**
     * Polls until the congratulation container becomes visible, which is how these tests detect a
     * successful sponsor update.
     */
    private static void waitForCongratulations(UpdateSponsor screen) {
        Host.waitUntil(() -> screen.findViewById(R.id.congratulationContainer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sponsorIsSetBonusShownThenContinueOpensMain() throws Exception {
        UpdateSponsor screen = Host.launch(UpdateSponsor.class);
        submit(screen, "HC1001");
        // Typing on while the request runs changes nothing of what is saved.
        ((EditText) screen.findViewById(R.id.sponsor)).setText("HC10");
        waitForCongratulations(screen);
        // The shown bonus and the coins credited on the server agree at 50.
        assertEquals("50 points", ((TextView) screen.findViewById(R.id.congratulationText2)).getText().toString());
        assertEquals("HC1001", server.account("HC1002").getString("sponsor"));
        assertEquals("HC1001", new app.eltalin.pro.inc.UserDataPrefs(screen).getSponsor());
        assertEquals(50, server.account("HC1002").getInt("coins"));
        screen.findViewById(R.id.continueToMainActivity).performClick();
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void emptyAndUnknownSponsorAreRefused() throws Exception {
        UpdateSponsor screen = Host.launch(UpdateSponsor.class);
        submit(screen, "");
        // The empty-field check is asserted right after the click, with no wait, so it happens
        // before any request is sent.
        assertEquals(screen.getString(R.string.error_field_required), ((EditText) screen.findViewById(R.id.sponsor)).getError());
        submit(screen, "HC9999");
        TextView message = screen.findViewById(R.id.message);
        // An unknown code is answered through the message view, which fills in only later, so the
        // test polls for the text.
        Host.waitUntil(() -> "No member has the code HC9999.".equals(message.getText().toString()));
        assertEquals("", server.account("HC1002").getString("sponsor"));
    }

    @Test
    public void sponsorFromReferralLinkIsSentAtOnce() throws Exception {
        // The sponsor is stored before launch and submit is never called, yet the congratulations
        // still appear.
        new WelcomePrefs(RuntimeEnvironment.getApplication()).setSponsor("HC1001");
        UpdateSponsor screen = Host.launch(UpdateSponsor.class);
        waitForCongratulations(screen);
        assertEquals("HC1001", server.account("HC1002").getString("sponsor"));
    }

    @Test
    public void decliningOpensMainWithoutSendingTheTypedSponsor() throws Exception {
        UpdateSponsor screen = Host.launch(UpdateSponsor.class);
        ((EditText) screen.findViewById(R.id.sponsor)).setText("HC1001");
        screen.findViewById(R.id.skipBtn).performClick();
        // Skip opens an AlertDialog, and its negative button is the decline path.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("", server.account("HC1002").getString("sponsor"));
    }
}

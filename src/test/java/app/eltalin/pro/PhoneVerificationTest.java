/*
 * Tests phone verification for HC1002, who is signed in during setUp. A number is submitted, a
 * six-digit code is read back from the log under the PhoneAuthProvider tag, and the code is typed
 * into the screen. askForCode, issuedCode and enterCode run in that order, and issuedCode's count
 * is how many codes the test has had issued so far. A success is checked through the next intent,
 * the server's account record and UserDataPrefs.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.eltalin.pro.inc.UserDataPrefs;

import com.hbb20.CountryCodePicker;

import eltalin.server.StubServer;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.signIn(server, "HC1002");
    }

    private PhoneVerification askForCode(String number) {
        // Fixing the country at IN puts +91 before the digits, so 9876501234 is saved as
        // +919876501234.
        PhoneVerification screen = Host.launch(PhoneVerification.class);
        ((CountryCodePicker) screen.findViewById(R.id.ccp)).setCountryForNameCode("IN");
        ((EditText) screen.findViewById(R.id.phoneNumber)).setText(number);
        screen.findViewById(R.id.submitPhoneNumber).performClick();
        return screen;
    }

    /** The code that the sign-in stand-in issued last, read from its log, once the screen has it. */
    private static String issuedCode(PhoneVerification screen, int count) {
        // The helper waits both for the count-th log entry and for the resend countdown text, so
        // the code is read only after the screen has finished asking for it.
        Host.waitUntil(() -> ShadowLog.getLogsForTag("PhoneAuthProvider").size() == count
                && ((TextView) screen.findViewById(R.id.resendCodeButton)).getText().toString().startsWith("Resend code in"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // count is one-based, so the first code is at index 0.
        String message = logs.get(count - 1).msg;
        // The code is the message's last six characters.
        return message.substring(message.length() - 6);
    }

    private static void enterCode(PhoneVerification screen, String code) {
        ((EditText) screen.findViewById(R.id.otp)).setText(code);
        screen.findViewById(R.id.verifyPhoneNumber).performClick();
    }

    @Test
    public void verifiedPhoneIsSavedAndSponsorStepFollows() throws Exception {
        PhoneVerification screen = askForCode("9876501234");
        String code = issuedCode(screen, 1);
        enterCode(screen, code);
        assertEquals(UpdateSponsor.class.getName(), Host.nextIntent().getComponent().getClassName());
        assertEquals("+919876501234", server.account("HC1002").getString("phone"));
        // The country picked in the picker is saved along with the number.
        assertEquals("IN", server.account("HC1002").getString("country"));
        assertEquals("+919876501234", new UserDataPrefs(screen).getPhone());
    }

    @Test
    public void phoneThatCannotBeSavedSaysSo() throws Exception {
        PhoneVerification screen = askForCode("9876501234");
        String code = issuedCode(screen, 1);
        // The code is entered while the server can't be reached, so saving the number fails.
        Host.whileServerUnreachable(() -> {
            enterCode(screen, code);
            String error = screen.getString(R.string.error_server);
            Host.waitUntil(() -> error.equals(((TextView) screen.findViewById(R.id.message)).getText().toString()));
        });
        // After the failure, the screen stays open for another try.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void invalidNumberAsksForNoCode() {
        // Two digits fail the local number check, so the error shows on the field and no code is
        // requested.
        PhoneVerification screen = askForCode("12");
        assertEquals(screen.getString(R.string.fui_invalid_phone_number), ((EditText) screen.findViewById(R.id.phoneNumber)).getError());
        // An empty log for the tag shows that no code was issued.
        assertTrue(ShadowLog.getLogsForTag("PhoneAuthProvider").isEmpty());
    }

    @Test
    public void wrongCodeIsRefusedAndResendIssuesNewCode() {
        PhoneVerification screen = askForCode("9876501234");
        String code = issuedCode(screen, 1);
        // The last digit is replaced with one that surely differs: a code ending in 0 gets 1, and
        // any other gets 0, so 123456 becomes 123450.
        enterCode(screen, code.endsWith("0") ? code.substring(0, 5) + "1" : code.substring(0, 5) + "0");
        String wrong = screen.getString(R.string.fui_incorrect_code_dialog_body);
        Host.waitUntil(() -> wrong.equals(((TextView) screen.findViewById(R.id.message)).getText().toString()));

        TextView resend = screen.findViewById(R.id.resendCodeButton);
        resend.performClick();
        // While the countdown runs, resend issues no new code, and the log still holds one entry.
        assertEquals(1, ShadowLog.getLogsForTag("PhoneAuthProvider").size());
        // Sixty-one seconds on the main looper's clock run the countdown out, after which the
        // button shows the resend text again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(screen.getString(R.string.fui_resend_code), resend.getText().toString());
        resend.performClick();
        // The second code is read from the second log entry, and it is accepted.
        enterCode(screen, issuedCode(screen, 2));
        assertEquals(UpdateSponsor.class.getName(), Host.nextIntent().getComponent().getClassName());
    }
}

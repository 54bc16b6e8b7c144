package app.eltalin.pro;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import app.eltalin.pro.inc.WelcomePrefs;

import eltalin.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    private static int boxVisibility(MainActivity main, int boxId) {
        return main.findViewById(boxId).findViewById(R.id.container).getVisibility();
    }

    @Test
    public void boxesShowWhilePhoneAndSponsorAreMissing() throws Exception {
        new WelcomePrefs(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        LoginActivity login = Host.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText("neha@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("neha-pass");
        login.findViewById(R.id.email_sign_in_button).performClick();
        MainActivity main = Host.next(MainActivity.class);
        assertEquals(View.VISIBLE, boxVisibility(main, R.id.verify_phone));
        assertEquals(View.VISIBLE, boxVisibility(main, R.id.update_sponsor));
        main.findViewById(R.id.verify_phone).findViewById(R.id.actionBtn).performClick();
        assertEquals(PhoneVerification.class.getName(), Host.nextIntent().getComponent().getClassName());
        main.findViewById(R.id.update_sponsor).findViewById(R.id.actionBtn).performClick();
        assertEquals(UpdateSponsor.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void boxesHideForCompleteProfile() throws Exception {
        Host.signIn(server, "HC1001");
        MainActivity main = Host.launch(MainActivity.class);
        assertEquals(View.GONE, boxVisibility(main, R.id.verify_phone));
        assertEquals(View.GONE, boxVisibility(main, R.id.update_sponsor));
    }
}

/*
 * Checks the main screen after sign-in: the prompt boxes for a missing phone and sponsor, the
 * three home tabs, and the pages reached from the bottom navigation. An account without phone and
 * sponsor is reached by signing in through the login form, and a complete one by calling
 * Host.signIn before launching MainActivity.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import app.eltalin.pro.fragments.EarnCoinFragment;
import app.eltalin.pro.fragments.WalletFragment;
import app.eltalin.pro.inc.WelcomePrefs;
import app.eltalin.pro.payout.ProfileFragment;
import app.eltalin.pro.referral.ReferralListFragment;

import com.google.android.material.tabs.TabLayout;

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

    /**
     * Each prompt box is an included layout, so its inner container is looked up inside that box,
     * and that container's visibility is what shows or hides the prompt.
     */
    private static int boxVisibility(MainActivity main, int boxId) {
        return main.findViewById(boxId).findViewById(R.id.container).getVisibility();
    }

    @Test
    public void boxesShowWhilePhoneAndSponsorAreMissing() throws Exception {
        // This account is signed in through the form and has neither phone nor sponsor, so both
        // boxes must show.
        new WelcomePrefs(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        LoginActivity login = Host.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText("neha@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("neha-pass");
        login.findViewById(R.id.email_sign_in_button).performClick();
        MainActivity main = Host.next(MainActivity.class);
        assertEquals(View.VISIBLE, boxVisibility(main, R.id.verify_phone));
        assertEquals(View.VISIBLE, boxVisibility(main, R.id.update_sponsor));
        // Each box's action button opens the screen that fills in its missing detail.
        main.findViewById(R.id.verify_phone).findViewById(R.id.actionBtn).performClick();
        assertEquals(PhoneVerification.class.getName(), Host.nextIntent().getComponent().getClassName());
        main.findViewById(R.id.update_sponsor).findViewById(R.id.actionBtn).performClick();
        assertEquals(UpdateSponsor.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void boxesHideForCompleteProfile() throws Exception {
        // HC1001 has both phone and sponsor, so both boxes are GONE rather than only invisible.
        Host.signIn(server, "HC1001");
        MainActivity main = Host.launch(MainActivity.class);
        assertEquals(View.GONE, boxVisibility(main, R.id.verify_phone));
        assertEquals(View.GONE, boxVisibility(main, R.id.update_sponsor));
    }

    @Test
    public void homeHasThreeTabsAndEachPageOpensFromNavigation() throws Exception {
        Host.signIn(server, "HC1001");
        MainActivity main = Host.launch(MainActivity.class);
        Host.waitUntil(() -> main.findViewById(R.id.tablayout) != null);
        TabLayout tabs = main.findViewById(R.id.tablayout);
        // The home page opens on the middle tab, position 1, the quiz zone.
        Host.waitUntil(() -> tabs.getSelectedTabPosition() == 1);
        assertEquals("Premium offers", tabs.getTabAt(0).getText().toString());
        assertEquals("Quiz zone", tabs.getTabAt(1).getText().toString());
        assertEquals("Game zone", tabs.getTabAt(2).getText().toString());

        // items and pages are parallel arrays, and entry i of one must match entry i of the other.
        int[] items = {R.id.navigation_earn, R.id.navigation_wallet, R.id.navigation_team, R.id.navigation_profile};
        Class<?>[] pages = {EarnCoinFragment.class, WalletFragment.class, ReferralListFragment.class, ProfileFragment.class};
        for (int i = 0; i < items.length; i++) {
            Host.openPage(main, items[i]);
            // The value is copied into a local because the lambda below can't capture the loop
            // counter, which is not effectively final.
            Class<?> page = pages[i];
            // The page is swapped into main_container after the navigation click, so the test
            // polls for its type.
            Host.waitUntil(() -> page.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_container)));
        }
    }
}

/*
 * Robolectric tests of WelcomeActivity: its slide pager with matching dots, and how its links and
 * the first-launch flag route to LoginActivity. The register and login links each start
 * LoginActivity with an "open" extra. Host.show then builds that activity from the captured intent
 * to check which bottom-navigation tab is selected. When the first-launch flag is already false,
 * the welcome screen finishes at once and forwards to login.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.eltalin.pro.inc.WelcomePrefs;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void slidesWithDotsThenRegisterOpensRegisterTab() {
        WelcomeActivity welcome = Host.launch(WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        LinearLayout dots = welcome.findViewById(R.id.layoutDots);
        // There are eight slides, with one dot for each.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(8, dots.getChildCount());
        // Moving to slide 3 colours only that dot as active, while dot 0 keeps the inactive
        // colour.
        pager.setCurrentItem(3);
        int active = welcome.getResources().getColor(R.color.dot_active);
        assertEquals(active, ((TextView) dots.getChildAt(3)).getCurrentTextColor());
        assertEquals(welcome.getResources().getColor(R.color.dot_inactive), ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        welcome.findViewById(R.id.registerLink).performClick();
        Intent intent = Host.nextIntent();
        assertEquals("register", intent.getStringExtra("open"));
        // Following the register link also clears the first-time-launch flag.
        assertFalse(new WelcomePrefs(welcome).isFirstTimeLaunch());
        // Builds LoginActivity from the captured intent so that its "open" extra picks the
        // register tab.
        LoginActivity login = Host.show(LoginActivity.class, intent);
        assertEquals(R.id.navigation_register, ((BottomNavigationView) login.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void loginLinkOpensLoginTab() {
        WelcomeActivity welcome = Host.launch(WelcomeActivity.class);
        welcome.findViewById(R.id.loginLink).performClick();
        Intent intent = Host.nextIntent();
        assertEquals("login", intent.getStringExtra("open"));
        LoginActivity login = Host.show(LoginActivity.class, intent);
        // Waits for the login form's email field before reading the selected tab.
        Host.waitUntil(() -> login.findViewById(R.id.email) != null);
        assertEquals(R.id.navigation_login, ((BottomNavigationView) login.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void laterLaunchGoesStraightToLogin() {
        // With the flag cleared before launch, the activity finishes itself and sends the login
        // intent without showing any slides.
        new WelcomePrefs(org.robolectric.RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        WelcomeActivity welcome = Host.show(WelcomeActivity.class, new Intent());
        assertEquals(true, welcome.isFinishing());
        assertEquals("login", Host.nextIntent().getStringExtra("open"));
    }
}

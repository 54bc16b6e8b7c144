/*
 * Checks the earn page against a local server: a rewarded video task ends with the crediting
 * toast, and a partner web task pays only when the user stays away long enough. Each test signs in
 * account HC1001 with 120 coins, opens the earn page from the bottom navigation and waits for both
 * its task list and its balance before acting.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import eltalin.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EarnCoinTest {

    private StubServer server;
    private MainActivity main;
    private View page;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.signIn(server, "HC1001");
        main = Host.launch(MainActivity.class);
        Host.openPage(main, R.id.navigation_earn);
        page = main.findViewById(R.id.main_container);
        // Waiting for the partner row makes sure the task list has loaded before any test clicks
        // in it.
        Host.row(page, R.id.list, "Visit our partner");
        Host.waitUntil(() -> Host.texts(page).contains("You have 120 coins"));
    }

    @Test
    public void rewardedVideoTaskPlaysAndRewards() {
        Host.row(page, R.id.list, "Watch a video").performClick();
        Host.waitUntil(() -> "Points will be credited in few minutes.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webTaskCountsAfterEnoughTimeAway() throws Exception {
        Host.row(page, R.id.list, "Visit our partner").performClick();
        assertEquals("https://partner.example/visit", Host.nextIntent().getDataString());
        // Being away for 2100 ms counts as done, whereas 0 ms in the next test does not.
        Host.awayFor(main, 2100);
        assertEquals("Task Completed.", ShadowToast.getTextOfLatestToast());
        Host.waitUntil(() -> Host.texts(page).contains("You have 135 coins") && !Host.texts(page).contains("Visit our partner"));
        // The task pays 15, so 120 becomes 135, both on screen and on the server.
        assertEquals(135, server.account("HC1001").getInt("coins"));
    }

    @Test
    public void webTaskReturnedFromTooEarlyEarnsNothing() throws Exception {
        Host.row(page, R.id.list, "Visit our partner").performClick();
        // The partner link's intent is taken here so that no stale start stays queued.
        Host.nextIntent();
        Host.awayFor(main, 0);
        Host.waitUntil(() -> Host.texts(page).contains("Visit our partner"));
        assertFalse("Task Completed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(120, server.account("HC1001").getInt("coins"));
    }
}

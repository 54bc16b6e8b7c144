/*
 * Checks the game zone: its list of games, the game page opened in GameWebView, that page's
 * JavaScript bridge named Android, and how links and Back behave there. Setup signs in HC1001
 * against a local server, launches to MainActivity and selects the third tab, whose
 * GameListFragment page the helper games() finds. Bridge methods are called by reflection on the
 * interface that Robolectric's WebView shadow records, so each test acts as the game's script
 * would.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.eltalin.pro.gamezone.GameListFragment;

import com.google.android.material.tabs.TabLayout;
import com.robinhood.ticker.TickerView;

import eltalin.server.StubServer;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.signIn(server, "HC1001");
        main = Host.launch(MainActivity.class);
        // The tab layout exists only once the home has laid out, so the tab is selected after this
        // wait.
        Host.waitUntil(() -> main.findViewById(R.id.tablayout) != null);
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(2).select();
    }

    /** The game-zone tab's page. */
    private View games() {
        // A one-element array lets the lambda store what it finds, because captured locals must be
        // effectively final.
        View[] page = new View[1];
        Host.waitUntil(() -> {
            // The game list is a child fragment of the fragment in main_container, and the wait
            // repeats until that child has a view.
            Fragment zone = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
            for (Fragment tab : zone.getChildFragmentManager().getFragments()) {
                if (tab instanceof GameListFragment) {
                    page[0] = tab.getView();
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    @Test
    public void gameListShowsGamesAndOpensOneWithUrl() {
        View retro = Host.row(games(), R.id.list, "Retro Console");
        assertNotNull(((ImageView) retro.findViewById(R.id.thumbnail)).getDrawable());
        Host.row(games(), R.id.list, "Coming Soon").performClick();
        // The Coming Soon row opens nothing, while Ludo Star starts GameWebView.
        assertNull(shadowOf(main).getNextStartedActivity());
        Host.row(games(), R.id.list, "Ludo Star").performClick();
        Intent intent = Host.nextIntent();
        assertEquals(GameWebView.class.getName(), intent.getComponent().getClassName());
    }

    /** Calls a method of the page's "Android" bridge, as the game's JavaScript does. */
    private static void callBridge(WebView web, String method, Class<?>[] types, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // getMethod needs the exact parameter types, so an int argument is looked up with
        // int.class, not Integer.class.
        Method m = bridge.getClass().getMethod(method, types);
        m.invoke(bridge, args);
    }

    private GameWebView openLudo() {
        Host.row(games(), R.id.list, "Ludo Star").performClick();
        return Host.show(GameWebView.class, Host.nextIntent());
    }

    @Test
    public void gamePageRewardsRefreshBalanceAndColoursBars() throws Exception {
        GameWebView game = openLudo();
        WebView web = game.findViewById(R.id.webView);
        String key = new app.eltalin.pro.inc.LoginManager(game).getLoginKey();
        // The game URL carries the signed-in account's login key as a query parameter.
        assertEquals("https://rewards.example/play/ludo?loginKey=" + key, shadowOf(web).getLastLoadedUrl());
        TickerView balance = game.findViewById(R.id.WalletTotalBalance);
        Host.waitUntil(() -> "120".equals(balance.getText()));
        assertEquals("Ludo Star", game.getSupportActionBar().getTitle().toString());

        // A reward of 5 first shows its toast, then the balance refreshes from 120 to 125.
        callBridge(web, "reward", new Class<?>[]{String.class, int.class}, "ludo", 5);
        Host.waitUntil(() -> "You won 5 coins!".equals(ShadowToast.getTextOfLatestToast()));
        Host.waitUntil(() -> "125".equals(balance.getText()));

        callBridge(web, "setColor", new Class<?>[]{String.class, String.class}, "#0EA5E9", "Ludo");
        Host.waitUntil(() -> game.getWindow().getStatusBarColor() == Color.parseColor("#0EA5E9"));
        // showInterstitial takes no arguments, and the only check is that the call doesn't throw.
        callBridge(web, "showInterstitial", new Class<?>[0]);
    }

    @Test
    public void rewardPastTheDaysLimitIsRefused() throws Exception {
        GameWebView game = openLudo();
        WebView web = game.findViewById(R.id.webView);
        // Asking for 25 coins in one call is past the day's limit for this game, so the toast
        // refuses it and the server keeps 120.
        callBridge(web, "reward", new Class<?>[]{String.class, int.class}, "ludo", 25);
        Host.waitUntil(() -> "You have reached today's limit for Ludo Star.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(120, server.account("HC1001").getInt("coins"));
    }

    @Test
    public void linksToOtherHostsOpenOutsideAndBackFollowsHistory() {
        GameWebView game = openLudo();
        WebView web = game.findViewById(R.id.webView);
        // A link on the game's own host stays in the WebView, while a link to another host is
        // handed to an outside activity through the intent checked next.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://rewards.example/play/ludo/level2"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://partner.example/shop"));
        assertEquals("https://partner.example/shop", Host.nextIntent().getDataString());

        // The page's own link stays in the WebView, which adds it to its history.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        // With two entries in the history, the first Back steps back instead of closing, and the
        // second Back finishes the activity.
        shadowOf(web).pushEntryToHistory("https://rewards.example/play/ludo/level2");
        game.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }
}

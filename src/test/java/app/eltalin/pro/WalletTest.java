/*
 * Robolectric tests of the wallet page in MainActivity, run against a StubServer: balance and
 * cards, the one-time tutorial, card buttons, and withdrawals. openWallet signs in, launches
 * MainActivity and opens the wallet tab. It also stores the activity in main, so it must run
 * before tapTutorialStep or any check that reads main. Every test except the tutorial test marks
 * the wallet as already shown first, so no tutorial covers the page. Withdrawals are driven
 * through the withdraw helper, and their results are checked on the server's money and invoices.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.eltalin.pro.fragments.EarnCoinFragment;
import app.eltalin.pro.inc.WelcomePrefs;

import com.getkeepsafe.taptargetview.TapTargetView;

import eltalin.server.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    /**
     * Returns main_container rather than a fragment view; later lookups by id search under it.
     */
    private View openWallet(String username) throws Exception {
        Host.signIn(server, username);
        main = Host.launch(MainActivity.class);
        Host.openPage(main, R.id.navigation_wallet);
        return main.findViewById(R.id.main_container);
    }

    /**
     * Depth-first search, with the root itself counted, for the first TapTargetView. It returns
     * null when the tree has none.
     */
    private static TapTargetView tutorial(View root) {
        if (root instanceof TapTargetView) {
            return (TapTargetView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TapTargetView found = tutorial(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the middle of the view that the tutorial's current step points at. */
    private void tapTutorialStep(View target) {
        // Waits until a tutorial step is both present and visible before reading it, because it is
        // added to the decor view asynchronously.
        View decor = main.getWindow().getDecorView();
        Host.waitUntil(() -> tutorial(decor) != null && tutorial(decor).isVisible());
        TapTargetView step = tutorial(decor);
        // On each poll, computes the target's centre in the step view's coordinates and posts a
        // down/up pair there. For example, a target at screen (100,200) sized 40x20, under a step
        // at (0,50), gives x=120 and y=160. The loop ends once the tutorial found differs from
        // this step, meaning it advanced or closed.
        Host.waitUntil(() -> {
            int[] at = new int[2];
            int[] stepAt = new int[2];
            target.getLocationOnScreen(at);
            step.getLocationOnScreen(stepAt);
            float x = at[0] - stepAt[0] + target.getWidth() / 2f;
            float y = at[1] - stepAt[1] + target.getHeight() / 2f;
            step.post(() -> {
                step.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                step.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            });
            return tutorial(decor) != step;
        });
    }

    @Test
    public void walletShowsBalanceCardsAndTutorialOnce() throws Exception {
        View wallet = openWallet("HC1001");
        Host.waitUntil(() -> Host.texts(wallet).contains("₹120"));
        // Builds today's date with the same pattern and default locale that the page is expected
        // to use.
        String today = new SimpleDateFormat("EEE. MMMM dd,yyyy", Locale.getDefault()).format(new Date());
        assertTrue(Host.texts(wallet).contains(today));
        Host.row(wallet, R.id.cardView, "Coins");
        assertTrue(Host.texts(wallet).contains("Withdraw to Paytm"));
        assertTrue(Host.texts(wallet).contains("Withdrawals are paid within 7 days."));

        // Two steps in order: the card view, then the total balance. After the last one,
        // WelcomePrefs records that the wallet tutorial was shown.
        tapTutorialStep(wallet.findViewById(R.id.cardView));
        tapTutorialStep(wallet.findViewById(R.id.totalBalance));
        assertTrue(new WelcomePrefs(main).isWalletShown());

        Host.openPage(main, R.id.navigation_home);
        Host.openPage(main, R.id.navigation_wallet);
        View again = main.findViewById(R.id.main_container);
        Host.row(again, R.id.cardView, "Coins");
        // When the page is reopened after the flag is set, no TapTargetView appears anywhere in
        // the window.
        assertNull(tutorial(main.getWindow().getDecorView()));
    }

    @Test
    public void cardButtonsOpenTheirPageOrUrl() throws Exception {
        // Marks the tutorial as seen before launch so that no overlay intercepts the button
        // clicks.
        new WelcomePrefs(org.robolectric.RuntimeEnvironment.getApplication()).setWalletShown(true);
        View wallet = openWallet("HC1001");
        View money = Host.row(wallet, R.id.cardView, "How it works");
        ViewGroup buttons = money.findViewById(R.id.buttonContainer);
        ((ViewGroup) buttons.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("https://rewards.example/help/wallet", Host.nextIntent().getDataString());

        View coins = Host.row(wallet, R.id.cardView, "Earn coins");
        ((ViewGroup) ((ViewGroup) coins.findViewById(R.id.buttonContainer)).getChildAt(0)).getChildAt(0).performClick();
        // The Earn coins button swaps the fragment in main_container instead of opening a URL.
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof EarnCoinFragment);

        Host.openPage(main, R.id.navigation_wallet);
        Host.waitUntil(() -> main.findViewById(R.id.earnBtn) != null);
        main.findViewById(R.id.earnBtn).performClick();
        Host.waitUntil(() -> main.findViewById(R.id.offerView) != null);
    }

    @Test
    public void cardsShowOnceWhenThePageViewIsMadeAnew() throws Exception {
        new WelcomePrefs(org.robolectric.RuntimeEnvironment.getApplication()).setWalletShown(true);
        View wallet = openWallet("HC1001");
        Host.row(wallet, R.id.cardView, "Coins");
        Object page = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Reads the page fragment's private cards list by reflection. Its size before and after
        // the view is rebuilt must match, so recreating the view must not append the cards again.
        java.lang.reflect.Field cards = page.getClass().getDeclaredField("cards");
        cards.setAccessible(true);
        int count = ((java.util.List<?>) cards.get(page)).size();
        Host.recreateView(main.getSupportFragmentManager().findFragmentById(R.id.main_container));
        Host.waitUntil(() -> Host.texts(wallet).contains("Withdrawals are paid within 7 days."));
        assertEquals(count, ((java.util.List<?>) cards.get(page)).size());
    }

    private void withdraw(View wallet, String paytm) {
        EditText field = wallet.findViewById(R.id.paytm);
        field.setText(paytm);
        wallet.findViewById(R.id.withdrawBtn).performClick();
    }

    @Test
    public void withdrawChecksNumberThenMovesMoneyToNewInvoice() throws Exception {
        new WelcomePrefs(org.robolectric.RuntimeEnvironment.getApplication()).setWalletShown(true);
        View wallet = openWallet("HC1001");
        Host.waitUntil(() -> Host.texts(wallet).contains("Withdraw to Paytm"));
        View empty = wallet.findViewById(R.id.noInvoice);
        // The no-invoice view starts visible because the account has no invoices yet.
        Host.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        EditText field = wallet.findViewById(R.id.paytm);

        // Both of the first two inputs fail on the field itself, with required and then
        // invalid-phone errors, and are asserted without waiting.
        withdraw(wallet, "");
        assertEquals(main.getString(R.string.error_field_required), field.getError());
        withdraw(wallet, "98765");
        assertEquals(main.getString(R.string.error_invalid_phone), field.getError());
        // Ten characters that include letters pass the field check but are refused by the server.
        // The refusal arrives as a message, and the balance stays at 120.
        withdraw(wallet, "98765abcde");
        Host.waitUntil(() -> Host.texts(main).contains("Please enter a valid Paytm number."));
        assertEquals(120, server.account("HC1001").getInt("money"));

        // A valid number moves the whole 120 balance into a new invoice, INV1001, whose row opens
        // the invoice URL.
        withdraw(wallet, "9876543210");
        Host.waitUntil(() -> Host.texts(main).contains("Your withdrawal of ₹120 is on its way."));
        assertEquals(0, server.account("HC1001").getInt("money"));
        Host.row(wallet, R.id.list, "INV1001").performClick();
        assertEquals("https://rewards.example/invoice/INV1001", Host.nextIntent().getDataString());
    }

    @Test
    public void withdrawWithoutEnoughMoneyOnlyExplains() throws Exception {
        new WelcomePrefs(org.robolectric.RuntimeEnvironment.getApplication()).setWalletShown(true);
        // HC1003 lacks the minimum of ₹50, so the request only returns an explanation and the
        // account's invoice list stays empty.
        View wallet = openWallet("HC1003");
        Host.waitUntil(() -> Host.texts(wallet).contains("Withdraw to Paytm"));
        withdraw(wallet, "9876543210");
        Host.waitUntil(() -> Host.texts(main).contains("You need at least ₹50 to withdraw."));
        assertEquals(0, server.account("HC1003").getJSONArray("invoices").length());
    }
}

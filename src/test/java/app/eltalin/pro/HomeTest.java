/*
 * Checks MainActivity's home screen against a local server: offers and their OfferActivity, offers
 * left out for installed apps, the notification box, the marquee text, tournaments in tabs with
 * TournamentActivity, and the active zone with its daily visit, week stepping and day tasks. Every
 * test starts from a reset server and the signed-in account HC1001. Most tests wait for server
 * data to appear through Host.row and waitForText instead of asserting at once. Two tests bind
 * adapters directly, to check that reusing one row for another item clears what the earlier item
 * set.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.inc.model.Tournament;

import com.google.android.material.tabs.TabLayout;

import eltalin.server.StubServer;

import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.signIn(server, "HC1001");
        main = Host.launch(MainActivity.class);
    }

    /**
     * Waits for the text to appear among the visible TextViews of the activity's window, and fails
     * after Host's time limit.
     */
    private void waitForText(String text) {
        Host.waitUntil(() -> Host.texts(main).contains(text));
    }

    @Test
    public void offerOpensWithItsActionAndHelp() {
        Host.row(main.findViewById(R.id.main_container), R.id.offerView, "Install Shopkart").performClick();
        Intent intent = Host.nextIntent();
        OfferActivity offer = Host.show(OfferActivity.class, intent);
        // The help text isn't on the offer screen itself; it appears only in the dialog that the
        // help button opens.
        assertFalse(Host.texts(offer).contains("Install the app from the store, then open it and sign up."));
        offer.findViewById(R.id.actionBtn).performClick();
        // The action button opens the offer's install link in an outside activity.
        assertEquals("https://shopkart.example/install", Host.nextIntent().getDataString());
        offer.findViewById(R.id.helpBtn).performClick();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(help.getWindow().getDecorView()).contains("Install the app from the store, then open it and sign up."));
        // The dialog's positive button leads on to the general offers help page.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://rewards.example/help/offers", Host.nextIntent().getDataString());
    }

    @Test
    public void offerWithoutHelpHidesHelpButton() {
        Host.row(main.findViewById(R.id.main_container), R.id.offerView, "Watch the daily video").performClick();
        OfferActivity offer = Host.show(OfferActivity.class, Host.nextIntent());
        // An offer with no help text has its help button removed from the layout, not merely made
        // invisible.
        assertEquals(View.GONE, offer.findViewById(R.id.helpBtn).getVisibility());
    }

    @Test
    public void offersForInstalledAppsAreLeftOut() {
        PackageInfo shopkart = new PackageInfo();
        shopkart.packageName = "example.shopkart";
        shopkart.applicationInfo = new ApplicationInfo();
        shopkart.applicationInfo.packageName = "example.shopkart";
        // Registering example.shopkart with the shadow package manager makes that app look
        // installed, and a fresh MainActivity then loads the offers with the package present.
        shadowOf(main.getPackageManager()).installPackage(shopkart);
        MainActivity again = Host.show(MainActivity.class, new Intent(main, MainActivity.class));
        View offers = again.findViewById(R.id.main_container);
        // Waiting for another offer first ensures the list has loaded, so a missing Shopkart row
        // means it was left out rather than still loading.
        Host.row(offers, R.id.offerView, "Watch the daily video");
        assertFalse(Host.texts(offers).contains("Install Shopkart"));
    }

    @Test
    public void offersAndMarqueeLoadAgainWhenTheHomeIsRecreated() {
        waitForText("Weekly quiz tournament: the top 10 players share 5000 coins!");
        // After recreation, both the offer list and the marquee must come back from the server
        // instead of staying empty.
        MainActivity again = Host.recreate(main);
        Host.row(again.findViewById(R.id.main_container), R.id.offerView, "Install Shopkart");
        Host.waitUntil(() -> Host.texts(again).contains("Weekly quiz tournament: the top 10 players share 5000 coins!"));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void reboundRowsShowOnlyTheirOwnTournamentAndOffer() {
        // Gson's fromJson on a string reads leniently, so these unquoted keys and single-quoted
        // values parse.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        java.util.ArrayList<Tournament> tournaments = new java.util.ArrayList<>();
        for (String tournament : new String[]{"{title: Closed, thumbnail: 'https://rewards.example/img/t1.png', maxParticipants: '10', participants: '10', actionDisabled: true}",
                "{title: Open, thumbnail: 'https://rewards.example/img/t2.png', maxParticipants: '10', participants: '2'}"}) {
            tournaments.add(gson.fromJson(tournament, Tournament.class));
        }
        // One view holder is bound to the closed tournament and then reused for the open one, as a
        // scrolling list would reuse it. The open one must set colorPrimary on the action card
        // again, even though the first item had actionDisabled set.
        RecyclerView.Adapter adapter = new app.eltalin.pro.gamezone.TournamentAdapter(tournaments, null);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new android.widget.FrameLayout(main), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(main.getResources().getColor(R.color.colorPrimary),
                ((com.google.android.material.card.MaterialCardView) row.itemView.findViewById(R.id.actionBtn)).getCardBackgroundColor().getDefaultColor());

        java.util.ArrayList<app.eltalin.pro.inc.model.Offer> offers = new java.util.ArrayList<>();
        offers.add(gson.fromJson("{title: 'Try Bookly', payout: '50 coins', thumbnail: 'https://rewards.example/img/o1.png'}", app.eltalin.pro.inc.model.Offer.class));
        // The second offer's title and payout are empty, so after rebinding none of the first
        // offer's text may stay in the box.
        offers.add(gson.fromJson("{title: '', payout: '', thumbnail: 'https://rewards.example/img/o2.png'}", app.eltalin.pro.inc.model.Offer.class));
        RecyclerView.Adapter boxes = new app.eltalin.pro.inc.adapter.OfferBoxAdapter(offers);
        RecyclerView.ViewHolder box = boxes.onCreateViewHolder(new android.widget.FrameLayout(main), 0);
        boxes.onBindViewHolder(box, 0);
        boxes.onBindViewHolder(box, 1);
        assertFalse(Host.texts(box.itemView).contains("Try Bookly"));
        assertFalse(Host.texts(box.itemView).contains("50 coins"));
    }

    @Test
    public void notificationBoxShowsMessageAndOpensAction() {
        waitForText("Weekend special: double coins on all quizzes!");
        View box = main.findViewById(R.id.notification);
        box.findViewById(R.id.actionBtn).performClick();
        assertEquals("https://rewards.example/news/weekend", Host.nextIntent().getDataString());
    }

    @Test
    public void notificationButtonShowsAgainWhenALaterFetchHasOne() throws Exception {
        // The server's first notification is edited in place, so later fetches see the change
        // without a restart.
        org.json.JSONObject message = server.data().getJSONArray("notifications").getJSONObject(0);
        message.put("show_btn", false);
        // A notification box made by hand, with the dashboard location, fetches on demand, which
        // lets the test fetch twice.
        app.eltalin.pro.inc.layout.notification box = new app.eltalin.pro.inc.layout.notification(main);
        box.setLocation("dashboard");
        box.fetchNotification();
        Host.waitUntil(() -> box.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        // With show_btn false the box shows but its action button is gone, and a later fetch with
        // show_btn true must bring the button back.
        assertEquals(View.GONE, box.findViewById(R.id.actionBtn).getVisibility());
        message.put("show_btn", true);
        box.fetchNotification();
        Host.waitUntil(() -> box.findViewById(R.id.actionBtn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void marqueeShowsServerText() {
        waitForText("Weekly quiz tournament: the top 10 players share 5000 coins!");
    }

    @Test
    public void tournamentsAreSortedAndOneOpensWithItsTasks() {
        View tournaments = main.findViewById(R.id.tournaments);
        Host.row(tournaments, R.id.list, "Weekly Game Rush");
        TabLayout tabs = tournaments.findViewById(R.id.tabs);
        // The second tab is selected on start and lists only Weekly Game Rush, while each other
        // tab holds its own tournament.
        assertEquals(1, tabs.getSelectedTabPosition());
        RecyclerView list = tournaments.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        tabs.getTabAt(0).select();
        Host.row(tournaments, R.id.list, "Quiz Masters Cup");
        tabs.getTabAt(2).select();
        Host.row(tournaments, R.id.list, "Spring Trivia");
        tabs.getTabAt(0).select();
        Host.row(tournaments, R.id.list, "Quiz Masters Cup").performClick();

        Intent intent = Host.nextIntent();
        // The tournament travels to TournamentActivity as a serializable extra with id t1.
        assertEquals("t1", ((Tournament) intent.getSerializableExtra("tournament")).getId());
        TournamentActivity screen = Host.show(TournamentActivity.class, intent);
        Host.row(screen.findViewById(R.id.tasks), R.id.offerView, "Play 3 quizzes");
        assertTrue(Host.texts(screen).contains("Quiz Masters Cup"));
        // Made anew, as after a rotation, it still lists the tournament's own tasks.
        TournamentActivity again = Host.recreate(screen);
        Host.row(again.findViewById(R.id.tasks), R.id.offerView, "Play 3 quizzes");
    }

    @Test
    public void tournamentWithoutTasksShowsCompletedTextAndNoNotification() {
        View tournaments = main.findViewById(R.id.tournaments);
        Host.row(tournaments, R.id.list, "Weekly Game Rush").performClick();
        TournamentActivity screen = Host.show(TournamentActivity.class, Host.nextIntent());
        View completed = screen.findViewById(R.id.taskCompletedText);
        // With no tasks, the completed text appears once loading ends, and the task list's
        // container is gone.
        Host.waitUntil(() -> completed.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.tasks).findViewById(R.id.container).getVisibility());
    }

    @Test
    public void firstVisitOfDayIsPostedOnceWithOverlay() throws Exception {
        View zone = main.findViewById(R.id.activeZone);
        View overlay = zone.findViewById(R.id.congratulationContainer);
        // The congratulation overlay already shows when the screen is first laid out on the day's
        // first visit.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        String today = LocalDate.now().toString();
        Host.waitUntil(() -> server.account("HC1001").optJSONArray("visits") != null);
        JSONArray visits = server.account("HC1001").getJSONArray("visits");
        // The visit is stored as today's date in the ISO form that LocalDate.toString gives,
        // year-month-day.
        assertEquals(today, visits.getString(0));
        zone.findViewById(R.id.congratulationContinue).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // Again the same day, on a device whose locale writes other digits.
        Locale locale = Locale.getDefault();
        // The locale is switched only for this second visit, and the finally block restores it so
        // that later tests keep the default.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            MainActivity again = Host.show(MainActivity.class, new Intent(main, MainActivity.class));
            View zoneAgain = again.findViewById(R.id.activeZone);
            Host.waitUntil(() -> zoneAgain.findViewById(R.id.congratulationContainer) != null);
            // Today already counts as visited, so no overlay shows and no second visit is posted.
            assertEquals(View.GONE, zoneAgain.findViewById(R.id.congratulationContainer).getVisibility());
            // The expected bonus cycles every seven days of the month: day 10 gives index (10 - 1)
            // % 7 = 2, so 30 points, and day 8 gives index 0, so 10.
            int points = new int[]{10, 20, 30, 40, 50, 60, 70}[(LocalDate.now().getDayOfMonth() - 1) % 7];
            TextView total = zoneAgain.findViewById(R.id.totalBonusAmount);
            Host.waitUntil(() -> String.valueOf(points).equals(total.getText().toString()));
            assertEquals(1, server.account("HC1001").getJSONArray("visits").length());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void weekStepsStopAtTheMonthsEnds() {
        View zone = main.findViewById(R.id.activeZone);
        View prev = zone.findViewById(R.id.prevWeekBtn);
        View next = zone.findViewById(R.id.nextWeekBtn);
        for (int i = 0; i < 6; i++) {
            prev.performClick();
        }
        // After six steps back the previous-week button must be hidden, which marks the month's
        // first week.
        assertEquals(View.INVISIBLE, prev.getVisibility());
        RecyclerView days = zone.findViewById(R.id.dayRecyclerView);
        Host.waitUntil(() -> days.getChildCount() > 0);
        for (int i = 0; i < 6; i++) {
            next.performClick();
        }
        // Six steps forward likewise reach the month's last week, where the next-week button is
        // hidden.
        assertEquals(View.INVISIBLE, next.getVisibility());
        String last = ((TextView) zone.findViewById(R.id.weekText)).getText().toString();
        // A further click on the hidden button still runs its listener, since performClick ignores
        // visibility, and the week must stay at the month's end.
        next.performClick();
        Host.waitUntil(() -> !last.isEmpty());
        // Once the week has moved forward, the previous-week button is visible again.
        assertFalse(prev.getVisibility() == View.INVISIBLE);
        int lastDay = LocalDate.now().lengthOfMonth();
        // The week text ends on the month's last day with its suffix: 31 gives 31st, while 28, 29
        // or 30 give 28th, 29th or 30th.
        Host.waitUntil(() -> ((TextView) zone.findViewById(R.id.weekText)).getText().toString().contains(lastDay + (lastDay == 31 ? "st" : "th")));
    }

    @Test
    public void tappingDayShowsActiveZoneTasks() {
        RecyclerView days = main.findViewById(R.id.activeZone).findViewById(R.id.dayRecyclerView);
        Host.waitUntil(() -> days.getChildCount() > 0);
        // Tapping the first day of the strip lists that day's zone tasks, such as Invite one
        // friend, with the Active Zone Tasks text shown.
        days.getChildAt(0).performClick();
        Host.row(main.findViewById(R.id.main_container), R.id.offerView, "Invite one friend");
        waitForText("Active Zone Tasks");
    }
}

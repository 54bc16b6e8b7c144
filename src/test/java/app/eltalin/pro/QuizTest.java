/*
 * Tests the quiz zone on the home tab, the quiz intro, the play screen and the leaderboards for
 * HC1001, who starts with 120 coins and one heart. openQuizZone waits until the quiz rows and the
 * coin count show, then keeps the main screen and the zone's root view in main and zone for the
 * helpers. participate taps a row and starts the intro the app asked for, and play joins General
 * Knowledge and opens the play screen. Server state is read through server.account and
 * server.data, time moves with the main looper's idleFor, and ad callbacks are driven through
 * private listener fields read by reflection.
 */
package app.eltalin.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.eltalin.pro.fragments.EarnCoinFragment;
import app.eltalin.pro.inc.layout.RankItemView;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import eltalin.server.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    private StubServer server;
    /**
     * Set by openQuizZone, and read by the helpers and tests that run after it.
     */
    private MainActivity main;
    private View zone;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        // Every test runs as HC1001.
        Host.signIn(server, "HC1001");
    }

    /** The quiz zone as the app shows it: the home page's quiz tab. */
    private void openQuizZone() {
        main = Host.launch(MainActivity.class);
        Host.waitUntil(() -> main.findViewById(R.id.total_hearts) != null);
        // Four parents up from the hearts counter is the zone's root, the swipe refresh layout
        // that later lines cast it to.
        zone = (View) main.findViewById(R.id.total_hearts).getParent().getParent().getParent().getParent();
        // The first quiz row showing means the list has loaded.
        Host.row(zone, R.id.list, "General Knowledge");
        // 120 is HC1001's starting balance.
        Host.waitUntil(() -> Host.texts(main.findViewById(R.id.total_coins)).contains("120"));
    }

    private static View button(View row, int id) {
        return row.findViewById(id);
    }

    private AlertDialog latestDialog() {
        // The helper waits for a dialog that is showing, since the latest dialog can be one that
        // has already closed.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void quizListShowsRowsCountersAndCountdownAndReloads() throws Exception {
        openQuizZone();
        View row = Host.row(zone, R.id.list, "General Knowledge");
        // The row shows its remaining time counted in hours.
        assertTrue(Host.texts(row).contains("Hour"));
        assertTrue(Host.texts(main.findViewById(R.id.total_hearts)).contains("1"));

        // The second quiz is renamed on the server, so the reload can be seen in the list.
        server.data().getJSONArray("quizzes").getJSONObject(1).put("title", "Cricket Legends");
        // The pull gesture ends in the layout's refresh listener, which is what runs here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is the private field holding the listener the app set, and there is no public
        // getter for it, so this line depends on that field name in the library.
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(zone);
        pull.onRefresh();
        // The renamed row appears after the reload.
        Host.row(zone, R.id.list, "Cricket Legends");
        Host.whileServerUnreachable(() -> {
            ((SwipeRefreshLayout) zone).setRefreshing(true);
            pull.onRefresh();
            Host.waitUntil(() -> !((SwipeRefreshLayout) zone).isRefreshing() && zone.findViewById(R.id.loading).getVisibility() == View.GONE);
        });

        View general = Host.row(zone, R.id.list, "General Knowledge");
        // Three hours pass on the main looper, the row's countdown runs out, and the row hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertEquals(View.GONE, general.getVisibility());
    }

    @Test
    public void countersFollowTheBalancePushOfAFinishedEarnTask() throws Exception {
        openQuizZone();
        // Pushes are connected after the zone shows, so the counters can only change through the
        // push.
        Host.connectPushes(server);
        // Finishing the web task credits 15 coins, so 120 becomes 135.
        Host.callAs(server, "HC1001", "earnCoinTask", "done", "id=web1&type=web");
        Host.waitUntil(() -> Host.texts(main.findViewById(R.id.total_coins)).contains("135"));
    }

    @Test
    public void heartsAreBoughtWithCoinsOrAVideo() throws Exception {
        openQuizZone();
        main.findViewById(R.id.total_hearts).performClick();
        // Buying a heart with coins costs 20: 120 coins become 100, and hearts go from 1 to 2.
        latestDialog().findViewById(R.id.coinBtn).performClick();
        Host.waitUntil(() -> server.account("HC1001").optInt("lifes") == 2);
        assertEquals(100, server.account("HC1001").getInt("coins"));
        assertTrue(Host.texts(main.findViewById(R.id.total_hearts)).contains("2"));

        main.findViewById(R.id.total_hearts).performClick();
        latestDialog().findViewById(R.id.videoBtn).performClick();
        // The video path raises hearts to 3, and the test expects coins to go from 100 to 80 here
        // as well.
        Host.waitUntil(() -> server.account("HC1001").optInt("lifes") == 3);
        assertEquals(80, server.account("HC1001").getInt("coins"));

        zone.findViewById(R.id.earnFreeCoin).performClick();
        // The free coin button shows the toast without leaving the zone.
        Host.waitUntil(() -> ShadowToast.showedToast("Points will be credited in few minutes."));
        main.findViewById(R.id.total_coins).performClick();
        // Tapping the coin counter opens the earn page.
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof EarnCoinFragment);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reboundRowsShowOnlyTheirOwnQuizCountdownAndPrize() throws Exception {
        openQuizZone();
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // Seconds since the epoch, the unit these endTime values use.
        long now = System.currentTimeMillis() / 1000;
        java.util.ArrayList<app.eltalin.pro.inc.model.Quiz> quizzes = new java.util.ArrayList<>();
        // Gson reads these unquoted names and values leniently; the three quizzes end in 5
        // seconds, in an hour, and one second ago, and the third has no prizeType.
        for (String quiz : new String[]{"{title: Soon, prizeType: 2, endTime: " + (now + 5) + "}",
                "{title: Later, prizeType: 1, endTime: " + (now + 3600) + "}", "{title: Ended, endTime: " + (now - 1) + "}"}) {
            quizzes.add(gson.fromJson(quiz, app.eltalin.pro.inc.model.Quiz.class));
        }
        @SuppressWarnings("rawtypes")
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = new app.eltalin.pro.inc.adapter.QuizRowAdapter(quizzes, null);
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new android.widget.FrameLayout(main), 0);
        adapter.onBindViewHolder(row, 0);
        // The same holder is rebound from the first quiz to the second before the first quiz's
        // countdown ends.
        adapter.onBindViewHolder(row, 1);
        // The first quiz's countdown ends and must not hide the row that shows the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, row.itemView.getVisibility());
        // The second quiz's prizeType 1 shows no start icon, even though prizeType 2 was bound to
        // this row before.
        assertEquals(null, ((TextView) row.itemView.findViewById(R.id.prize)).getCompoundDrawablesRelative()[0]);
        adapter.onBindViewHolder(row, 2);
        // Bound to the ended quiz, the row hides within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, row.itemView.getVisibility());
        // Rebinding a live quiz shows the row again, so a row hidden once does not stay hidden
        // after reuse.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.getVisibility());

        // The same rebind check applies to prize rows: a row bound to prizeType 2 and then to
        // prizeType 1 must drop its start icon.
        java.util.ArrayList<app.eltalin.pro.inc.model.RankBreakup> prizes = new java.util.ArrayList<>();
        prizes.add(gson.fromJson("{rank: 1st, payout: 500, prizeType: 2}", app.eltalin.pro.inc.model.RankBreakup.class));
        prizes.add(gson.fromJson("{rank: 2nd, payout: 100, prizeType: 1}", app.eltalin.pro.inc.model.RankBreakup.class));
        @SuppressWarnings("rawtypes")
        androidx.recyclerview.widget.RecyclerView.Adapter breakup = new app.eltalin.pro.inc.adapter.RankBreakupAdapter(prizes);
        androidx.recyclerview.widget.RecyclerView.ViewHolder prize = breakup.onCreateViewHolder(new android.widget.FrameLayout(main), 0);
        breakup.onBindViewHolder(prize, 0);
        breakup.onBindViewHolder(prize, 1);
        assertEquals(null, ((TextView) prize.itemView.findViewById(R.id.payout)).getCompoundDrawablesRelative()[0]);
    }

    @Test
    public void answerCardMarkedCorrectLeavesTheOtherCardsAsTheyWere() throws Exception {
        openQuizZone();
        // Two quiz_answer cards are built directly: one stays unselected, while the other is
        // selected and marked correct.
        app.eltalin.pro.inc.layout.quiz_answer plain = new app.eltalin.pro.inc.layout.quiz_answer(main);
        plain.setSelected(false);
        app.eltalin.pro.inc.layout.quiz_answer right = new app.eltalin.pro.inc.layout.quiz_answer(main);
        right.setSelected(true);
        right.setCorrect(true);
        android.graphics.drawable.LayerDrawable bar = (android.graphics.drawable.LayerDrawable)
                ((android.widget.ProgressBar) plain.findViewById(R.id.progressBar)).getProgressDrawable();
        // The unselected card's bar background is still white, so marking the other card correct
        // did not recolour this one.
        assertEquals(main.getResources().getColor(R.color.colorWhite), ((android.graphics.drawable.GradientDrawable)
                bar.findDrawableByLayerId(android.R.id.background)).getColor().getDefaultColor());
    }

    /** Taps "participate" on a quiz row and starts the intro that the app asked for. */
    private QuizIntroActivity participate(String title) {
        // The tap asks for the intro, and the test then starts it with that intent.
        button(Host.row(zone, R.id.list, title), R.id.participateBtn).performClick();
        Intent intent = Host.nextIntent();
        assertEquals(QuizIntroActivity.class.getName(), intent.getComponent().getClassName());
        return Host.show(QuizIntroActivity.class, intent);
    }

    @Test
    public void joiningAQuizPaysTheFeeAndStartsPlay() throws Exception {
        openQuizZone();
        QuizIntroActivity intro = participate("General Knowledge");
        // The intro shows the balance and the quiz's 60-second time.
        assertTrue(Host.texts(intro).contains("You have 120 coins"));
        assertTrue(Host.texts(intro).contains("You get 60 seconds"));
        intro.findViewById(R.id.rankBreakupBtn).performClick();
        AlertDialog prizes = latestDialog();
        // The prize breakup dialog lists a row for 2nd place.
        Host.row(prizes.getWindow().getDecorView(), R.id.list, "2nd");

        intro.findViewById(R.id.startQuizBtn).performClick();
        Host.waitUntil(intro::isFinishing);
        // The intro finishes with RESULT_OK once the join is accepted, and the 20-coin fee leaves
        // 100 of 120 coins.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(100, server.account("HC1001").getInt("coins"));

        // The intro's result is handed back to the main screen by hand, and the main screen then
        // asks for the play screen.
        shadowOf(main).receiveResult(intro.getIntent(), shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        Intent play = Host.nextIntent();
        assertEquals(QuizPlayActivity.class.getName(), play.getComponent().getClassName());
        // The quiz travels as a JSON string extra, and General Knowledge has id 1.
        assertEquals(1, new JSONObject(play.getStringExtra("quiz")).getInt("id"));
    }

    @Test
    public void tooFewCoinsOffersVideosAndEarnCoins() throws Exception {
        openQuizZone();
        QuizIntroActivity intro = participate("Cricket Masters");
        // Cricket Masters costs 500, so 120 coins leave 380 to go; the start button hides and the
        // video button shows.
        assertTrue(Host.texts(intro).contains("You need 380 more coins"));
        assertEquals(View.GONE, intro.findViewById(R.id.startQuizBtn).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.watchVideoBtn).getVisibility());
        // The intro embeds the earn-coin list with its offers.
        Host.row(intro.findViewById(R.id.earnCoinFragment), R.id.offerView, "Try Bookly");
        intro.findViewById(R.id.watchVideoBtn).performClick();
        // Each video adds 10 coins: 120, then 130, then 140.
        Host.waitUntil(() -> Host.texts(intro).contains("You have 130 coins"));
        intro.findViewById(R.id.watchVideoBtn).performClick();
        Host.waitUntil(() -> Host.texts(intro).contains("You have 140 coins"));

        intro.findViewById(R.id.earnFreeCoinBtn).performClick();
        // The earn button finishes the intro with result code 3, and after that result the main
        // screen shows the earn page.
        assertEquals(3, shadowOf(intro).getResultCode());
        shadowOf(main).receiveResult(intro.getIntent(), 3, shadowOf(intro).getResultIntent());
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof EarnCoinFragment);
    }

    @Test
    public void joinRefusedOrUnansweredShowsItsErrorAndTheStartButtonAgain() throws Exception {
        openQuizZone();
        // A balance of 5 leaves the 20-coin fee 15 short, so the server refuses the join.
        server.account("HC1001").put("coins", 5);
        QuizIntroActivity intro = participate("General Knowledge");
        intro.findViewById(R.id.startQuizBtn).performClick();
        Host.waitUntil(() -> "You need 15 more coins to join.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(intro.isFinishing());
        // After a refusal, the start button shows again for another try.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.startQuizBtn).getVisibility());
        Host.whileServerUnreachable(() -> {
            intro.findViewById(R.id.startQuizBtn).performClick();
            // With the server unreachable, the generic server error shows as a toast.
            Host.waitUntil(() -> intro.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals(View.VISIBLE, intro.findViewById(R.id.startQuizBtn).getVisibility());
    }

    /** Joins the General Knowledge quiz through its intro and starts the play screen the app opens. */
    private QuizPlayActivity play() throws Exception {
        openQuizZone();
        QuizIntroActivity intro = participate("General Knowledge");
        intro.findViewById(R.id.startQuizBtn).performClick();
        Host.waitUntil(intro::isFinishing);
        shadowOf(main).receiveResult(intro.getIntent(), shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        // This is the play screen that main opened after receiving the intro's result.
        QuizPlayActivity play = Host.next(QuizPlayActivity.class);
        // The first question is ready once its right answer, New Delhi, appears among the answers.
        Host.row(play.findViewById(R.id.quizScreen), R.id.answers, "New Delhi");
        return play;
    }

    private static void pick(QuizPlayActivity play, String answer) {
        Host.row(play.findViewById(R.id.quizScreen), R.id.answers, answer).performClick();
    }

    private static void waitForQuestion(QuizPlayActivity play, String title) {
        Host.waitUntil(() -> Host.texts(play).contains(title));
    }

    private int picks(int quiz, int question, int answer) throws Exception {
        // Reads the server's pick counter for one answer; quiz, question and answer are zero-based
        // indexes.
        return server.data().getJSONArray("quizzes").getJSONObject(quiz).getJSONArray("questions")
                .getJSONObject(question).getJSONArray("answers").getJSONObject(answer).getInt("picks");
    }

    @Test
    public void playRevealsAnswersSpendsHeartsAndSubmitsScore() throws Exception {
        QuizPlayActivity play = play();
        pick(play, "New Delhi");
        // A right answer shows its explanation before the next question.
        Host.waitUntil(() -> Host.texts(play).contains("New Delhi has been the capital since 1931."));
        waitForQuestion(play, "How many players are in a cricket team?");
        // The right answer's counter rose to 10, where the other test sees it at 9 before any
        // pick.
        assertEquals(10, picks(0, 0, 1));

        pick(play, "Ten");
        // The wrong answer spends the only heart, so 1 becomes 0.
        Host.waitUntil(() -> server.account("HC1001").optInt("lifes") == 0);
        waitForQuestion(play, "Which planet is known as the red planet?");

        pick(play, "Venus");
        // With no hearts left, a wrong pick opens the dialog to buy one.
        AlertDialog moreLife = latestDialog();
        moreLife.findViewById(R.id.coinBtn).performClick();
        Host.waitUntil(() -> play.findViewById(R.id.detail_screen).getVisibility() == View.VISIBLE);
        // The heart is paid with coins: the 100 left after the fee becomes 80.
        Host.waitUntil(() -> server.account("HC1001").optInt("coins") == 80);
        // The score shown is a three-digit number that starts with 1.
        Host.waitUntil(() -> Host.texts(play.findViewById(R.id.detail_screen)).stream().anyMatch(t -> t.matches("1\\d\\d")));
        // joins index 4 is the join this run made, and the total shown must match its stored
        // score.
        JSONObject join = server.data().getJSONArray("joins").getJSONObject(4);
        assertEquals(String.valueOf(join.getInt("score")), Host.texts(play.findViewById(R.id.total_score)).get(0));
        // The results screen goes on to the leaderboard.
        assertEquals(QuizLeaderboard.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void secondTapOnAnsweredQuestionIsNotSent() throws Exception {
        QuizPlayActivity play = play();
        pick(play, "Mumbai");
        // The second tap comes after the first has already answered the question.
        pick(play, "New Delhi");
        View rightAnswer = Host.row(play.findViewById(R.id.quizScreen), R.id.answers, "New Delhi");
        // New Delhi's counter shows 9, its count before this run, and still shows only that after
        // another second.
        Host.waitUntil(() -> Host.texts(rightAnswer).contains("9"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("New Delhi", "9"), Host.texts(rightAnswer));
        waitForQuestion(play, "How many players are in a cricket team?");
        // Only the first tap was sent: Mumbai's counter rose to 4, while New Delhi's stayed at 9.
        assertEquals(4, picks(0, 0, 0));
        assertEquals(9, picks(0, 0, 1));
    }

    @Test
    public void timeRunningOutEndsTheQuiz() throws Exception {
        QuizPlayActivity play = play();
        // Sixty-one seconds run past the quiz's 60-second clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Host.waitUntil(() -> play.findViewById(R.id.detail_screen).getVisibility() == View.VISIBLE);
        Host.waitUntil(() -> Host.texts(play.findViewById(R.id.total_score)).get(0).matches("\\d+"));
        // No answer was given, so 0 answers are correct.
        assertEquals("0", Host.texts(play.findViewById(R.id.correct_answers)).get(0));
    }

    @Test
    public void scoreThatCannotBeSentStillOpensTheLeaderboard() throws Exception {
        QuizPlayActivity play = play();
        Host.whileServerUnreachable(() -> {
            // The score is sent while the server can't be reached, and the leaderboard still
            // opens.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(QuizLeaderboard.class.getName(), Host.nextIntent().getComponent().getClassName());
        });
        // The play screen closes itself after opening the leaderboard.
        assertTrue(play.isFinishing());
    }

    @Test
    public void leavingThePlayScreenStopsItsClock() throws Exception {
        QuizPlayActivity play = play();
        TextView timer = play.findViewById(R.id.timerText);
        // The screen is left before any time passes; a clock still running would reach 0 within
        // these 61 seconds.
        Host.leave(play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotEquals("0", timer.getText().toString());
    }

    @Test
    public void interstitialClosedOnTheResultsStartsNoClock() throws Exception {
        QuizPlayActivity play = play();
        // Reads the screen's private interstitial listener, so the test can play the ad's
        // callbacks by hand.
        Field field = QuizPlayActivity.class.getDeclaredField("interstitialAdListener");
        field.setAccessible(true);
        com.google.android.gms.ads.AdListener interstitial = (com.google.android.gms.ads.AdListener) field.get(play);
        // Sixty-three seconds end the run and show the results before the ad opens and closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(63));
        Host.waitUntil(() -> play.findViewById(R.id.detail_screen).getVisibility() == View.VISIBLE);
        interstitial.onAdOpened();
        interstitial.onAdClosed();
        // A clock started now would end the run a second time within the quiz's minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60500));
        // The run ended only once, so the game-over view stays hidden.
        assertEquals(View.GONE, play.findViewById(R.id.gameOverScreen).getVisibility());
    }

    /** The heart dialog's video, told to the app in the ad SDK's order: the reward comes while it shows. */
    @Test
    public void videoRewardedWhileShowingKeepsTheClockAndOneClosedEarlyEndsTheRun() throws Exception {
        // With no hearts, the first wrong pick opens the heart dialog.
        server.account("HC1001").put("lifes", 0);
        QuizPlayActivity play = play();
        Field field = QuizPlayActivity.class.getDeclaredField("rewardedAdListener");
        field.setAccessible(true);
        RewardedVideoAdListener video = (RewardedVideoAdListener) field.get(play);

        pick(play, "Mumbai");
        latestDialog();
        video.onRewardedVideoAdOpened();
        // The reward comes before the close, buying the heart and moving the quiz on while the ad
        // is still open.
        video.onRewarded(() -> 10);
        waitForQuestion(play, "How many players are in a cricket team?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Closing after the reward must leave the clock running: two seconds later, the timer text
        // has changed.
        video.onRewardedVideoAdClosed();
        TextView timer = play.findViewById(R.id.timerText);
        String shown = timer.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(shown, timer.getText().toString());

        pick(play, "Ten");
        latestDialog();
        video.onRewardedVideoAdOpened();
        // Closed without a reward, the ad ends the run, and the results show.
        video.onRewardedVideoAdClosed();
        Host.waitUntil(() -> play.findViewById(R.id.detail_screen).getVisibility() == View.VISIBLE);
    }

    @Test
    public void quizLeaderboardShowsPodiumAndListAndOpensProfiles() throws Exception {
        openQuizZone();
        // The row's ranking button opens that quiz's leaderboard, which has one tab for the quiz
        // and one for all time.
        button(Host.row(zone, R.id.list, "Cricket Masters"), R.id.rankingBtn).performClick();
        QuizLeaderboard board = Host.next(QuizLeaderboard.class);
        Host.waitUntil(() -> Host.texts(board).contains("This quiz") && Host.texts(board).contains("All time"));
        Host.row(board.findViewById(R.id.viewpager), R.id.list, "Asha Verma");
        ViewGroup podium = board.findViewById(R.id.topUsersContainer);
        // The podium holds three members: indexes 0 and 2 are checked by name, and index 1 opens a
        // profile.
        assertEquals(3, podium.getChildCount());
        assertTrue(Host.texts(podium.getChildAt(0)).contains("EltaLin Team"));
        assertTrue(Host.texts(podium.getChildAt(2)).contains("Neha Singh"));
        ((RankItemView) podium.getChildAt(1)).performClick();
        Intent profile = Host.nextIntent();
        assertEquals(EditProfile.class.getName(), profile.getComponent().getClassName());
        // The middle podium entry is HC1003.
        assertEquals("HC1003", profile.getStringExtra("username"));
    }

    @Test
    public void rankingButtonOpensOverallLeaderboardAndBackReturnsHome() throws Exception {
        openQuizZone();
        zone.findViewById(R.id.ranking).performClick();
        QuizLeaderboard board = Host.next(QuizLeaderboard.class);
        Host.waitUntil(() -> Host.texts(board).contains("All time"));
        // The overall board has no per-quiz tab.
        assertFalse(Host.texts(board).contains("This quiz"));
        Host.row(board.findViewById(R.id.viewpager), R.id.list, "Asha Verma");
        // A board that can't load again says so.
        Host.whileServerUnreachable(() -> {
            // Rebuilding the first page's view makes it load again, and that load fails while the
            // server can't be reached.
            Host.recreateView(board.getSupportFragmentManager().getFragments().get(0));
            Host.waitUntil(() -> board.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        });
        // Back from the board asks for the main screen by intent.
        board.onBackPressed();
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }
}

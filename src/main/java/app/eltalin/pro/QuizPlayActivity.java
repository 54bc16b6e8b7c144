/*
 * Runs one timed quiz. It reads the quiz from the launching intent and fetches the user's coin and
 * heart balance and the question list from the server. Questions then show one at a time under a
 * single countdown that spans the whole run. Each pick is posted to the server, and the choices
 * lock to reveal the correct one. After answerDelay a correct pick moves on and a wrong one spends
 * a heart; with no hearts left, a dialog offers one for coins or for a rewarded video. Both ad
 * listeners pause and restart the countdown through the shared elapsedMillis. A run ends in
 * showResults, reached directly or after the game-over screen, which submits the totals and then
 * opens the leaderboard.
 */
package app.eltalin.pro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.adapter.QuizAnswerAdapter;
import app.eltalin.pro.inc.layout.buttonWithTopIcon;
import app.eltalin.pro.inc.model.AnswerModel;
import app.eltalin.pro.inc.model.Quiz;
import app.eltalin.pro.inc.model.QuestionModel;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizPlayActivity extends AppCompatActivity {

    /**
     * Milliseconds a revealed answer stays on screen before the next step; the same delay is used
     * before the leaderboard opens after the run is submitted.
     */
    public static int answerDelay = 3000;
    LoginManager session;
    /**
     * Parsed from the "quiz" intent extra as JSON; the same JSON form is passed on to the
     * leaderboard, and most methods here read the time limit, id or title from it.
     */
    Quiz quiz;
    /**
     * Created in setupLayoutListener and filled by onQuestionsLoaded; both the adapter flow and
     * the countdown read it by currentIndex.
     */
    ArrayList<QuestionModel> questions;
    MaterialCardView topCard, bottomCard, mainCard;
    ImageView thumbnail;
    TextView timerText, questionIndexText, quizTitle, questionTitle;
    ProgressBar timerBar;
    RecyclerView answersList;
    QuizAnswerAdapter answersAdapter;
    /**
     * Index of the question on screen; it starts at zero as an int field and only nextQuestion
     * advances it.
     */
    int currentIndex;
    /**
     * Replaced by each startTimer call, so stopTimer and onDestroy cancel only the latest
     * countdown.
     */
    CountDownTimer countDownTimer;
    /**
     * Milliseconds of the quiz time limit used so far across the whole run, not per question.
     * onTick sets it from the time left, so a new countdown built from it resumes where the last
     * stopped. Example: a 60-second limit with 45,000 ms left gives 15,000.
     */
    long elapsedMillis;
    LinearLayout detailScreen, quizScreen, gameOverScreen;
    TextView totalQuestions, correctAnswers, incorrectAnswers, totalScore, timeTakenText;
    private buttonWithTopIcon heartsButton, coinsButton;
    private ShimmerFrameLayout loadingShimmer;
    Gson gson;
    /**
     * lives and coins come from the balance request and are then changed locally; heartCost, the
     * coin price of one heart, arrives with the questions.
     */
    int lives, coins, heartCost;
    /**
     * The latest more-life dialog; the video listener and buyHeart dismiss it once a heart has
     * been got or the video fails.
     */
    private AlertDialog dialog;
    private InterstitialAd interstitialAd;
    private int correctCount, wrongCount;
    TextView gameOverText2, gameOverText1;
    /**
     * True while an interstitial or rewarded video is open; a countdown tick that sees it cancels
     * itself.
     */
    private boolean adShowing;
    LinearLayout factContainer;
    TextView factText;
    /**
     * adInterval comes from the server as adAfterNQuestion and is zero until then;
     * questionsSinceAd counts questions shown since the last interstitial opened.
     */
    int adInterval, questionsSinceAd;
    /**
     * Both are sent with the final submission as heartUsed and coinUsed.
     */
    int heartsUsed, coinsUsed;
    /**
     * Set when the user taps the video button, so a video that finishes loading later is still
     * shown; cleared when a video opens or a new dialog is built.
     */
    boolean videoRequested;
    /** Set when the video grants its heart, and cleared when it closes. */
    boolean videoRewarded;
    /**
     * Drives the heart-for-video path: a video loaded while the user waits is shown, the reward
     * grants a heart and advances, and closing either restarts the countdown or ends the run.
     */
    private RewardedVideoAdListener rewardedAdListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            // Loads started in the background from onStart or after a close only show when the
            // user has asked for a video.
            if (videoRequested) {
                rewardedVideoAd.show();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            adShowing = true;
            // Cleared here so the reload started on close does not show a second video by itself.
            videoRequested = false;
        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Starts the next video load at once, so a later dialog can show one without waiting.
            loadRewardedAd();
            adShowing = false;
            // Only while the run is still on screen: after the reward the next question's timer,
            // stopped while the video showed, starts again; closed before it, the run ends as the
            // dialog's close button ends it.
            if (quizScreen.getChildCount() > 0) {
                if (videoRewarded) {
                    // nextQuestion in onRewarded already started a countdown that the first tick
                    // cancelled while the video showed; stopping it first leaves one countdown
                    // running from elapsedMillis.
                    stopTimer();
                    startTimer();
                } else {
                    showGameOver();
                }
            }
            // Reset so the next video starts out unrewarded.
            videoRewarded = false;
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            if (dialog != null) {
                dialog.dismiss();
            }

            // A heart won by video counts in heartsUsed like a heart from the balance; lives
            // itself is not changed.
            heartsUsed++;
            videoRewarded = true;
            // Moves on straight away; on the last question, or with no time left, this leads to
            // the results instead.
            nextQuestion();
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            // Leaving the app from the video ends the run through the game-over screen.
            showGameOver();
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            // Only a load the user is waiting for ends the run; failed background loads pass
            // silently.
            if (videoRequested) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                showGameOver();
                showToast("We're unable to server you video. Try again later.");
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
        }
    };
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Shows an interstitial between questions and holds the countdown while it is open.
     */
    private AdListener interstitialAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            adShowing = false;
            // The countdown resumes from elapsedMillis, so time spent on the ad is not charged. It
            // resumes only while a question is open, not during a reveal delay or after the run.
            if (quizScreen.getChildCount() > 0 && !questions.get(currentIndex).getAnswers().get(0).isLocked()) {
                startTimer();
            }
            loadInterstitialAd();
        }

        @Override
        public void onAdOpened() {
            adShowing = true;
            // Reset when the ad opens, so the next one comes after another adInterval questions.
            questionsSinceAd = 0;
            // Freezes elapsedMillis so time spent on the ad is not charged.
            stopTimer();
        }

        @Override
        public void onAdLoaded() {
            // Zero, its value until the questions load, keeps a finished background load from
            // showing an ad.
            if (adInterval == 0) {
                return;
            }
            // Shows an ad as soon as it loads if the quota was reached while it was still loading,
            // the case nextQuestion handles by starting a load.
            if (questionsSinceAd >= adInterval) {
                interstitialAd.show();
            }
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdFailedToLoad(int i) {

        }

        @Override
        public void onAdLeftApplication() {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_play);
        gson = new Gson();
        Intent intent = getIntent();
        if (intent.hasExtra("quiz")) {
            quiz = gson.fromJson(intent.getStringExtra("quiz"), Quiz.class);
        }

        session = new LoginManager(this);
        detailScreen = findViewById(R.id.detail_screen);
        totalQuestions = findViewById(R.id.total_questions);
        correctAnswers = findViewById(R.id.correct_answers);
        incorrectAnswers = findViewById(R.id.incorrect_answers);
        totalScore = findViewById(R.id.total_score);
        timeTakenText = findViewById(R.id.timeTaken);

        thumbnail = findViewById(R.id.thumbnail);
        topCard = findViewById(R.id.card1);
        bottomCard = findViewById(R.id.card2);
        mainCard = findViewById(R.id.cardMain);
        timerBar = findViewById(R.id.timer);

        timerText = findViewById(R.id.timerText);
        questionIndexText = findViewById(R.id.questionIndex);
        coinsButton = findViewById(R.id.total_coins);
        heartsButton = findViewById(R.id.total_hearts);
        quizTitle = findViewById(R.id.quizTitle);
        questionTitle = findViewById(R.id.questionTitle);
        answersList = findViewById(R.id.answers);
        quizScreen = findViewById(R.id.quizScreen);
        gameOverScreen = findViewById(R.id.gameOverScreen);
        gameOverText1 = findViewById(R.id.gameOverText1);
        gameOverText2 = findViewById(R.id.gameOverText2);
        factContainer = findViewById(R.id.factContainer);
        factText = findViewById(R.id.factText);
        loadingShimmer = findViewById(R.id.loading);

        // Keeps interstitials from showing on load until the server's interval arrives.
        adInterval = 0;

        setupLayoutListener();
        initAds();
        loadUserBalance();
        loadQuestions();
        bindQuizHeader();
    }

    /**
     * Creates both ad objects and attaches their listeners; loading starts in onStart and whenever
     * the flow needs a fresh ad.
     */
    void initAds() {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(rewardedAdListener);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.betweenAdInterstitial));
        interstitialAd.setAdListener(interstitialAdListener);
    }

    /**
     * Also creates the questions list, which must exist before anything reads its size. The layout
     * listener stays attached, so the side cards are resized after every layout pass of mainCard.
     */
    void setupLayoutListener() {
        questions = new ArrayList<>();

        mainCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustCardSizes();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        loadInterstitialAd();
        loadRewardedAd();
    }

    void nextQuestion() {
        // Advances only when another question exists and time remains, otherwise goes to results.
        // Example: with 5 questions and currentIndex 4, 5 < 5 fails and showResults runs.
        if (currentIndex + 1 < questions.size() && getRemainingMillis() > 0) {
            questionsSinceAd++;
            // The question and its countdown start before the ad check; an interstitial that opens
            // then stops that countdown in onAdOpened.
            showQuestion(++currentIndex);

            // Once adInterval questions have passed since the last ad, a ready interstitial shows
            // now; otherwise a load starts and onAdLoaded shows it when it arrives.
            if (questionsSinceAd >= adInterval) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    loadInterstitialAd();
                }
            }
            // Keeps one interstitial loading or loaded at all times.
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                loadInterstitialAd();
            }
        } else {
            showResults();
        }
    }

    /**
     * Starts the countdown, hides the previous question's fact, and hands the question's answers
     * and pick total to a new adapter that reports taps through answerListener.
     */
    void showQuestion(int index) {
        startTimer();
        factContainer.setVisibility(View.GONE);
        QuestionModel questionModel = questions.get(index);

        questionTitle.setText(AppUtils.fromHtmlText(questionModel.getTitle()));
        // Shows a one-based position, so index 0 of 10 is passed as 1 and 10.
        questionIndexText.setText(getResources().getString(R.string.prompt_question_index, (index + 1), questions.size()));

        answersAdapter = new QuizAnswerAdapter(questionModel.getAnswers(), answerListener, questionModel.getTotal());
        answersList.setAdapter(answersAdapter);
    }

    void startTimer() {
        // Counts down what is left of the limit, ticking every 100 ms. Example: a 60-second limit
        // with 12,500 ms used starts at 47,500 ms.
        countDownTimer = new CountDownTimer((quiz.getTimeLimit() * 1000) - elapsedMillis, 100) {
            @Override
            public void onTick(long l) {
                // The ad listeners start a new countdown when the ad closes, resuming from
                // elapsedMillis.
                if (adShowing) {
                    cancel();
                }
                // Once the last question's choices are locked the run is finishing, so the
                // countdown stops rather than end it on time.
                if (questions.get(questions.size() - 1).getAnswers().get(0).isLocked()) {
                    stopTimer();
                }
                elapsedMillis = (quiz.getTimeLimit() * 1000) - l;
                // Whole seconds by integer division: 47,500 ms shows 47. The bar uses the same
                // seconds, against the max set in bindQuizHeader.
                timerText.setText(String.valueOf(l / 1000));

                // The animated setProgress overload exists from API 24 on; older devices set the
                // value without animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    timerBar.setProgress(Integer.valueOf(String.valueOf(l / 1000)), true);
                } else {
                    timerBar.setProgress(Integer.valueOf(String.valueOf(l / 1000)));
                }
            }

            @Override
            public void onFinish() {
                timerText.setText("0");
                showGameOver();
            }
        };

        countDownTimer.start();
    }

    /**
     * Cancels only the countdown last made by startTimer.
     */
    void stopTimer() {
        countDownTimer.cancel();
    }

    /**
     * Called once questions have loaded. It resets the per-run counts and elapsed time, swaps in
     * the quiz screen with a scale-in, and shows the question at currentIndex.
     */
    void startQuiz() {
        correctCount = 0;
        wrongCount = 0;
        elapsedMillis = 0;
        questionsSinceAd = 0;
        loadInterstitialAd();
        quizScreen.setVisibility(View.VISIBLE);
        heartsUsed = 0;
        coinsUsed = 0;
        detailScreen.setVisibility(View.GONE);
        gameOverScreen.setVisibility(View.GONE);

        animateView(quizScreen, 0, 1, 300);

        showQuestion(currentIndex);
    }

    void loadQuestions() {
        // The shimmer runs until the question reply arrives; an error reply leaves it running.
        loadingShimmer.setVisibility(View.VISIBLE);
        loadingShimmer.startShimmer();

        String URL = "https://rewards.example/ajax/quiz.php?action=get_questions&__nonce=YOUR_API_NONCE&loginKey="
                + session.getLoginKey();

        final Map<String, String> params = new HashMap<>();
        // The quiz id is sent as participateId in the form body, with the login key in the query.
        params.put("participateId", String.valueOf(quiz.getId()));

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                URL, this::onQuestionsLoaded, this::onQuestionsError) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        RequestManager.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Expects JSON with status, a data array of questions, heartCost and adAfterNQuestion. Only
     * status 200 starts the quiz; any other status leaves nothing started, and a parse error is
     * only printed.
     */
    private void onQuestionsLoaded(String response) {
        try {
            loadingShimmer.stopShimmer();
            loadingShimmer.setVisibility(View.GONE);
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status") == 200) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                questions.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    // Each array element goes through its string form into Gson to become a
                    // QuestionModel.
                    questions.add(gson.fromJson(jObject.toString(), QuestionModel.class));
                }

                heartCost = jsonObject.getInt("heartCost");
                adInterval = jsonObject.getInt("adAfterNQuestion");

                startQuiz();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reports the failure; the quiz does not start.
     */
    private void onQuestionsError(VolleyError error) {
        showToast("We're unable to load Questions.");
    }

    /**
     * Callback from the answer adapter with the position of the tapped answer in the current
     * question's list.
     */
    public interface AnswerListener {
        void onAnswerSelected(int position);
    }

    void showToast(String title) {
        // Shows a short toast with the given text.
        if (getApplicationContext() != null) {
            Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a pick: it freezes the countdown, shows any fact, posts the answer, locks and marks
     * the choices, and counts the pick. After answerDelay it then moves on or spends a heart.
     */
    public AnswerListener answerListener = new AnswerListener() {
        @Override
        public void onAnswerSelected(int index) {
            ArrayList<AnswerModel> answerModels = questions.get(currentIndex).getAnswers();

            // Every choice is locked after the first pick, so a second tap returns here, as does a
            // tap once time has run out.
            if (answerModels.get(index).isLocked() || getRemainingMillis() <= 0) { // Already answered or out of time.
                return;
            }

            // Stopped before the reveal, so the answerDelay pause is not charged against the run's
            // time; showQuestion starts it again.
            stopTimer();

            if (!TextUtils.isEmpty(questions.get(currentIndex).getFact())) {
                factContainer.setVisibility(View.VISIBLE);
                factText.setText(AppUtils.fromHtmlText(questions.get(currentIndex).getFact()));
            }

            // Posted before the local reveal; if the post fails, onAnswerError ends the run.
            submitAnswer(questions.get(currentIndex).getId(), answerModels.get(index).getId());

            // Locks every choice and marks only the correct one as selected; a wrong pick is
            // marked incorrect just below.
            for (int j = 0; j < answerModels.size(); j++) {
                answerModels.get(j).setLocked(true);
                answerModels.get(j).setSelected(false);
                answerModels.get(j).setIncorrect(false);
                if (answerModels.get(j).getId() == questions.get(currentIndex).getCorrectAnswerId()) {
                    answerModels.get(j).setSelected(true);
                }
            }
            // Adds this pick locally: the chosen answer's picks and the question's total each grow
            // by one, so a total of 9 shows as 10.
            answerModels.get(index).setPicks(answerModels.get(index).getPicks() + 1);
            answersAdapter.setTotal(questions.get(currentIndex).getTotal() + 1);

            // A wrong pick spends a heart after the delay, and useHeart then moves on or opens the
            // more-life dialog.
            if (answerModels.get(index).getId() != questions.get(currentIndex).getCorrectAnswerId()) {
                answerModels.get(index).setIncorrect(true);

                new Handler().postDelayed(() -> {
                    useHeart();
                }, answerDelay);
                wrongCount++;
            } else {
                correctCount++;
                new Handler().postDelayed(() -> {
                    // On the last question the results come straight away; otherwise nextQuestion
                    // moves on, or goes to results if time has run out.
                    if (currentIndex == questions.size() - 1) {
                        showResults();
                    } else {
                        nextQuestion();
                    }
                }, answerDelay);
            }

            // Redraws every choice with its new lock, correct and incorrect marks.
            answersAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Sizes the two cards behind mainCard from its measured size: both get its height, the top one
     * 60 dp narrower and the bottom one 30 dp narrower. Example: a 300 dp wide main card gives 240
     * and 270 dp.
     */
    void adjustCardSizes() {
        int width = mainCard.getMeasuredWidth();
        int height = mainCard.getMeasuredHeight();

        int padding = (int) AppUtils.dpToPx(10, this);

        topCard.setMinimumHeight(height);
        bottomCard.setMinimumHeight(height);

        topCard.setMinimumWidth(width - (padding * 6));
        bottomCard.setMinimumWidth(width - (padding * 3));
    }

    public void loadUserBalance() {
        // The placeholders stay until a successful reply; a failed request only goes to
        // Crashlytics.
        coinsButton.setText("...");
        heartsButton.setText("...");

        String requestUrl = "https://rewards.example/ajax/user.php?__nonce=YOUR_API_NONCE&loginKey="
                + session.getLoginKey();

        final Map<String, String> params = new HashMap<>();
        params.put("field", "balance");

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                requestUrl, this::onUserInfoLoaded, Crashlytics::logException) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Expects status and a data object with coins and lifes; only status 200 updates the counters,
     * and any exception is only printed.
     */
    private void onUserInfoLoaded(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status") == 200) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                coins = dataObject.getInt("coins");
                lives = dataObject.getInt("lifes");
                updateCounters();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from the quiz alone: a thumbnail from the image loader, or the bundled bg
     * drawable when there is no URL. The time limit sets the timer text and the bar max, both in
     * seconds. The index prompt still counts zero questions until they arrive.
     */
    void bindQuizHeader() {
        if (!TextUtils.isEmpty(quiz.getThumbnailUrl())) {
            RequestManager.getInstance(this).getImageLoader()
                    .get(quiz.getThumbnailUrl(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            thumbnail.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
        } else {
            thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.bg));
        }

        timerText.setText(String.valueOf(quiz.getTimeLimit()));
        timerBar.setMax(quiz.getTimeLimit());
        questionIndexText.setText(getResources().getString(R.string.prompt_question_index, (currentIndex + 1), questions.size()));
        quizTitle.setText(quiz.getTitle());
    }

    /**
     * Time left in the whole run, from a limit in seconds; zero or less means time is up. Example:
     * a 30-second limit with 31,000 ms elapsed gives -1,000.
     */
    long getRemainingMillis() {
        return (long) (quiz.getTimeLimit() * 1000) - elapsedMillis;
    }

    public void animateView(View view, float from, float to, int duration) {
        // Scales both axes from from to to around the view's bottom-left corner.
        Animation scale = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
        scale.setFillAfter(true); // Needed to keep the result of the animation
        scale.setDuration(duration);
        view.startAnimation(scale);
    }

    /**
     * Grows the hearts button to 1.3 times over 300 ms, lowers the shown lives at 500 ms and
     * shrinks it back from 700 ms. Only the local count changes.
     */
    void animateHeartUse() {
        animateView(heartsButton, 1, 1.3f, 300);
        new Handler().postDelayed(() -> decrementLives(), 500);
        new Handler().postDelayed(() -> animateHearts(1.3f, 1), 700);
    }

    private void decrementLives() {
        lives--;
        updateCounters();
    }

    private void animateHearts(float from, float to) {
        animateView(heartsButton, from, to, 300);
    }

    void showResults() {
        // Swaps to the detail screen with a scale-in and fills the local totals, with a
        // placeholder score until the server replies.
        gameOverScreen.setVisibility(View.GONE);
        quizScreen.setVisibility(View.GONE);
        detailScreen.setVisibility(View.VISIBLE);
        // With the quiz views gone, the ad listeners' quizScreen.getChildCount() > 0 checks fail,
        // so no countdown restarts after this.
        quizScreen.removeAllViews();
        animateView(detailScreen, 0, 1, 300);

        totalQuestions.setText(NumberFormat.getInstance().format(questions.size()));
        correctAnswers.setText(NumberFormat.getInstance().format(correctCount));
        incorrectAnswers.setText(NumberFormat.getInstance().format(wrongCount));
        // Whole seconds of run time: 15,400 ms shows 15s, while the exact milliseconds go to the
        // server.
        timeTakenText.setText((elapsedMillis / 1000) + "s");
        totalScore.setText(getResources().getString(R.string.prompt_calculating));
        factContainer.setVisibility(View.GONE);

        final Map<String, String> params = new HashMap<>();
        params.put("participateId", String.valueOf(quiz.getId()));
        params.put("timeTaken", String.valueOf(elapsedMillis));
        params.put("coinUsed", String.valueOf(coinsUsed));
        params.put("heartUsed", String.valueOf(heartsUsed));

        String URL = "https://rewards.example/ajax/quiz.php?__nonce=YOUR_API_NONCE&action=submit_quiz&loginKey="
                + session.getLoginKey();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                URL, this::onSubmitResult, this::onSubmitError) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        loadInterstitialAd();

        RequestManager.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Shows the server's score from data when status is 200, then opens the leaderboard after
     * answerDelay.
     */
    private void onSubmitResult(String response) {
        Log.d("QuizPlayActivity", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status") == 200) {
                totalScore.setText(NumberFormat.getInstance().format(jsonObject.getInt("data")));
            }

            // Opens the leaderboard after the delay even if the status is not 200; an answer that
            // is not JSON, or none, opens it too.
            new Handler().postDelayed(() -> {
                openLeaderboard();
            }, answerDelay);

        } catch (JSONException e) {
            e.printStackTrace();
            new Handler().postDelayed(this::openLeaderboard, answerDelay);
        }
    }

    /**
     * A failed submission still opens the leaderboard after the same delay.
     */
    private void onSubmitError(VolleyError error) {
        error.printStackTrace();
        new Handler().postDelayed(this::openLeaderboard, answerDelay);
    }

    /**
     * Passes the quiz on as JSON, then finishes, so this run is not returned to from the
     * leaderboard.
     */
    private void openLeaderboard() {
        Intent intent = new Intent(getApplicationContext(), QuizLeaderboard.class);
        intent.putExtra("quiz", gson.toJson(quiz));
        startActivity(intent);
        finish();
    }

    /**
     * Clears the quiz views, which the ad listeners and the video close check test. It shows the
     * first game-over line at once, the second after 300 ms with a scale-in, and the results after
     * 1200 ms.
     */
    void showGameOver() {
        quizScreen.removeAllViews();
        gameOverScreen.setVisibility(View.VISIBLE);
        gameOverText2.setVisibility(View.GONE);
        gameOverText1.setVisibility(View.VISIBLE);
        animateView(gameOverText2, 0, 1, 300);

        new Handler().postDelayed(() -> showGameOverText2(), 300);
        new Handler().postDelayed(this::showResults, 1200);
    }

    private void showGameOverText2() {
        gameOverText2.setVisibility(View.VISIBLE);
        animateView(gameOverText2, 0, 1, 300);
    }

    /**
     * With a heart left, it plays the heart animation, reports the use to the server and counts
     * it, then moves on after answerDelay. With none, it opens the more-life dialog, whose buttons
     * decide what follows.
     */
    void useHeart() {
        if (lives > 0) {
            animateHeartUse();

            String URL = "https://rewards.example/ajax/quiz.php?action=use_heart&__nonce=YOUR_API_NONCE&loginKey="
                    + session.getLoginKey();

            // Sent as a plain GET with the login key; the reply and any error are ignored.
            StringRequest stringRequest = new StringRequest(
                    URL,
                    QuizPlayActivity::onHeartUseResponse,
                    QuizPlayActivity::onHeartUseError);

            RequestManager.getInstance(this).addToRequestQueue(stringRequest);

            new Handler().postDelayed(() -> nextQuestion(), answerDelay);

            heartsUsed++;
        } else {
            showMoreLifeDialog();
            return;
        }
    }

    private static void onHeartUseError(VolleyError error) {
    }

    private static void onHeartUseResponse(String response) {
    }

    /**
     * Posts the question, chosen answer and quiz participation ids as form fields and logs them.
     */
    void submitAnswer(int questionId, int answerId) {
        final Map<String, String> params = new HashMap<>();
        params.put("questionId", String.valueOf(questionId));
        params.put("answerId", String.valueOf(answerId));
        params.put("participateId", String.valueOf(quiz.getId()));
        Log.d("QuizPlay", gson.toJson(params));
        String URL = "https://rewards.example/ajax/quiz.php?action=submit_answer&__nonce=YOUR_API_NONCE&loginKey="
                + session.getLoginKey();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                URL, QuizPlayActivity::logAnswerResponse, this::onAnswerError) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        RequestManager.getInstance(this)
                .addToRequestQueue(stringRequest);
    }

    private static void logAnswerResponse(String response) {
        Log.d("QuizPlay", response);
    }

    /**
     * A failed answer post tells the user there is no connection and ends the run.
     */
    private void onAnswerError(VolleyError error) {
        Log.e("QuizPlay", "error", error);
        showToast(getResources().getString(R.string.error_no_internet_connection));
        showGameOver();
    }

    /**
     * The rewarded video object is paused and resumed with the activity.
     */
    @Override
    protected void onPause() {
        rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        rewardedVideoAd.resume(this);
    }

    /**
     * Shows the local lives and coins with the device's number grouping.
     */
    void updateCounters() {
        heartsButton.setText(NumberFormat.getInstance().format(lives));
        coinsButton.setText(NumberFormat.getInstance().format(coins));
    }

    /**
     * Sends the purchase and, without waiting for the reply, takes heartCost from the local coins,
     * adds it to coinsUsed, closes the dialog and moves on; lives is not changed. Example: 500
     * coins and a cost of 120 leave 380.
     */
    void buyHeart() {
        /// send heart buy request
        String URL = "https://rewards.example/ajax/quiz.php?action=buy_heart&__nonce=YOUR_API_NONCE&loginKey="
                + session.getLoginKey();

        StringRequest stringRequest = new StringRequest(
                URL,
                QuizPlayActivity::onBuyHeartResponse,
                QuizPlayActivity::onBuyHeartError);

        RequestManager.getInstance(this).addToRequestQueue(stringRequest);

        coins = coins - heartCost;
        coinsUsed += heartCost;
        updateCounters();

        if (dialog != null) {
            dialog.dismiss();
        }

        nextQuestion();
    }

    private static void onBuyHeartError(VolleyError error) {
    }

    private static void onBuyHeartResponse(String response) {
    }

    /**
     * Loads a video for the buy-heart placement; rewardedAdListener handles the outcome.
     */
    void loadRewardedAd() {
        rewardedVideoAd.loadAd(getResources().getString(R.string.video_reward_ad_placement_buy_heart_quizActivity), new AdRequest.Builder().build());
    }

    /**
     * Builds the dialog shown when a wrong pick finds no heart left. It cannot be cancelled, so
     * only its buttons or the ad outcome close it.
     */
    void showMoreLifeDialog() {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // Reset so a video request from an earlier dialog does not show a video unasked.
        videoRequested = false;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_more_life, viewGroup, false);
        buttonWithTopIcon coinBtn = dialogView.findViewById(R.id.coinBtn),
                videoBtn = dialogView.findViewById(R.id.videoBtn);
        coinBtn.setText(NumberFormat.getInstance().format(heartCost));
        ImageView closeButton = dialogView.findViewById(R.id.closeBtn);

        // The coin option appears only when the local coins cover heartCost, e.g. 120 coins
        // against a cost of 120.
        if (coins >= heartCost) {
            coinBtn.setVisibility(View.VISIBLE);
        } else {
            coinBtn.setVisibility(View.GONE);
        }

        // Preloads so the video button can usually show at once.
        if (!rewardedVideoAd.isLoaded()) {
            loadRewardedAd();
        }

        coinBtn.setOnClickListener(view -> {
            buyHeart();
        });

        videoBtn.setOnClickListener(view -> {
            // If no video is loaded yet, this flag lets onRewardedVideoAdLoaded show it when the
            // load completes.
            videoRequested = true;
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            } else {
                showToast("Loading video...");
                loadRewardedAd();
            }
        });

        // Closing without a heart ends the run.
        closeButton.setOnClickListener(view -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            showGameOver();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showGameOver();
            }
        });
        builder.setView(dialogView);

        // Kept in the field so the video listener and buyHeart can dismiss it.
        dialog = builder.create();

        dialog.show();
    }

    @Override
    public void onDestroy() {
        // A countdown still running would end a run that the user has left.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Releases the rewarded video object with the activity.
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    /**
     * Requests a new interstitial; interstitialAdListener decides whether it shows on load.
     */
    void loadInterstitialAd() {
        interstitialAd.loadAd(
                new AdRequest.Builder().build());
    }
}

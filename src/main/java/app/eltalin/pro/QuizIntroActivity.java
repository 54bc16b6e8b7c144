/*
 * Shows a quiz's details before the player joins and gates entry on the coin balance against the
 * entry fee. The quiz arrives as Gson JSON in the "quiz" extra and the balance in the "coin"
 * extra. refreshQuizInfo fills the views and picks one of two button states: start, when coins
 * cover the fee, or watch-video plus the embedded earn-coin fragment when they do not. A rewarded
 * video adds its reward to coins and runs refreshQuizInfo again, so the gate is re-checked.
 * Joining posts the quiz id to the backend and, on success, returns the quiz with its join id as
 * RESULT_OK; opening the rank breakup dialog also requests an interstitial.
 */
package app.eltalin.pro;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.activezone.DashboardFragment;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.adapter.RankBreakupAdapter;
import app.eltalin.pro.inc.animation.CircularReveal;
import app.eltalin.pro.inc.layout.buttonWithTopIcon;
import app.eltalin.pro.inc.model.Quiz;
import app.eltalin.pro.inc.model.RankBreakup;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import io.github.florent37.shapeofview.shapes.RoundRectView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizIntroActivity extends AppCompatActivity {

    LoginManager session;
    Gson gson;
    Quiz quiz;
    /**
     * Balance that is shown and compared with the entry fee; it starts from the "coin" extra and
     * grows by each reward amount.
     */
    int coins;
    /**
     * Coins one video is assumed to give, used only to estimate how many videos are still needed;
     * set to 10 in onCreate.
     */
    float coinsPerVideo;
    ImageView thumbnail;
    TextView duration, title, liveText, prize, totalCoins, participatePrompt, entreeFee, promptEntreeFee, coinsNeededText;
    ProgressBar progressBar;
    MaterialCardView startQuizBtn, startQuizBtn1, watchVideoBtn, watchVideoBtn1, prizeMoneyContainer, coinsNeededCard;
    buttonWithTopIcon earnFreeCoinBtn;
    private TextView winnerAnnouncement, rankBreakupBtn, watchVideoBtnText, watchVideoBtn1Text;
    CircularReveal controller;
    private FrameLayout earnCoinContainer;
    private DashboardFragment earnCoinFragment;


    private InterstitialAd interstitialAd;
    /**
     * Set when the user opens the rank breakup, so onAdLoaded shows the interstitial only if one
     * was asked for; cleared once the ad opens, so background preloads stay hidden.
     */
    private boolean interstitialPending;
    private RewardedAd rewardedAd;
    private ServerSideVerificationOptions rewardOptions;
    /**
     * Same role for the rewarded video: true from a watch-video tap until the video opens, so
     * loads started by refreshQuizInfo or after a close do not show a video by themselves.
     */
    private boolean rewardPending;
    View rankBreakupView;
    private AlertDialog dialog;
    /**
     * Callbacks for a shown rewarded video; the reward amount goes into coins, and the close
     * handler uses the new balance to re-check the fee.
     */
    RewardedAdCallback rewardCallback = new RewardedAdCallback() {
        public void onRewardedAdOpened() {
            rewardPending = false;
        }

        // Re-runs the fee check with the updated coins, then pulses the balance and loads the next
        // video into a new RewardedAd, since a shown one loads no other.
        public void onRewardedAdClosed() {
            rewardedAd = new RewardedAd(QuizIntroActivity.this, getString(R.string.video_reward_ad_placement_quiz_intro_watch_video));
            rewardedAd.setServerSideVerificationOptions(rewardOptions);
            refreshQuizInfo();
            // The balance label grows to twice its size in 300 ms and shrinks back 700 ms later;
            // fillAfter in animateScale holds the enlarged size in between.
            animateScale(totalCoins, 1f, 2f, 300);
            new Handler().postDelayed(this::restoreCoinsAnimation, 700);
            loadRewardedAd();
        }

        private void restoreCoinsAnimation() {
            animateScale(totalCoins, 2f, 1f, 300);
        }

        // coins changes only here, and the views pick up the new value in the refreshQuizInfo call
        // made on close.
        public void onUserEarnedReward(RewardItem rewardItem) {
            /* User earned reward */
            coins += rewardItem.getAmount();
        }

        public void onRewardedAdFailedToShow(int errorCode) {

        }
    };
    /**
     * Shows a loaded video only while a watch-video tap is waiting. A failed load just toasts and
     * leaves rewardPending as it was, so if it is still set, the next successful load shows the
     * video.
     */
    RewardedAdLoadCallback rewardLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            if (rewardPending) {
                rewardedAd.show(QuizIntroActivity.this, rewardCallback);
            }
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            showToast("We're unable to serve you video ad right now! Try again later.");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_intro);

        gson = new Gson();
        quiz = new Quiz();
        Intent intent = getIntent();
        // Without the extra, quiz stays an empty Quiz.
        if (intent.hasExtra("quiz")) {
            quiz = gson.fromJson(intent.getStringExtra("quiz"), Quiz.class);
        }
        coinsPerVideo = 10f;
        // Balance defaults to 0 when the caller sends none.
        coins = intent.getIntExtra("coin", 0);
        controller = new CircularReveal(findViewById(R.id.root_layout), intent, this);
        session = new LoginManager(this);
        thumbnail = findViewById(R.id.thumbnail);
        title = findViewById(R.id.title);
        liveText = findViewById(R.id.liveText);
        prize = findViewById(R.id.prize);
        totalCoins = findViewById(R.id.total_coins);
        participatePrompt = findViewById(R.id.participate_prompt);
        progressBar = findViewById(R.id.progressBar);
        startQuizBtn = findViewById(R.id.startQuizBtn);
        startQuizBtn1 = findViewById(R.id.startQuizBtn1);
        watchVideoBtn = findViewById(R.id.watchVideoBtn);
        watchVideoBtn1 = findViewById(R.id.watchVideoBtn1);
        watchVideoBtn1Text = findViewById(R.id.watchVideoBtn1Text);
        watchVideoBtnText = findViewById(R.id.watchVideoBtnText);
        duration = findViewById(R.id.duration);
        entreeFee = findViewById(R.id.entree_fee);
        prizeMoneyContainer = findViewById(R.id.prizeMoneyContainer);
        earnCoinContainer = findViewById(R.id.earnCoinFragment);
        earnFreeCoinBtn = findViewById(R.id.earnFreeCoinBtn);
        earnFreeCoinBtn.setOnClickListener(this::onEarnFreeCoinClicked);
        // Both start buttons call the same join action and both watch-video buttons start the same
        // load; the underlined link and the prize card both open the rank breakup.
        startQuizBtn.setOnClickListener(this::onStartQuizClicked);
        startQuizBtn1.setOnClickListener(this::onStartQuiz1Clicked);
        watchVideoBtn.setOnClickListener(this::onWatchVideoClicked);
        watchVideoBtn1.setOnClickListener(this::onWatchVideo1Clicked);
        promptEntreeFee = findViewById(R.id.prompt_entree_fee);
        rankBreakupBtn = findViewById(R.id.rankBreakupBtn);
        rankBreakupBtn.setPaintFlags(rankBreakupBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rankBreakupBtn.setOnClickListener(this::onRankBreakupClicked);
        prizeMoneyContainer.setOnClickListener(this::onPrizeContainerClicked);
        // The fragment gets the login key and goes into earnCoinContainer below; it stays hidden
        // until setWatchVideoState shows the container.
        earnCoinFragment = DashboardFragment.newInstance(session.getLoginKey());
        earnCoinFragment.setPlace("quizIntro");
        coinsNeededCard = findViewById(R.id.coins_needed);
        coinsNeededText = findViewById(R.id.coins_needed_text);
        // The container is emptied before the fragment transaction adds the fragment into it.
        earnCoinContainer.removeAllViews();
        winnerAnnouncement = findViewById(R.id.winner_announcement);

        FragmentTransaction fragment = getSupportFragmentManager().beginTransaction();
        fragment.add(R.id.earnCoinFragment, earnCoinFragment);
        fragment.commit();

        //initialize ad sdk
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // Loading state comes first, then refreshQuizInfo switches to the start or watch-video
        // state. This runs before rewardedAd is created, so the null check there skips the video
        // preload on this first pass.
        setLoadingState(true);
        refreshQuizInfo();

        UserDataPrefs userDataPrefs = new UserDataPrefs(this);
        rewardedAd = new RewardedAd(this, getString(R.string.video_reward_ad_placement_quiz_intro_watch_video));
        // The options carry the username as the user id. They are kept in a field so that each new
        // RewardedAd made after a close gets the same options.
        rewardOptions = new ServerSideVerificationOptions
                .Builder()
                .setUserId(userDataPrefs.getUsername())
                .build();
        rewardedAd.setServerSideVerificationOptions(rewardOptions);
        interstitialPending = false;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_rank_breakup_interstitial));
        // Closing an interstitial preloads the next one, so a later rank breakup tap can show an
        // ad at once.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                if (interstitialPending) {
                    interstitialAd.show();
                }
            }

            public void onAdOpened() {
                interstitialPending = false;
            }

            public void onAdClosed() {
                loadInterstitial();
            }
        });
        // Preloads the first interstitial so it is ready before any tap.
        loadInterstitial();
    }

    private void onEarnFreeCoinClicked(View v) {
        finishWithQuizResult();
    }

    private void onStartQuizClicked(View v) {
        startQuizBtn.setVisibility(View.GONE);
        showToast(getResources().getString(R.string.prompt_processing));
        joinQuiz();
    }

    private void onStartQuiz1Clicked(View v) {
        startQuizBtn1.setVisibility(View.GONE);
        showToast(getResources().getString(R.string.prompt_processing));
        joinQuiz();
    }

    private void onWatchVideoClicked(View v) {
        rewardPending = true;
        loadRewardedAd();
    }

    private void onWatchVideo1Clicked(View v) {
        rewardPending = true;
        loadRewardedAd();
    }

    private void onRankBreakupClicked(View v) {
        openRankBreakup();
    }

    private void onPrizeContainerClicked(View v) {
        openRankBreakup();
    }

    void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad at once if it is loaded; otherwise the pending flag makes onAdLoaded show it
     * when the load completes.
     */
    void showInterstitial() {
        interstitialPending = true;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadInterstitial();
        }
    }

    void showEarnCoinContainer() {
        earnCoinContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a fresh dialog on each call. It inflates a new view, starts the rank breakup request
     * for this quiz, and wraps the view in a new AlertDialog. The list fills in asynchronously, so
     * the dialog can appear with only the loading text at first.
     */
    void createRankBreakupDialog() {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        if (rankBreakupView != null) {
            ((RoundRectView) rankBreakupView).removeAllViewsInLayout();
        }
        // attachToRoot is false, so the new view has no parent and the check below creates the
        // dialog from it.
        rankBreakupView = LayoutInflater.from(QuizIntroActivity.this).inflate(R.layout.dialog_rank_breakup, viewGroup, false);
        FrameLayout nativeContainer = rankBreakupView.findViewById(R.id.ad_placehodler);
        RecyclerView rankBreakupList = rankBreakupView.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(QuizIntroActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setAutoMeasureEnabled(true);
        rankBreakupList.setLayoutManager(linearLayoutManager);
        rankBreakupList.setHasFixedSize(false);
        rankBreakupList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        TextView loadingText = rankBreakupView.findViewById(R.id.loading);
        Map<String, String> requestParam = new HashMap<>();
        // The quiz id goes in the POST body, while the login key travels in the query string.
        requestParam.put("quizId", String.valueOf(quiz.getId()));
        String url = "https://backend.example/ajax/quiz.php?__nonce=YOUR_NONCE&action=rank_breakup&loginKey=" + session.getLoginKey();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> populateRankBreakup(rankBreakupList, loadingText, response), Throwable::printStackTrace) {
            @Override
            protected Map<String, String> getParams() {
                return requestParam;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(request);

        ImageView close = rankBreakupView.findViewById(R.id.closeBtn);
        close.setOnClickListener(this::dismissRankBreakup);
        AlertDialog.Builder builder = new AlertDialog.Builder(QuizIntroActivity.this);
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> dialog.dismiss());
        if (rankBreakupView.getParent() == null) {
            builder.setView(rankBreakupView);
            dialog = builder.create();
        }

        // A transparent window background lets the dialog layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Only status 200 fills the list, with each element of "data" mapped to a RankBreakup by Gson.
     * Any other status, or JSON that fails to parse, leaves the loading text showing.
     */
    private void populateRankBreakup(RecyclerView rankBreakupList, TextView loadingText, String response) {
        Log.d("QuizIntro", response);
        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("status");
            if (code == 200) {
                JSONArray data = json.getJSONArray("data");
                ArrayList<RankBreakup> rankList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    RankBreakup rank = gson.fromJson(data.getJSONObject(i).toString(), RankBreakup.class);
                    rankList.add(rank);
                }
                rankBreakupList.setAdapter(new RankBreakupAdapter(rankList));
                loadingText.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dismissRankBreakup(View view) {
        dialog.cancel();
    }

    /**
     * The interstitial is requested first, then the dialog is built and shown at once; the ad
     * appears now if it is ready, or later once loaded.
     */
    void openRankBreakup() {
        showInterstitial();
        createRankBreakupDialog();
        dialog.show();
    }

    /**
     * Each call starts a new load and toasts the loading text, including the preloads from
     * refreshQuizInfo and after a close.
     */
    void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        rewardedAd.loadAd(adRequest, rewardLoadCallback);
        showToast(getString(R.string.loading));
    }

    /**
     * Used when coins cover the fee: hides the earn-coin area, the spinner and both video buttons,
     * and shows both start buttons.
     */
    void setStartQuizState(boolean animate) {
        earnCoinContainer.setVisibility(View.GONE);
        earnFreeCoinBtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startQuizBtn.setVisibility(View.VISIBLE);
        watchVideoBtn.setVisibility(View.GONE);
        startQuizBtn1.setVisibility(View.VISIBLE);
        watchVideoBtn1.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner and hides the first start and video buttons; the second pair keeps
     * whatever visibility it had.
     */
    void setLoadingState(boolean animate) {
        progressBar.setVisibility(View.VISIBLE);
        startQuizBtn.setVisibility(View.GONE);
        watchVideoBtn.setVisibility(View.GONE);
    }

    /**
     * Used when coins fall short: shows the earn-free-coin button, both video buttons and the
     * earn-coin fragment, and hides the spinner and both start buttons.
     */
    void setWatchVideoState(boolean animate) {
        earnFreeCoinBtn.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        startQuizBtn.setVisibility(View.GONE);
        startQuizBtn1.setVisibility(View.GONE);
        watchVideoBtn.setVisibility(View.VISIBLE);
        watchVideoBtn1.setVisibility(View.VISIBLE);
        showEarnCoinContainer();
    }

    /**
     * Fills every quiz view from quiz and coins and picks the button state. It runs on create and
     * after every rewarded video, and each run reloads the thumbnail and restarts the prize
     * count-up.
     */
    void refreshQuizInfo() {
        if (!TextUtils.isEmpty(quiz.getThumbnailUrl())) {
            ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    thumbnail.setImageBitmap(imageContainer.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            };
            // The thumbnail comes through the shared image loader; a failed load leaves the
            // current image in place.
            RequestManager.getInstance(this).getImageLoader().get(quiz.getThumbnailUrl(), imageListener);
        } else {
            thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.bg));
        }
        title.setText(quiz.getTitle());
        if (!TextUtils.isEmpty(String.valueOf(quiz.getResultTime()))) {
            // The result time is treated as Unix seconds. The 1000L literal makes the product a
            // long, so a seconds value near 1.7 billion does not overflow int, and the time is
            // shown as hour, minute and AM/PM in the device locale.
            long epoch = quiz.getResultTime() * 1000L;
            Date date = new Date(epoch);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());
            String time = sdf.format(date);
            winnerAnnouncement.setText(AppUtils.fromHtmlText(getResources().getString(R.string.prompt_winner_declared_at, time)));
        }
        if (quiz.isLive()) {
            // The player count is shown only when it is positive; otherwise only the live prompt
            // appears.
            if (quiz.getPlayerCount() > 0) {
                liveText.setText(liveText.getContext().getResources().getString(R.string.prompt_player_playing, quiz.getPlayerCount()));
            } else {
                liveText.setText(liveText.getContext().getResources().getString(R.string.prompt_live));
            }
        }
        totalCoins.setText(getString(R.string.prompt_you_have_x_coins, String.valueOf(coins)));
        // Equality counts as enough: with a fee of 50 and 50 coins, the start state is shown.
        if (coins >= quiz.getEntryFee()) {
            setStartQuizState(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                promptEntreeFee.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.colorCoin)));
            }
            coinsNeededCard.setVisibility(View.GONE);
            promptEntreeFee.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_check), null, null, null);
            participatePrompt.setText(getString(R.string.tap_btn_to_start_quiz_amount_deducted_from_wallet, quiz.getEntryFee()));
        } else {
            // rewardedAd is null on the first call from onCreate. After that, a video that is not
            // loaded yet is preloaded so a tap can show it sooner.
            if (rewardedAd != null && !rewardedAd.isLoaded()) {
                loadRewardedAd();
            }
            //calculate how many video you need to watch
            coinsNeededCard.setVisibility(View.VISIBLE);
            // Shows the shortfall; for example, a fee of 35 with 12 coins shows 23.
            coinsNeededText.setText(getResources().getString(R.string.prompt_you_need_x_coins, quiz.getEntryFee() - coins));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                promptEntreeFee.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.colorError)));
            }
            promptEntreeFee.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_close_black_24dp), null, null, null);
            participatePrompt.setText(getString(R.string.prompt_not_enough_coins_watch_video_play_quiz));
            setWatchVideoState(true);
            // Adding 0.49 before rounding makes most fractional counts round up. 23 coins short
            // gives 23 / 10 = 2.3, plus 0.49 is 2.79, which rounds to 3 videos; exactly 20 short
            // gives 2.0 + 0.49 = 2.49, which rounds to 2.
            int videos = (int) Math.round((quiz.getEntryFee() - coins) / coinsPerVideo + 0.49);
            watchVideoBtnText.setText(getResources().getString(R.string.action_watch_n_video, videos));
            watchVideoBtn1Text.setText(getResources().getString(R.string.action_watch_n_video, videos));
        }
        duration.setText(getString(R.string.prompt_you_get_x_seconds, quiz.getTimeLimit()));
        // Prize type 1 is shown as money in updatePrizeText; any other type gets the coin icon.
        if (quiz.getPrizeType() != 1) {
            prize.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_coins), null, null, null);
        }
        // Counts the prize up from 0 to its amount over one second, and each frame goes through
        // updatePrizeText.
        ValueAnimator intAnimator = ValueAnimator.ofInt(0, quiz.getPrizeAmount());
        intAnimator.addUpdateListener(update -> updatePrizeText(intAnimator, update));
        intAnimator.setDuration(1000);
        intAnimator.start();
        // A fee of 0 or less shows the free text with no coin icon.
        if (quiz.getEntryFee() > 0) {
            entreeFee.setText(NumberFormat.getInstance().format(quiz.getEntryFee()));
            entreeFee.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_coins), null, null, null);
        } else {
            entreeFee.setText(getString(R.string.prompt_free));
            entreeFee.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Prize type 1 is formatted as Indian rupees with no fraction digits; other types use a plain
     * grouped number. update and intAnimator are the same animator, so both branches read the same
     * current value.
     */
    private void updatePrizeText(ValueAnimator intAnimator, ValueAnimator update) {
        if (quiz.getPrizeType() == 1) {
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setCurrency(Currency.getInstance("INR"));
            prize.setText(numberFormat.format(update.getAnimatedValue()));
        } else {
            prize.setText(NumberFormat.getInstance().format(intAnimator.getAnimatedValue()));
        }
    }

    /**
     * Shows a short toast on this activity, guarded by a check on the application context.
     */
    void showToast(String text) {
        if (getApplicationContext() != null) {
            Toast.makeText(QuizIntroActivity.this, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Result code 3 differs from RESULT_OK and RESULT_CANCELED, so the caller can tell this exit
     * apart. The quiz goes back as JSON in the "quiz" extra.
     */
    void finishWithQuizResult() {
        Intent intent = new Intent();
        intent.putExtra("quiz", gson.toJson(quiz));
        setResult(3, intent);
        finish();
    }

    /**
     * Returns the quiz, now holding its join id, as RESULT_OK.
     */
    void finishWithJoinedQuiz() {
        Intent intent = new Intent();
        intent.putExtra("quiz", gson.toJson(quiz));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Posts the quiz id, with the login key in the URL. The response goes to handleJoinResponse
     * and request errors to logRequestError, and both bring the start buttons back on failure.
     */
    void joinQuiz() {
        setLoadingState(true);
        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("quizId", String.valueOf(quiz.getId()));
        String url = "https://backend.example/ajax/quiz.php?action=join_quiz&__nonce=YOUR_NONCE&loginKey=" + session.getLoginKey();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                this::handleJoinResponse, this::logRequestError) {
            @Override
            protected Map<String, String> getParams() {
                return requestParam;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Status comes from the JSON body. On 200, "data" holds the join id; otherwise every message
     * in "err" is toasted and the start buttons come back.
     */
    private void handleJoinResponse(String response) {
        Log.d("QuizIntro", response);
        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("status");
            if (code == 200) {
                int id = json.getInt("data");
                // The join id is set before the quiz is serialized, so the quiz returned to the
                // caller carries it.
                quiz.setJoinId(id);
                finishWithJoinedQuiz();
            } else {
                setStartQuizState(false);
                JSONArray msg = json.getJSONArray("err");
                for (int i = 0; i < msg.length(); i++) {
                    String error = msg.getString(i);
                    showToast(error);
                }
            }
        } catch (JSONException e) {
            setStartQuizState(false);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Runs the reverse reveal animation, then finishes as RESULT_CANCELED with an empty
        // intent.
        controller.unReveal();
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void animateScale(View view, float fromScale, float toScale, int duration) {
        // Scales both axes with the pivot at the view's left edge (x 0) and bottom (y 1), so the
        // view grows up and to the right; fillAfter keeps the end scale after the animation stops.
        Animation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    private void logRequestError(VolleyError error) {
        // The start buttons come back, so the user can try again.
        setStartQuizState(false);
        showToast(getResources().getString(R.string.error_server));
    }
}

/*
 * Shows the quiz home screen: a pull-to-refresh set of quiz rows fetched from the server, coin and
 * heart counters, and ways to buy a heart, watch rewarded videos and open the leaderboard. After
 * the view is created, loadQuizzes posts a request, and its response rebuilds contentLayout row by
 * row through addQuizRow and sets heartCost, coins and hearts, which updateCounters writes to the
 * two counter buttons. Those three fields are also changed by buyHeart, the rewarded-ad callback
 * and a local "balanceUpdate" broadcast receiver. There are two ad paths: a RewardedVideoAd
 * preloaded for the free-coin tile, and a one-off RewardedAd loaded on demand from the heart
 * dialog.
 */
package app.eltalin.pro.gamezone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.eltalin.pro.QuizIntroActivity;
import app.eltalin.pro.QuizLeaderboard;
import app.eltalin.pro.QuizPlayActivity;
import app.eltalin.pro.R;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.adapter.QuizRowAdapter;
import app.eltalin.pro.inc.layout.buttonWithTopIcon;
import app.eltalin.pro.inc.model.Quiz;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.gson.Gson;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnQuizActionListener, because onAttach throws for any other
 * context.
 */
public class QuizFragment extends Fragment {

	private static final String ARG_LOGIN_KEY = "loginKey";

    private LinearLayout contentLayout;
    /**
     * Kept so showMoreLifeDialog can inflate its layout against the same parent and get matching
     * layout parameters.
     */
    private ViewGroup container;
    private ShimmerFrameLayout loadingView;
    /**
     * This is the inflated root view itself, so pulling anywhere on the screen reloads every quiz
     * row.
     */
    SwipeRefreshLayout refreshLayout;

    private buttonWithTopIcon coinsButton, heartsButton;
    private AlertDialog dialog;
    /**
     * coins, hearts and heartCost start at 0 and keep that value until the first successful load
     * or balance broadcast, so the coin option in the heart dialog stays visible until then (0 >=
     * 0).
     */
    private int coins;
    private int hearts;
    private int heartCost;

    private LocalBroadcastManager localBroadcastManager;

    private OnQuizActionListener listener;
    private Gson gson;
	private String loginKey;
	private String userId;
	/**
	 * Set by a tap on the free-coin tile so videoAdListener shows the video as soon as it loads,
	 * and cleared once the video opens so background reloads do not pop up on their own.
	 */
	private boolean showVideoWhenLoaded;
	private LinearLayout earnFreeCoinLayout;
	/**
	 * Created in onCreate, paused and resumed with the fragment, and destroyed in onDestroy.
	 */
	private RewardedVideoAd rewardedVideoAd;

	/**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param loginKey Login Key.
     *
     * @return A new instance of fragment QuizFragment.
     */
    public static QuizFragment newInstance(String loginKey) {
        QuizFragment fragment = new QuizFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_KEY, loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
	public void onDestroy() {
		// Releases the rewarded video instance created in onCreate before the fragment is torn
		// down.
		rewardedVideoAd.destroy(getContext());
		super.onDestroy();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
			loginKey = getArguments().getString(ARG_LOGIN_KEY);
		}
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        gson = new Gson();

        UserDataPrefs prefs = new UserDataPrefs(getContext());

        // The video instance carries the username as its user id, and videoAdListener drives the
        // auto-show and reload logic below.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
        rewardedVideoAd.setRewardedVideoAdListener(videoAdListener);
		rewardedVideoAd.setUserId(prefs.getUsername());
    }

    @Override
	public void onStart() {
		super.onStart();
		// The receiver gets balance broadcasts only while registered; onPause unregisters it.
		localBroadcastManager.registerReceiver(balanceReceiver, new IntentFilter("balanceUpdate"));
	}

	@Override
	public void onPause() {
		localBroadcastManager.unregisterReceiver(balanceReceiver);
		rewardedVideoAd.pause(getContext());
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		rewardedVideoAd.resume(getContext());
		localBroadcastManager.registerReceiver(balanceReceiver, new IntentFilter("balanceUpdate"));
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.container = container;
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);

        // The cast works only while the root element of fragment_quiz is a SwipeRefreshLayout.
        refreshLayout = (SwipeRefreshLayout) view;
		refreshLayout.setOnRefreshListener(
				() -> loadQuizzes()
		);

        contentLayout = view.findViewById(R.id.content);

        coinsButton = view.findViewById(R.id.total_coins);
        heartsButton = view.findViewById(R.id.total_hearts);
        earnFreeCoinLayout = view.findViewById(R.id.earnFreeCoin);

        buttonWithTopIcon rankingButton = view.findViewById(R.id.ranking);

        // Coin taps are handed to the host activity as the "earn_coin" action rather than handled
        // here.
        coinsButton.setOnClickListener(view1 -> onCoinsClick(view1));
        heartsButton.setOnClickListener(v -> onHeartsClick(v));
        rankingButton.setOnClickListener(v -> onRankingClick(v));

        UserDataPrefs prefs = new UserDataPrefs(getContext());
        loadingView = view.findViewById(R.id.loading);

		// Later used as the server-side verification user id for the buy-heart rewarded ad.
		this.userId = prefs.getUsername();

        earnFreeCoinLayout.setOnClickListener(v -> onEarnFreeCoinClick(v));

        return view;
    }

    private void onCoinsClick(View view) {
        listener.onAction("earn_coin");
    }

    private void onHeartsClick(View view) {
        showMoreLifeDialog();
    }

    private void onRankingClick(View view) {
        startActivity(new Intent(getContext(), QuizLeaderboard.class));
    }

	private void onEarnFreeCoinClick(View view) {
		// The flag is set before showVideoAd so that, if the video is still loading, the load
		// callback shows it.
		showVideoWhenLoaded = true;
		showVideoAd();
	}

    /**
     * Builds one row with its label and a vertical list of the row's "data" entries, each parsed
     * into a Quiz by Gson. A missing "label" or "data" throws JSONException, which stops
     * onQuizzesLoaded before later rows and the counters. Example:
     * {"label":"Sports","data":[{...},{...}]} gives one labelled list of two quizzes.
     */
    void addQuizRow(JSONObject rowData) throws JSONException {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.quiz_list_row, null);
        TextView labelView = view.findViewById(R.id.rowLabel);
        labelView.setText(rowData.getString("label"));

        Gson gson = new Gson();

        ArrayList<Quiz> quizzes = new ArrayList<>();
        JSONArray jsonArray = rowData.getJSONArray("data");
        for (int i = 0; i < jsonArray.length(); i++) {
            Quiz quiz = gson.fromJson(jsonArray.getJSONObject(i).toString(), Quiz.class);
            quizzes.add(quiz);
        }

        RecyclerView quizList = view.findViewById(R.id.list);
        quizList.setNestedScrollingEnabled(true);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        // Auto-measure lets the nested list wrap its content inside the scrolling content layout.
        manager.setAutoMeasureEnabled(true);
        quizList.setLayoutManager(manager);
        quizList.setHasFixedSize(false);
        QuizRowAdapter adapter = new QuizRowAdapter(quizzes, quizClickListener);
        quizList.setAdapter(adapter);


        // Rows are appended in response order; onQuizzesLoaded clears the layout first, so a
        // refresh does not duplicate them.
        contentLayout.addView(view);
    }

	/* Quiz Coins */
	void buyHeart() {
		String url = "https://api.example/ajax/quiz.php?action=buy_heart&__nonce=YOUR_NONCE&loginKey="+loginKey;

		// Neither handler reads the outcome, so the local counters are never corrected from this
		// reply.
		StringRequest request = new StringRequest(url, response -> onBuyHeartResponse(response), error -> ignoreAdError(error));

		RequestManager.getInstance(getContext()).addToRequestQueue(request);
		if (coins >= heartCost) {
			coins = coins - heartCost;
			hearts++;
			updateCounters();
		}
		// dialog stays null until showMoreLifeDialog has run once.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	void showToast(String message) {
		// getContext is null once detached, for example when a late network or ad callback
		// arrives, and then the toast is skipped.
		if (getContext() != null) {
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the "more life" dialog. The price is shown with locale grouping (1500 becomes "1,500"
	 * in an English locale), and the coin option is hidden when coins < heartCost. Example: coins
	 * 30 and heartCost 50 leave only the video and close buttons.
	 */
	void showMoreLifeDialog() {
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_more_life, container, false);

		buttonWithTopIcon coinBtn = dialogView.findViewById(R.id.coinBtn);
		buttonWithTopIcon videoBtn = dialogView.findViewById(R.id.videoBtn);

		coinBtn.setText(NumberFormat.getInstance().format(heartCost));

		if (coins >= heartCost) {
			coinBtn.setVisibility(View.VISIBLE);
		} else {
			coinBtn.setVisibility(View.GONE);
		}

		coinBtn.setOnClickListener(v -> onBuyHeartClick(v));
		videoBtn.setOnClickListener(v -> onWatchVideoClick(v));
		dialogView.findViewById(R.id.closeBtn).setOnClickListener(v -> onCloseDialogClick(v));

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// Back presses and outside taps do not close the dialog; the close button, a purchase or
		// the ad closing dismiss it.
		builder.setCancelable(false);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
			}
		});
		builder.setView(dialogView);
		// The field is replaced on each call, so later dismiss calls act on the most recently
		// shown dialog.
		dialog = builder.create();
		dialog.show();
	}

	private void onBuyHeartClick(View v) {
		buyHeart();
	}

	private void onWatchVideoClick(View v) {
		showToast("Loading video...");
		loadRewardedAd();
	}

	private void onCloseDialogClick(View v) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * On reward, adds the reward amount to coins and then calls buyHeart, which spends it at once
	 * if it reaches heartCost. Example: coins 10, reward 50, heartCost 50: coins become 60, then
	 * 10 after the purchase, and hearts rise by one.
	 */
	RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
		@Override
		public void onUserEarnedReward(RewardItem rewardItem) {
			coins = coins + rewardItem.getAmount();
			buyHeart();
		}

		@Override
		public void onRewardedAdFailedToShow(int i) {
			// Error
		}

		@Override
		public void onRewardedAdOpened() {
			// Opened
		}

		@Override
		public void onRewardedAdClosed() {
			// Closed
			if (dialog != null) {
				// The heart dialog closes whenever the ad closes, whether or not a reward was
				// earned.
				dialog.dismiss();
			}
		}
	};

	/**
	 * Each call builds a fresh RewardedAd for the buy-heart placement, tags it with userId for
	 * server-side verification, and shows it as soon as it loads. A failed load only shows a
	 * toast.
	 */
	public RewardedAd loadRewardedAd() {
		RewardedAd rewardedAd = new RewardedAd(getContext(), getContext().getResources().getString(R.string.video_reward_ad_placement_buy_heart_quizFragment));
		RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
			@Override
			public void onRewardedAdLoaded() {
				// Ad successfully loaded.
				rewardedAd.show(getActivity(), rewardedAdCallback);
			}

			@Override
			public void onRewardedAdFailedToLoad(int errorCode) {
				// Ad failed to load.
				showToast("We're unable to load video currently. Try again later.");
			}
		};
		ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
		builder.setUserId(userId);
		rewardedAd.setServerSideVerificationOptions(builder.build());
		rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
		return rewardedAd;
	}

	/**
	 * Starts the shimmer and posts the quiz request. Both the success and error handlers stop the
	 * shimmer and the refresh spinner.
	 */
	private void loadQuizzes() {
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startShimmer();
		String url = "https://api.example/ajax/quiz.php?action=get_all&__nonce=YOUR_NONCE&loginKey="+loginKey;
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				response -> onQuizzesLoaded(response),
				error -> onQuizzesError(error)) {
		};
		RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
	}

	private void onQuizzesLoaded(String response) {
		Log.d("QuizFragment", response);

		loadingView.stopShimmer();
		loadingView.setVisibility(View.GONE);
		refreshLayout.setRefreshing(false);

		try {
			// Any parse error is caught below. A status other than 200 leaves the existing rows
			// and counters untouched.
			JSONObject jsonObject = new JSONObject(response);
			int status = jsonObject.getInt("status");
			if (status == 200) {
				// The layout is cleared only after a 200 status, so a failed refresh keeps the old
				// rows on screen.
				contentLayout.removeAllViews();
				JSONArray rowData = jsonObject.getJSONArray("row");
				for(int i = 0; i < rowData.length(); i++) {
					JSONObject rowObject = rowData.getJSONObject(i);
					String type = rowObject.getString("type");
					// Only "quiz" rows are rendered; other row types are skipped without error.
					switch (type) {
						case "quiz":
							addQuizRow(rowObject);
							break;
						default:
							// Ignore other data
							break;
					}
				}

				// These are read after the rows, so a row that throws leaves the counters at their
				// old values. The server key "lifes" feeds hearts.
				heartCost = jsonObject.getInt("heartCost");
				coins = jsonObject.getInt("coins");
				hearts = jsonObject.getInt("lifes");

				updateCounters();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The reply body is not read; buyHeart has already adjusted the local counters.
	 */
	private static void onBuyHeartResponse(String response) {

	}

	private void onQuizzesError(VolleyError error) {
		Log.d("QuizFragment", "error", error);
		error.printStackTrace();
		// The loading state ends, so a pull can ask again.
		loadingView.stopShimmer();
		loadingView.setVisibility(View.GONE);
		refreshLayout.setRefreshing(false);
	}

	/**
	 * Formats both counters with the default locale's grouping, for example 12000 as "12,000".
	 */
	void updateCounters() {
		coinsButton.setText(NumberFormat.getInstance().format(coins));
		heartsButton.setText(NumberFormat.getInstance().format(hearts));
	}

	/**
	 * Request code 2 is the one used when onQuizLaunch opens QuizIntroActivity. RESULT_OK with a
	 * "quiz" extra starts play, and result code 3 hands "earn_coin" to the host activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK && data.hasExtra("quiz")) {
				startQuiz(gson.fromJson(data.getStringExtra("quiz"), Quiz.class));
			} else if (resultCode == 3) {
				listener.onAction("earn_coin");
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Loading starts here rather than in onCreateView, so the views it touches already exist.
		// The video is preloaded so the free-coin tile can show it at once, though loadVideoAd
		// also shows a loading toast.
		loadQuizzes();
		loadVideoAd();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnQuizActionListener) {
			listener = (OnQuizActionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * The quiz travels as a Gson JSON string extra, the same form onQuizLaunch and openLeaderboard
	 * use.
	 */
	private void startQuiz(Quiz quiz) {
		Intent intent = new Intent(getContext(), QuizPlayActivity.class);
		intent.putExtra("quiz", gson.toJson(quiz));
		getContext().startActivity(intent);
	}

	private void openLeaderboard(Quiz quiz) {
		Intent intent = new Intent(getContext(), QuizLeaderboard.class);
		intent.putExtra("quiz", gson.toJson(quiz));
		getContext().startActivity(intent);
	}

	/**
	 * Actions are passed as plain strings; this fragment only sends "earn_coin".
	 */
	public interface OnQuizActionListener {

		void onAction(String action);

	}

	public interface OnQuizClickListener {
		void onQuizSelected(Quiz quiz);
		void onQuizLaunch(Quiz quiz, View view);
	}

	/**
	 * Handed to every QuizRowAdapter. A launch tap opens the intro screen, and selecting a quiz
	 * opens its leaderboard.
	 */
	private OnQuizClickListener quizClickListener = new OnQuizClickListener() {
		@Override
		public void onQuizLaunch(Quiz quiz, View view) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);

			// Moves the point to the centre of the tapped view. Example: a view at (100,400) with
			// size 200x80 gives (200,440).
			location[0] += view.getWidth() / 2;
			location[1] += view.getHeight() / 2;

			Intent intent = new Intent(getContext(), QuizIntroActivity.class);
			intent.putExtra("quiz", gson.toJson(quiz));
			intent.putExtra("EXTRA_CIRCULAR_REVEAL_X", location[0]);
			intent.putExtra("EXTRA_CIRCULAR_REVEAL_Y", location[1]);
			// The current coin balance is passed so the intro screen can show it.
			intent.putExtra("coin", coins);
			getActivity().startActivityForResult(intent, 2);
			// Zero animations switch off the default window transition for the intro screen.
			getActivity().overridePendingTransition(0,0);
		}

		@Override
		public void onQuizSelected(Quiz quiz) {
			openLeaderboard(quiz);
		}
	};

	/**
	 * Reads the "hearts" and "coins" string extras. A missing or non-numeric value is caught and
	 * logged. If hearts parses but coins fails, hearts is already changed while both buttons keep
	 * their old text.
	 */
	public BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				try {
					hearts = Integer.parseInt(intent.getStringExtra("hearts"));
					coins = Integer.parseInt(intent.getStringExtra("coins"));

					coinsButton.setText(NumberFormat.getInstance().format(coins));
					heartsButton.setText(NumberFormat.getInstance().format(hearts));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Error handler for the buy-heart request; the error is discarded.
	 */
	private static void ignoreAdError(VolleyError error) {
	}

	private void loadVideoAd() {
		
		showToast("Loading video...");
		// Uses the free-coin placement; the result arrives at videoAdListener.
		rewardedVideoAd.loadAd(getResources().getString(R.string.video_reward_ad_placement_id), new AdRequest.Builder().build());
	}

	private void showVideoAd() {
		// If the video is not ready, a load starts, and the set showVideoWhenLoaded flag makes
		// onRewardedVideoAdLoaded show it.
		if (rewardedVideoAd.isLoaded()) {
			rewardedVideoAd.show();
		} else {
			Toast.makeText(getContext(), "Loading Video....", Toast.LENGTH_SHORT).show();
			loadVideoAd();
		}
	}

	private RewardedVideoAdListener videoAdListener = new RewardedVideoAdListener() {
		@Override
		public void onRewardedVideoAdLoaded() {
			if (showVideoWhenLoaded) {
				rewardedVideoAd.show();
			}
		}

		@Override
		public void onRewardedVideoAdOpened() {
			showVideoWhenLoaded = false;
		}

		@Override
		public void onRewardedVideoStarted() {

		}

		@Override
		public void onRewardedVideoAdClosed() {
			// Reloads after each close so the next tap on the free-coin tile can show a video at
			// once.
			loadVideoAd();
		}

		@Override
		public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
			// Coins are not added locally. The counters change only through the balance broadcast
			// or a later reload.
			showToast("Points will be credited in few minutes.");
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {

		}

		@Override
		public void onRewardedVideoAdFailedToLoad (int errorCode) {
			// A failure is reported only when the user asked for a video; failed background
			// preloads stay silent.
			if (showVideoWhenLoaded) {
				showToast("We don't have any video to serve you! Try again later.");
			}
		}

		@Override
		public void onRewardedVideoCompleted() {

		}
	};
}

/*
 * Shows a two-column grid of coin-earning tasks fetched from the server, together with the user's
 * coin balance. Tapping a task either loads and then plays a rewarded video ad, or opens a web
 * link in another app. For a web task, the tap time and the task are kept in lastTaskTime and
 * pendingTask. The next onResume compares the seconds spent away with requiredSeconds from the
 * latest task list, and reports the task as done only if enough time passed. The balance label is
 * set by every successful task-list response and by local "balanceUpdate" broadcasts received
 * while the fragment is registered.
 */
package app.eltalin.pro.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.adapter.ButtonListAdapter;
import app.eltalin.pro.inc.model.ButtonItem;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 */
public class EarnCoinFragment extends Fragment {

  /**
   * Bundle key under which newInstance stores the login key that onCreate reads back.
   */
  private static final String ARG_LOGIN_KEY = "loginKey";
  /**
   * Minimum seconds a web task must stay open, taken from the "time" field of the latest
   * successful task list; it stays 0 until one arrives, so before that any return counts as done.
   */
  int requiredSeconds;
  /**
   * Wall-clock milliseconds when the last web task link was opened; only read while pendingTask is
   * set.
   */
  long lastTaskTime;
  /**
   * The web task opened from this fragment that has not yet been checked; onResume checks it once
   * and then clears it.
   */
  ButtonItem pendingTask;
  private String loginKey;
  TextView balanceText;
  ButtonListAdapter taskAdapter;
  RecyclerView recyclerView;
  /**
   * Backing list shared with taskAdapter; parseTasks clears and refills it in place, so the
   * adapter is never recreated.
   */
  ArrayList<ButtonItem> tasks;
  /**
   * A field initialiser, so it exists before onCreate hands it to the adapter; every list click
   * goes to onTaskClick.
   */
  private OnItemClickListener clickListener = task -> onTaskClick(task);
  private RewardedVideoAd rewardedVideoAd;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaces the balance text with the "coins" extra of a local "balanceUpdate" broadcast; the
   * context check skips updates once the fragment has no host.
   */
  public BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      if (intent != null && EarnCoinFragment.this.getContext() != null) {
        String coins = intent.getStringExtra("coins");
        balanceText.setText(EarnCoinFragment.this.getContext().getResources().getString(R.string.prompt_you_have_x_coins, coins));
      }
    }
  };

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public EarnCoinFragment() {
  }

  /**
   * The login key travels in the arguments, so it survives recreation through the empty
   * constructor.
   */
  public static EarnCoinFragment newInstance(String loginKey) {
    EarnCoinFragment fragment = new EarnCoinFragment();
    Bundle args = new Bundle();
    args.putString(ARG_LOGIN_KEY, loginKey);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      loginKey = getArguments().getString(ARG_LOGIN_KEY);
    }

    // The list and adapter are built here, before onCreateView attaches the adapter; the grid
    // stays empty until the first response arrives.
    broadcastManager = LocalBroadcastManager.getInstance(getContext());
    tasks = new ArrayList<>();
    taskAdapter = new ButtonListAdapter(tasks, clickListener);

    UserDataPrefs userDataPrefs = new UserDataPrefs(getContext());
    // The listener must be set before showRewardedVideo calls loadAd, since it is what shows the
    // ad; the username is passed as the ad user id.
    rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
    rewardedVideoAd.setRewardedVideoAdListener(rewardListener);
    rewardedVideoAd.setUserId(userDataPrefs.getUsername());
  }

  @Override
  public void onStart() {
    super.onStart();
    broadcastManager.registerReceiver(balanceReceiver, new IntentFilter("balanceUpdate"));
  }

  @Override
  public void onResume() {
    rewardedVideoAd.resume(getContext());
    // A non-null pendingTask means the user is coming back from a web task link opened in
    // onTaskClick.
    if (pendingTask != null) {
      // Whole seconds since the link opened, e.g. 45,500 ms gives 45, which counts as done when
      // requiredSeconds is 30 but not when it is 60.
      long timespent = (System.currentTimeMillis() - lastTaskTime) / 1000;
      // Same endpoint as loadTasks but with action=done; the task id and type are posted as form
      // fields through getParams.
      String reqString = "https://rewards-api.example/ajax/earnCoinTask.php?action=done&__nonce=NONCE_PLACEHOLDER&loginKey=" + loginKey;
      Map<String, String> params = new HashMap<>();
      params.put("id", pendingTask.getId());
      params.put("type", pendingTask.getType());

      StringRequest earnReq = new StringRequest(
        Request.Method.POST, reqString,
        response -> {
          // After the server accepts the report, the list is reloaded so the finished task and the
          // new balance come from the server.
          logSuccess(response);
          loadTasks();
        },
        EarnCoinFragment::logError) {
        @Override
        protected Map<String, String> getParams() {
          return params;
        }
      };

      // The web task only counts once the user stayed away long enough; the list reloads after
      // the server has counted it
      if (timespent >= requiredSeconds) {
        showToast("Task Completed.");
        RequestManager.getInstance(getContext()).addToRequestQueue(earnReq);
      } else {
        // A stay that is too short reports nothing, but the list is still refreshed.
        loadTasks();
      }
    }
    // Cleared on every resume, so each opened link is checked at most once.
    pendingTask = null;
    super.onResume();
    broadcastManager.registerReceiver(balanceReceiver, new IntentFilter("balanceUpdate"));
  }


  private static void logSuccess(String s) {
    Log.d("EarnCoinFragment", s);
  }

  private static void logError(VolleyError e) {
    Log.d("EarnCoinFragment", "e", e);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_earn_coin, container, false);

    // Set the adapter
    recyclerView = view.findViewById(R.id.list);
    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(taskAdapter);

    balanceText = view.findViewById(R.id.total_coins);
    // Every time the view is created, the task list is requested again.
    loadTasks();

    return view;
  }

  void showToast(String message) {
    if (getContext() != null) {
      Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onDestroy() {
    rewardedVideoAd.destroy(getContext());
    super.onDestroy();
  }

  @Override
  public void onPause() {
    rewardedVideoAd.pause(getContext());
    broadcastManager.unregisterReceiver(balanceReceiver);
    super.onPause();
  }

  /**
   * Posts action=get with the login key; Volley delivers the reply to parseTasks on the main
   * thread, and errors are dropped, so the current list stays.
   */
  void loadTasks() {
    String reqString = "https://rewards-api.example/ajax/earnCoinTask.php?action=get&__nonce=NONCE_PLACEHOLDER&loginKey=" + loginKey;
    Log.d("EarnCoinFragment", "Loading Coin Tasks...");

    StringRequest earnReq = new StringRequest(
      Request.Method.POST, reqString,
      this::parseTasks,
      EarnCoinFragment::ignoreError);
    RequestManager.getInstance(getContext()).addToRequestQueue(earnReq);
  }

  private static void ignoreError(VolleyError volleyError) {
  }

  /**
   * Expects a JSON object with status, data (task objects that Gson maps to ButtonItem), time and
   * coins. The list is cleared first, so a non-200 status or an unparseable body leaves the grid
   * empty; a failure partway through the array keeps the tasks read so far.
   */
  private void parseTasks(String s) {
    Log.d("EarnCoinFragment", s);
    try {
      tasks.clear();
      JSONObject jsonObject = new JSONObject(s);
      Gson gson = new Gson();
      if (jsonObject.getInt("status") == 200) {
        JSONArray tasksArray = jsonObject.getJSONArray("data");
        for (int i = 0; i < tasksArray.length(); i++) {
          ButtonItem task = gson.fromJson(tasksArray.getJSONObject(i).toString(), ButtonItem.class);
          tasks.add(task);
        }
        // Read only after every task parsed, so a bad task entry leaves requiredSeconds and the
        // balance unchanged.
        requiredSeconds = jsonObject.getInt("time");
        balanceText.setText(balanceText.getResources().getString(R.string.prompt_you_have_x_coins, jsonObject.getString("coins")));
      }
    } catch (JSONException e) {
    }
    taskAdapter.notifyDataSetChanged();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  /**
   * Only starts loading the ad; rewardListener shows it once loading finishes or reports a
   * failure.
   */
  private void showRewardedVideo() {
    showToast("Loading video...");
    rewardedVideoAd.loadAd(getResources().getString(R.string.video_reward_ad_placement_earn_coin_fragment),
      new AdRequest.Builder().build());
  }

  private RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {

    @Override
    public void onRewardedVideoAdLoaded() {
      // Plays the ad as soon as it loads, so a tap on a video task leads straight to playback.
      rewardedVideoAd.show();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
      // This handler sends no request; it only informs the user.
      showToast("Points will be credited in few minutes.");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
      showToast("We don't have any video to serve you! Try again later.");
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
  };

  private void onTaskClick(ButtonItem task) {
    // Tasks of type rewardedVideo load an ad and web tasks open their URL; any other type, or a
    // web task with an empty URL, does nothing.
    switch (task.getType()) {
      case "rewardedVideo":
        showRewardedVideo();
        break;
      case "web":
        if (!TextUtils.isEmpty(task.getUrl())) {
          try {
            // Time and task are saved before leaving the app, so onResume can measure how long the
            // user stayed away.
            lastTaskTime = System.currentTimeMillis();
            pendingTask = task;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(task.getUrl()));
            startActivity(intent);
          } catch (Exception e) {
            showToast("We're unable to open the link.");
          }
        }
        break;
    }
  }

  /**
   * Receives clicks on the tasks shown in the list.
   */
  public interface OnItemClickListener {
    void click(ButtonItem button);
  }
}

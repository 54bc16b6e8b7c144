/*
 * Shows a quiz's leaderboard as tabs whose list comes from the backend. onCreate reads the quiz id
 * and owner id from the "quiz" extra, then posts the id to fetch the tab descriptions. Each tab
 * becomes a LeaderboardFragment built from the login key, the tab type and both ids. Back goes to
 * MainActivity when no fragment back stack is left.
 */
package app.eltalin.pro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.adapter.TabPagerAdapter;
import app.eltalin.pro.inc.model.Quiz;
import app.eltalin.pro.quiz.LeaderboardFragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizLeaderboard extends AppCompatActivity implements LeaderboardFragment.LeaderboardListener {
    LoginManager session;
    /**
     * Both stay 0 when the "quiz" extra is missing, and are sent that way.
     */
    int quizId, quizOwnerId;
    ViewPager viewPager;
    TabLayout tabLayout;
    CoordinatorLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_leaderboard);
        rootLayout = findViewById(R.id.container);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.title_leaderboard));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        session = new LoginManager(this);

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

        // Order matters: the request body and the fragments read quizId and quizOwnerId, so the
        // extras must be read first.
        readQuizExtras();
        loadLeaderboardTabs();
    }

    void readQuizExtras() {
        Intent intent = getIntent();
        if (intent.hasExtra("quiz")) {
            Quiz quiz = new Gson().fromJson(intent.getStringExtra("quiz"), Quiz.class);
            quizId = quiz.getId();
            quizOwnerId = quiz.getOwnerId();
        }
    }

    void loadLeaderboardTabs() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        String loginKey = session.getLoginKey();
        String url = "https://backend.example/ajax/quiz.php?action=leaderboard_tab&__nonce=YOUR_NONCE&loginKey=" + loginKey;
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("quizId", String.valueOf(quizId));
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> handleTabsResponse(loginKey, adapter, response), QuizLeaderboard::logRequestError) {
            @Override
            protected Map<String, String> getParams() {
                return requestBody;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Only status 200 builds tabs, one for each element of "data": its "type" goes to the fragment
     * and its "title" becomes the tab label. The adapter is attached after all tabs are added, so
     * the TabLayout set up earlier picks up the titles. Any other status, or JSON that fails to
     * parse, leaves the pager empty.
     */
    private void handleTabsResponse(String loginKey, TabPagerAdapter adapter, String response) {
        Log.d("Leaderboard", response);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            int status = jsonResponse.getInt("status");
            if (status == 200) {
                JSONArray tabsArray = jsonResponse.getJSONArray("data");
                for (int i = 0; i < tabsArray.length(); i++) {
                    JSONObject tab = tabsArray.getJSONObject(i);
                    adapter.addFragment(LeaderboardFragment.newInstance(loginKey, tab.getString("type"), quizId, quizOwnerId), tab.getString("title"));
                }
                viewPager.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are only logged, and the pager stays empty.
     */
    private static void logRequestError(VolleyError error) {
        Log.e("Leaderboard", "error", error);
    }

    @Override
    public void onBackPressed() {
        // With no fragment back stack, this opens MainActivity and finishAffinity closes this
        // activity and those below it with the same affinity; otherwise the default handling pops
        // the stack.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            startActivity(new Intent(this, MainActivity.class));
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}

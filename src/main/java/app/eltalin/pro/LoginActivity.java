/*
 * Hosts the login, register and password-reset fragments in one container, switched by a bottom
 * navigation bar and by URLs the fragments report through openUrl. On creation it builds the three
 * fragments, loads a tournament marquee text, shows login and then handles the launch intent. A
 * referral link stores the sponsor and track id in WelcomePrefs and switches to register. Changing
 * tabs goes through setSelectedItemId, whose listener swaps the fragment. Reaching the dashboard
 * URL completes login: topic subscriptions change, analytics is logged and the main screen
 * replaces this activity.
 */
package app.eltalin.pro;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Explode;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.WelcomePrefs;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements LoginFragment.OnFragmentInteractionListener, RegisterFragment.OnFragmentInteractionListener, PasswordFragment.OnFragmentInteractionListener {

    LoginFragment loginFragment;
    RegisterFragment registerFragment;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    WelcomePrefs referralManager;
    PasswordFragment passwordFragment;
    private BottomNavigationView bottomNav;
    /**
     * Returning true lets the tapped item become selected; an unknown item returns false and the
     * selection does not change.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.navigation_login:
                    showLogin();
                    return true;
                case R.id.navigation_register:
                    showRegister();
                    return true;
            }
            return false;
        }
    };

    private com.google.firebase.analytics.FirebaseAnalytics analytics;

    private TextView tournamentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions must be requested before super.onCreate and setContentView add
        // content; the Explode exit transition needs API 21+.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new Explode());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        referralManager = new WelcomePrefs(getApplicationContext());

        // Starts with no prefilled credentials; onRegistered replaces it with a prefilled
        // instance.
        loginFragment = LoginFragment.newInstance(null, null);
        registerFragment = RegisterFragment.newInstance();
        passwordFragment = PasswordFragment.newInstance();

        bottomNav = findViewById(R.id.navigation);
        bottomNav.setOnNavigationItemSelectedListener(navListener);
        analytics = FirebaseAnalytics.getInstance(this);
        tournamentText = findViewById(R.id.tournamentText);
        loadTournament();
        // Login is shown first; handleIntent may then switch to register, so the fragments and
        // bottomNav must already exist.
        showLogin();

        handleIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to a running instance is handled the same way, so a referral link
        // opened later still switches to register.
        handleIntent(intent);
    }

    private void loadTournament() {
        String url = "https://rewards.example/ajax/get.php?action=tournamentMarquee&__nonce=YOUR_API_NONCE";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> setTournamentText(response), error -> onTournamentError(error));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Errors are ignored, leaving the marquee with its layout text.
     */
    private static void onTournamentError(VolleyError error) {
    }

    private void setTournamentText(String response) {
        try {
            JSONObject data = new JSONObject(response);
            tournamentText.setText(data.getString("data"));
            // A marquee TextView only scrolls while selected.
            tournamentText.setSelected(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleIntent(Intent intent) {
        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();
        String open = intent.getStringExtra("open");
        // Accepts ACTION_VIEW or the custom "internal" action with data. A referral URL
        // ".../refer/abc?trackId=7" yields sponsor "abc" and track id "7". The sponsor is saved
        // only when non-empty, but is always passed to the register fragment.
        if ((Intent.ACTION_VIEW.equals(appLinkAction) || "internal".equals(appLinkAction)) && appLinkData != null) {
            String urlString = appLinkData.toString();
            if (urlString.startsWith("https://rewards.example/refer/")) {
                String sponsor = appLinkData.getLastPathSegment();
                if(appLinkData.getQueryParameterNames().contains("trackId")) {
                    String trackId = appLinkData.getQueryParameter("trackId");
                    referralManager.setTrackId(trackId);
                }
                if (!TextUtils.isEmpty(sponsor)) {
                    referralManager.setSponsor(sponsor);
                }
                Bundle bundle = new Bundle();
                bundle.putString("sponsor", sponsor);
                registerFragment.setArguments(bundle);
                bottomNav.setSelectedItemId(R.id.navigation_register);
            }
        } else if("register".equals(open)) {
            bottomNav.setSelectedItemId(R.id.navigation_register);
        }
    }

    void showRegister() {
        showFragment(registerFragment);
    }

    void showLogin() {
        showFragment(loginFragment);
    }

    /**
     * Replaces whatever is in the container; commit is asynchronous, so the swap happens on a
     * later frame.
     */
    void showFragment(Fragment fragment) {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onRegistered(String emailAddress, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("email", emailAddress);
        analytics.logEvent("signup", bundle);
        loginFragment = LoginFragment.newInstance(emailAddress, password);
        bottomNav.setSelectedItemId(R.id.navigation_login);
    }

    @Override
    public void openUrl(Uri uri) {
        // URLs are matched exactly, so a variant such as a missing trailing slash falls to default
        // and is ignored. The dashboard case moves the messaging topic from first-time to
        // registered, logs the login and finishes so back does not return here. The password case
        // shows its fragment without changing the nav selection.
        switch (uri.toString()) {
            case "https://rewards.example/login.php":
                showLogin();
                break;
            case "https://rewards.example/dashboard/":
                com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("FirstTimeUser");
                com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("Registered");
                UserDataPrefs userPrefs = new UserDataPrefs(getApplicationContext());
                Bundle bundle = new Bundle();
                bundle.putString("userId", userPrefs.getUsername());
                analytics.logEvent("login", bundle);
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
                break;

            case "https://rewards.example/login.php?action=password":
                showFragment(passwordFragment);
                break;
            default:
                break;

        }
    }
}

/*
 * Hosts a web game in a WebView for the logged-in user, with banner and interstitial ads and a
 * balance ticker around it. On creation it reads the stored login key, fetches the balance, starts
 * the ad loads, shows a loading overlay and loads the game URL from the "game" intent extra with
 * the login key appended. The overlay goes away only after skipping is allowed. The two timers
 * hide it only once the page has finished, while a banner load failure or the skip button hides it
 * without checking the page. The page calls back through a JavaScript bridge named "Android" to
 * recolor the bars, show an interstitial, or grant a reward that is posted to the server and
 * followed by a balance refresh.
 */
package app.eltalin.pro;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.model.Game;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.github.jinatonic.confetti.CommonConfetti;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.robinhood.ticker.TickerView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameWebView extends AppCompatActivity {

    private WebView webView;
    FrameLayout adContainer;
    /**
     * Set only when the banner loads; the 15-second fallback timer reads it to decide whether it
     * must enable skipping itself.
     */
    private boolean adLoaded;
    /**
     * Read once in onCreate and embedded in the game URL and in every server request URL, so it
     * must be set before refreshBalance or loadGame run.
     */
    private String loginKey;
    private TextView refreshButton;
    private TextView loadingText;
    private TextView errorText;
    private ActionBar actionBar;
    private TickerView balanceView;
    private ConstraintLayout loadingScreen;
    private final int defaultReward = 5;
    /**
     * Filled by loadGame from the intent's parcelable "game" extra.
     */
    private Game game;
    private ConstraintLayout errorScreen;
    private InterstitialAd interstitialAd;
    /** An interstitial was asked for before it had loaded, so it shows once it has. */
    private boolean showInterstitialWhenLoaded;
    private TextView skipButton;
    /**
     * Gates the skip button; the timers and a banner failure set it to true, and nothing shown
     * here sets it back to false.
     */
    private boolean skipEnabled = false;
    /**
     * Cleared in onPageStarted and set in onPageFinished, so the timers hide the overlay only over
     * a finished page, including after a reload.
     */
    private boolean pageLoaded = false;
    /**
     * The banner whose load events drive the skip countdown; setLoadingState requests a new banner
     * each time the overlay is shown.
     */
    private AdView bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_game_web_view);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        actionBar = getSupportActionBar();
        // Assumes the toolbar exists in the layout; a null action bar would throw here.
        actionBar.setDisplayHomeAsUpEnabled(true);

        balanceView = findViewById(R.id.WalletTotalBalance);
        // Gives the ticker a digit set, so balance changes animate digit by digit.
        balanceView.setCharacterLists(com.robinhood.ticker.TickerUtils.provideNumberList());
        balanceView.setOnClickListener(v -> onBalanceClicked(v));
        // The key has to be read before refreshBalance, whose request URL embeds it.
        loginKey = new LoginManager(this).getLoginKey();
        refreshBalance();

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adContainer = findViewById(R.id.container);
        skipButton = findViewById(R.id.skipBtn);
        loadingText = findViewById(R.id.gameLoadingText);
        errorText = findViewById(R.id.gameErrorText);

        refreshButton = findViewById(R.id.refreshBtn);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The press hides the overlay once skipping is enabled even if the page has not
                // finished, leaving the invisible WebView until onPageFinished shows it.
                if (skipEnabled) {
                    setLoadingVisible(false);
                } else {
                    Toast.makeText(GameWebView.this, "Ad Loading...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        webView = findViewById(R.id.webView);
        refreshButton.setOnClickListener(v -> onRefreshClicked(v));

        loadingScreen = findViewById(R.id.gameLoadingScreen);
        errorScreen = findViewById(R.id.errorScreen);

        // A second banner, loaded once with no listener, so it has no effect on skipping.
        AdView adView = findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adLoaded = false;
        // Fallback for a banner that never loads. At 15 s, if adLoaded is still false, it enables
        // skipping and hides the overlay when the page is done. If the banner loaded at, say, 3 s,
        // its own countdown already enabled skipping at 8 s and this timer does nothing. Ticks are
        // ignored.
        new CountDownTimer(15000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (!adLoaded) {
                    skipEnabled = true;
                    Toast.makeText(getApplicationContext(), "Click on Skip Button", Toast.LENGTH_SHORT).show();
                    if (pageLoaded) {
                        setLoadingVisible(false);
                    }
                }
            }
        }.start();

        // bannerAd must be assigned before loadAds attaches its listener and before
        // setLoadingVisible(true) issues the first banner request.
        bannerAd = findViewById(R.id.adView);
        loadAds();
        setLoadingVisible(true);
        loadGame();

    }

    private void onBalanceClicked(View v) {
        refreshBalance();
    }

    private void onRefreshClicked(View v) {
        webView.reload();
    }

    /**
     * Attaches the banner listener, then creates and requests the interstitial. It ends with
     * showAd, which almost always finds the interstitial unloaded and so sets the flag that shows
     * it from onAdLoaded.
     */
    public void loadAds() {
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;

                // Each banner load, including reloads when the overlay is shown again, starts a
                // fresh 5-second countdown. Integer division truncates the label, e.g. 4999 ms
                // remaining shows "Skip in 4".
                new CountDownTimer(5000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        skipButton.setText("Skip in " + millisUntilFinished / 1000 + "");
                    }

                    public void onFinish() {
                        skipButton.setText("Skip");
                        skipEnabled = true;
                        if (pageLoaded) {
                            setLoadingVisible(false);
                        }

                    }
                }.start();

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                skipEnabled = true;
                setLoadingVisible(false);
                Log.d("", "error: " + errorCode);
                skipButton.setText("Skip");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_gameview_interstitial));
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {

                Log.e("Game", "" + i);

            }

            @Override
            public void onAdLoaded() {
                // The flag is cleared before showing so that later reloads after onAdClosed do not
                // pop the ad up again on their own.
                if (showInterstitialWhenLoaded) {
                    showInterstitialWhenLoaded = false;
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
                // Requests a fresh interstitial after each close so a later bridge call can find
                // one loaded.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        showAd("interstitial");

    }

    /**
     * Only "interstitial" is handled; any other type is ignored. If the ad is not ready, the flag
     * defers the show to the listener's onAdLoaded.
     */
    public void showAd(String type) {
        switch (type) {
            case "interstitial":
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    showInterstitialWhenLoaded = true;
                }
                break;
            default:
                break;
        }
    }

    public class JsBridge {
        private Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void setColor(String color, String title) {
            Log.d("GAME_WEB_VIEW", color);
            runOnUiThread(() -> applyActionBarColor(color));
        }

        private void applyActionBarColor(String color) {
            try {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
                // Status bar coloring needs API 21+, and the translucent flag must be cleared and
                // system bar backgrounds enabled for setStatusBarColor to show.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor(color));
                }
                Log.d("GAME_WEB_VIEW", "change color");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("GAME_WEB_VIEW", "errr", e);
            }
        }

        private void grantReward(String game, int amount) {
            addReward(game, amount);
        }

        @JavascriptInterface
        public void reward(String game, int amount) {
            runOnUiThread(() -> grantReward(game, amount));
        }

        @JavascriptInterface
        public void showInterstitial() {
            Log.d("GameWebView", "Click!");
            // Unlike showAd, nothing is queued here: if no interstitial is loaded, the request is
            // dropped.
            runOnUiThread(() -> showInterstitialIfLoaded());
        }

        private void showInterstitialIfLoaded() {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

    }

    /**
     * A missing "game" extra makes game null and getUrl throws. An empty URL loads nothing and
     * leaves the overlay up until skip, and the title is set only when a URL is present.
     */
    private void loadGame() {
        game = getIntent().getParcelableExtra("game");
        if (!TextUtils.isEmpty(game.getUrl())) {
            loadGameUrl(game.getUrl());
            if (actionBar != null) actionBar.setTitle(game.getTitle());
        }
    }

    private void loadGameUrl(String url) {
        // appendQueryParameter encodes the key and keeps any existing query, so "game?level=2"
        // becomes "game?level=2&loginKey=<key>".
        Uri uri = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("loginKey", loginKey)
                .build();
        Log.d("", url);
        webView.loadUrl(uri.toString());
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.setWebViewClient(new GameWebViewClient());
        WebSettings settings = webView.getSettings();


        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);

        // Every load goes to the network, so reloads always fetch fresh game files.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private class GameWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The view is hidden while loading and the error screen cleared. pageLoaded is reset
            // so the timers wait again, but the overlay itself is not re-shown.
            view.setVisibility(View.INVISIBLE);

            loadingText.setText("Game is Loading...");
            errorScreen.setVisibility(View.GONE);
            pageLoaded = false;

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            loadingText.setText("Game is ready!");
            Log.d("GAMEWEBVIEW", url);

            // The overlay is not hidden here; if skipping was already enabled before the page
            // finished, it stays until the skip button is pressed.
            pageLoaded = true;
            errorScreen.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);

            super.onPageFinished(view, url);


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only links whose host equals the rewards host stay in the WebView. Every other link,
            // including one with no host, goes to an external ACTION_VIEW activity, and
            // startActivity throws if no app handles it.
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if ("rewards.example".equals(host)) {
                // This is my website, so do not override; let my WebView load the page
                return false;
            }
            // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This API 23+ overload also fires for failed subresources, so any failed request
            // shows the error screen.
            super.onReceivedError(view, request, error);
            Uri uri = request.getUrl();
            showError(view, error.getErrorCode(), error.getDescription().toString(), uri);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Pre-API-23 overload; both paths end in showError.
            super.onReceivedError(view, errorCode, description, failingUrl);
            showError(view, errorCode, description, Uri.parse(failingUrl));
        }

        private void showError(WebView view, int errorCode, String description, Uri uri) {

            String host = uri.getHost();
            String scheme = uri.getScheme();

            errorScreen.setVisibility(View.VISIBLE);
            // Shows the code and description as "Error <code>: <description>". The screen stays
            // visible until the next onPageStarted or onPageFinished hides it.
            errorText.setText("Error " + errorCode + ": " + description);

        }

    }

    /**
     * Plays confetti centred on the container, then posts the reward as form fields. The amount is
     * sent as text, so 5 becomes "5". Volley reads these fields through getParams.
     */
    public void addReward(String game, int amount) {

        // reward effect centred on the container
        int[] colors = {};
        CommonConfetti.explosion(adContainer, adContainer.getWidth() / 2, adContainer.getHeight() / 2, colors);

        String addRewardUrl = "https://rewards.example/ajax/addReward.php?__nonce=YOUR_API_NONCE&loginKey=" + loginKey;
        final HashMap params = new HashMap();
        params.put("amount", amount + "");
        params.put("hash", "");
        params.put("game", game);
        params.put("device", "android");
        params.put("app_version", getString(R.string.version));
        StringRequest request = new StringRequest(Request.Method.POST, addRewardUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String data) {
                Log.d("VIDEO_AD_RESULT", data);
                // Status 200 toasts "msg" and any other status toasts "err", and both then refresh
                // the balance. If the body is not JSON or the key is missing, the exception is
                // swallowed and the refresh is skipped. Network errors are ignored entirely.
                try {
                    JSONObject jsonData = new JSONObject(data);
                    if (jsonData.getInt("status") == 200) {
                        Toast.makeText(getApplicationContext(), jsonData.getString("msg"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), jsonData.getString("err"), Toast.LENGTH_LONG).show();
                    }
                    refreshBalance();

                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request, 0);
    }

    /**
     * Passing null text clears the loading label, so hiding the overlay also wipes "Game is
     * ready!".
     */
    private void setLoadingVisible(boolean visible) {
        setLoadingState(null, visible);
    }

    /**
     * Hiding fades alpha from 1 to 0 over 500 ms and sets GONE on the frame where the value is
     * exactly 0.0, which ValueAnimator delivers as its end value. Showing makes the overlay
     * visible before fading in, and requests a new banner, which restarts the skip countdown when
     * it loads.
     */
    private void setLoadingState(String text, boolean visible) {
        loadingText.setText(text);
        if (!visible) {
            ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
            animator.setDuration(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    loadingScreen.setAlpha((float) animation.getAnimatedValue());
                    if ((float) animation.getAnimatedValue() == 0.0f) {
                        loadingScreen.setVisibility(View.GONE);
                    }
                }
            });
            animator.start();
        } else {

            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1f);
            animator.setDuration(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    loadingScreen.setAlpha((float) animation.getAnimatedValue());
                    if ((float) animation.getAnimatedValue() == 0.0f) {

                    }
                }
            });
            loadingScreen.setVisibility(View.VISIBLE);
            animator.start();
            AdRequest adRequest = new AdRequest.Builder().build();

            bannerAd.loadAd(adRequest);

        }

    }

    @Override
    public void onBackPressed() {
        // Back walks the game's page history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    public void refreshBalance() {
        // "..." stays in place until a status-200 response replaces it with data.balance. Any
        // other status, a parse failure or a network error leaves "...". Network errors are sent
        // to Crashlytics.
        balanceView.setText("...");
        String balanceUrl = "https://rewards.example/ajax/user.php?__nonce=YOUR_API_NONCE&loginKey=" + loginKey;

        final HashMap params = new HashMap();
        params.put("field", "balance");
        StringRequest request = new StringRequest(Request.Method.POST, balanceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String data) {
                try {

                    final JSONObject jsonData = new JSONObject(data);
                    if (jsonData.getInt("status") == 200) {
                        final JSONObject balance = jsonData.getJSONObject("data");
                        balanceView.setText(balance.getString("balance"));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

        };
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

}

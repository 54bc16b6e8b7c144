package com.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.util.Logger;
import com.b.util.callback.WebCallback;
import com.b.util.webview.AdWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the HTML overlay and the video ad share: their state, the events their web views report
 * (each with a default that does nothing), the caller's callback, and tracking.
 */
public abstract class BaseOverlay {

    /**
     * A cached pool makes threads as needed and reuses idle ones, so a burst of tracking calls
     * runs in parallel.
     */
    private static final ExecutorService TRACKING = Executors.newCachedThreadPool();

    /** The slot of the video ad being shown. */
    protected static String slotId;

    protected AdHost host;
    protected Handler handler;
    protected InterstitialConfig config;
    protected String adId;
    /** A page to load instead of the config's HTML; none by default. */
    protected String directUrl;
    protected WebCallback callback;
    protected WebCallback adListener;

    protected boolean opened;
    protected boolean loaded;
    protected boolean pendingLoad;
    /**
     * Every flag starts false; the subclasses set them as the ad goes through its life.
     */
    protected boolean backPressed;
    protected boolean loading;
    protected boolean finished;
    protected boolean ready;
    protected boolean shown;
    protected boolean tracked;
    protected boolean thresholdReached;
    protected boolean finishRequested;

    /**
     * Both initialize and load do nothing unless a subclass overrides them.
     */
    public void initialize(Context context, String slotId, InterstitialConfig config) { }

    public void load(Context context, String adId, InterstitialConfig config) { }

    public void setCallback(WebCallback callback) {
        this.callback = callback;
    }

    public void setAdListener(WebCallback adListener) {
        this.adListener = adListener;
    }

    public void pause() { }

    public void resume() { }

    /** Closes the ad; a video ad closes through its end card. */
    public void dismiss() {
        // showEndCard is empty here, so a subclass has to override one of the two for a close to
        // have any effect.
        showEndCard();
    }

    public void showEndCard() { }

    public void onPageStarted(WebView view) { }

    public void onPageStarted(WebView view, String url) { }

    public void onPageFinished(WebView view, String url) { }

    public void onPageLoaded(WebView view, boolean success) { }

    public void onPageError(WebView view, String description) { }

    public void onPageFailed(WebView view) { }

    public void onPageVisibilityChanged(WebView view, boolean visible) { }

    public void onVisibilityChange(WebView view, boolean visible) { }

    public void onLoaded(WebView view) { }

    public void onClose(WebView view, boolean closeClicked) { }

    public void onClosed(WebView view) { }

    public void handleCommand(WebView view, String command) { }

    public void show(WebView view) { }

    public void hide(WebView view) { }

    public void showWebView(WebView view) { }

    public void hideWebView(WebView view) { }

    public boolean clearCache() {
        return false;
    }

    public boolean shouldCache() {
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isCached() {
        return false;
    }

    public boolean isSkippable() {
        return false;
    }

    public boolean isFinished() {
        return finished;
    }

    /** The page has loaded: the ad is shown. */
    protected void onContentReady() {
        // The view passed is null, so an override of show must accept a null view.
        show(null);
    }

    /** Sends a GET to the tracking URL, off the main thread. */
    public static void fireTrackingUrl(final String url) {
        // A null or malformed URL throws inside the task and is only logged.
        TRACKING.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // getResponseCode sends the request and waits for the reply. The status and body
                // are not checked, so any reply counts.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                Logger.logException("", e);
            }
        });
    }

    protected void notifyShown(WebCallback callback, String id) {
        // Each notify method does nothing when the callback is null.
        if (callback != null) {
            callback.showPage(id);
        }
    }

    protected void notifyPageFinished(WebCallback callback, String id, String url) {
        if (callback != null) {
            callback.loadUrl(url);
        }
    }

    /** A loaded ad is ready to play. */
    protected void notifyLoaded(WebCallback callback, String id) {
        if (callback != null) {
            callback.setAutoPlay(id, true);
        }
    }

    /** A closed ad plays no more. */
    protected void notifyClosed(WebCallback callback, String id) {
        if (callback != null) {
            callback.setAutoPlay(id, false);
        }
    }

    protected void notifyError(WebCallback callback, String id, String description) {
        if (callback != null) {
            // The error text is passed on as a message under the ad's id.
            callback.postMessage(description, id, false);
        }
    }

    /** Fades the ad in over the given milliseconds; 0 shows it at once. */
    protected void applyAppearance(int appearance, WebView view, ViewGroup container) {
        // Alpha is set to 0 first so the fade starts from invisible even if the container was
        // showing. A negative duration makes setDuration throw.
        container.setAlpha(0f);
        container.animate().alpha(1f).setDuration(appearance).start();
    }

    /**
     * Puts a close button over the ad's page in a corner: 0 top right, 1 top left, 2 bottom right,
     * 3 bottom left. It dismisses the ad.
     */
    protected void placeCloseButton(int position, AdWebView view, RelativeLayout container) {
        TextView close = new TextView(container.getContext());
        close.setText("\u2715");
        // The size is in sp, the TextView default unit.
        close.setTextSize(20);
        close.setGravity(Gravity.CENTER);
        // The click calls dismiss, so a subclass's override of it applies.
        close.setOnClickListener(button -> dismiss());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Positions 0 and 1 go top and the rest bottom; even goes right and odd left. Values above
        // 3 still map, so 4 gives bottom right.
        params.addRule(position < 2 ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(position % 2 == 0 ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
        container.addView(close, params);
    }
}

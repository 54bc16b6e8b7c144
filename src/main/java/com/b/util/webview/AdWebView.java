package com.b.util.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ads.interstitial.BaseOverlay;
import com.b.util.callback.MediaHost;

/**
 * The web view of an ad's HTML. It reports its page's events to the ad, and serves as the media
 * host of the JsBridge that it registers, through which the page controls the ad.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class AdWebView extends WebView implements MediaHost {

    private final BaseOverlay overlay;
    private boolean openNative;
    // On by default, so visibility changes reach the ad until this is turned off.
    private boolean visibilityControl = true;
    private boolean pageReady;
    private String loadingUrl;

    public AdWebView(Context context, BaseOverlay overlay) {
        super(context);
        this.overlay = overlay;
        getSettings().setJavaScriptEnabled(true);
        // Pages call the bridge under the name "AdBridge".
        addJavascriptInterface(new JsBridge(context, this, this), "AdBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Cleared at every start, so isReady stays false until this page finishes.
                pageReady = false;
                overlay.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageReady = true;
                overlay.onPageFinished(view, url);
                // The ad gets the one-argument start only after the page has finished.
                overlay.onPageStarted(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // getDescription returns a CharSequence, which String.valueOf turns into text.
                overlay.onPageError(view, String.valueOf(error.getDescription()));
            }

            /** With open-native on, links leave the ad for the app that handles them. */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view load the link itself.
                if (!openNative) {
                    return false;
                }
                // NEW_TASK is needed because the view's context may not be an activity.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        });
    }

    public static void showNetworkError(Context context) {
        Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
    }

    public void setOpenNative(boolean openNative) {
        this.openNative = openNative;
    }

    /** Whether the page's visibility changes are reported to the ad. */
    public void setVisibilityControl(boolean visibilityControl) {
        this.visibilityControl = visibilityControl;
    }

    /** The address being loaded, kept while a load is under way; null for none. */
    public void setLoadingURL(String url) {
        loadingUrl = url;
    }

    /** The page reports that its resources have loaded: the ad is loaded. */
    public void setResourceLoaded(boolean loaded) {
        // Only a true report is passed on; false is ignored.
        if (loaded) {
            overlay.onLoaded(this);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Sent only while reporting is on; any state other than VISIBLE counts as hidden.
        if (visibilityControl) {
            overlay.onVisibilityChange(this, visibility == VISIBLE);
        }
    }

    @Override
    public void setupFor(Context context, String url) {
        loadMedia(this, url);
    }

    @Override
    public void attachView(WebView view) {
        overlay.showWebView(view);
    }

    @Override
    public void detachView(WebView view) {
        overlay.hideWebView(view);
    }

    @Override
    public void loadMedia(WebView view, String url) {
        // The address is recorded before the load starts, so it is known while the load runs.
        setLoadingURL(url);
        view.loadUrl(url);
    }

    @Override
    public void initialize(Context context) {
        // Resets readiness; the next finished page sets it again.
        pageReady = false;
    }

    @Override
    public void setControlsVisible(WebView view, boolean visible) {
        if (visible) {
            overlay.show(view);
        } else {
            overlay.hide(view);
        }
    }

    /** The page is done with its media (the bridge's reward): the ad is dismissed. */
    @Override
    public void release() {
        overlay.dismiss();
    }

    @Override
    public boolean isReady() {
        // True from a page finish until the next page start or initialize.
        return pageReady;
    }

    @Override
    public boolean isFinished() {
        // The finished state belongs to the overlay, not to this view.
        return overlay.isFinished();
    }

    @Override
    public void hideControls(WebView view) {
        setControlsVisible(view, false);
    }

    @Override
    public void showControls(WebView view) {
        setControlsVisible(view, true);
    }

    /** The page's close (the bridge's close ends playback with autoplay on) counts as the close button. */
    @Override
    public void setAutoplay(WebView view, boolean autoplay) {
        if (autoplay) {
            overlay.onClose(view, true);
        }
    }

    /** A media command from the page, such as play, pause or skip. */
    @Override
    public void playMedia(WebView view, String command) {
        overlay.handleCommand(view, command);
    }
}

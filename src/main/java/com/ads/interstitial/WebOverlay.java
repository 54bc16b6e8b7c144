/*
 * Shows an HTML ad as a WebView laid over a host activity, with an optional dark backdrop behind
 * it. load stores the config and ad id, then launches the host through AdHost.launch. attach,
 * given that activity, copies sizes, margins, tracking lists and backdrop settings from the config
 * into fields and loads the content, which builds the view tree and adds it to the activity.
 * WebView callbacks drive the rest: page finish and load fire tracking URLs and notify the
 * callback, and close tears the views down on the UI thread before notifying the listener, host
 * and callback.
 */
package com.ads.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.b.util.callback.VisibilityListener;
import com.b.util.callback.WebCallback;
import com.app.util.Logger;
import com.app.util.ScreenUtil;
import com.b.util.webview.AdWebView;
import com.b.util.StringDecoder;

import java.io.File;
import java.util.ArrayList;

public class WebOverlay extends BaseOverlay {

    /**
     * The parent must be an AdHost or the cast throws. A null parent keeps the earlier host, and
     * config must already be set by load. Screen size here comes from the application display
     * metrics, while updateLayout measures again through ScreenUtil. The method always returns
     * true.
     */
    public boolean attach(Activity parent) {
        Logger.logDebug("", StringDecoder.decode(""));
        if (parent != null) {
            host = (AdHost)parent;
        }
        handler = new Handler();
        webView = new AdWebView(host, this);
        webView.setOpenNative(config.isClickOpenNative());
        Logger.logDebug("", StringDecoder.decode(""));
        DisplayMetrics displayMetrics = host.getApplicationContext().getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
                contentHeight = config.getHeight();
        contentWidth = config.getWidth();
        orientation = config.getOrientation();
        leftMargin = config.getPositionX();
        topMargin = config.getPositionY();
        closeTrackingUrls = config.getCloseTrackingUrls();
        clickTrackingUrls = config.getClickTrackingUrls();
        // The full-screen flag decides whether buildLayout creates the backdrop. The mask alpha is
        // a fraction that buildLayout scales to 0..255.
        dimEnabled = config.isFullScreen();
        dimAlpha = config.getMaskAlpha();
        html = config.getHtml();
        loadContent(html);
        return true;
    }

    
    public WebOverlay(Context context, VisibilityListener listener){
        this.listener = listener;
    }

    /**
     * A null html returns before the listener hears that the overlay is visible and before any
     * layout is built. A non-empty directUrl is loaded in place of the html, but html must still
     * be non-null to reach that branch.
     */
    private void loadContent(String html) {

        // The base URL joins the cache directory and the ad id, so relative references inside the
        // loaded HTML resolve under that base.
        String base = StringDecoder.decode("") + AdFiles.getCacheDir() + StringDecoder.decode("") + this.adId + StringDecoder.decode("");
        if (html == null) {
            Logger.logDebug("", StringDecoder.decode(""));
            return;
        }
        
        listener.onVisibilityChanged(true);

        

        Logger.logDebug("", StringDecoder.decode("") + html);
        webView.setLoadingURL(null);
        if ((directUrl != null) && !("".equals(directUrl))) {
            webView.loadUrl(directUrl);
        }else{
            webView.loadDataWithBaseURL(base, html, StringDecoder.decode(""), StringDecoder.decode(""), null);
        }
        // The layout is built after loading has started, so the page loads while the views are
        // attached.
        buildLayout();
    }

    @Override
    public void dismiss() {
        // The opened flag makes dismiss act only once. Passing false for closeClicked means close
        // tracking URLs are not fired on this path.
        if (!opened) {
            opened = true;
            onClose(this.webView, false);
        }
    }

    @Override
    public void setCallback(WebCallback callback) {
        this.callback = callback;
    }

    /**
     * An existing container is reused. If building the backdrop throws, the error is logged and
     * the web view is still added without a backdrop.
     */
    private void buildLayout() {
        Logger.logDebug("", StringDecoder.decode(""));
        if (container == null) {
            Logger.logDebug("", StringDecoder.decode(""));
            container = new RelativeLayout(host);
        }
        Logger.logDebug("", StringDecoder.decode("") + screenWidth + StringDecoder.decode("") + screenHeight);
        try {
            if (dimEnabled) {
                Logger.logDebug("", StringDecoder.decode(""));
                this.dimView = new View(host);
                this.dimView.setMinimumHeight(-1);
                this.dimView.setMinimumWidth(-1);
                this.dimView.setBackgroundColor(Color.BLACK);
                Drawable background = this.dimView.getBackground();
                // A dimAlpha of 0.5 gives (int)127.5 = 127, a half-opaque black.
                int alpha = (int)(255.0F * dimAlpha);
                background.setAlpha(alpha);
                // The backdrop starts hidden, and show makes it visible.
                this.dimView.setVisibility(View.INVISIBLE);
                // Setting any click listener makes the view clickable, so taps on the backdrop are
                // consumed instead of reaching views beneath it.
                this.dimView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(screenWidth, screenHeight);
                params.setMargins(0, 0, 0, 0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);
                container.addView(dimView, layoutParams);
                Logger.logDebug("", StringDecoder.decode(""));
            }
        } catch(Exception e){
            Logger.logError("", e.getMessage());
        }
        if (webView != null) {
            Logger.logDebug("", StringDecoder.decode(""));
            // A view can have only one parent, and addView throws IllegalStateException otherwise.
            // The web view is therefore detached from any earlier parent first.
            parentView = (ViewGroup)webView.getParent();
            if (parentView == null) {
                Logger.logDebug("", StringDecoder.decode(""));
            } else {
                parentView.removeView(webView);
            }
            // The configured size and position are used here, but updateLayout below replaces
            // these margins with centred ones.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(contentWidth, contentHeight);
            params.setMargins(leftMargin, topMargin, 0, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);
            container.addView(webView, layoutParams);
            Logger.logDebug("", StringDecoder.decode(""));

                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.requestFocus();
                                
        }

        updateLayout(host.getResources().getConfiguration().orientation);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        try{
            // If adding fails, for example because the container still has a parent from earlier,
            // it is detached and added once more. A second failure propagates out of buildLayout.
            host.addContentView(container, relativeLayoutParams);
        } catch(Exception e){
                 Logger.logDebug("", StringDecoder.decode(""));
                 try{
                        ((ViewGroup) container.getParent()).removeView(container);
                    } catch(Exception innerException){
                        Logger.logException("", innerException);
                        Logger.logError("", StringDecoder.decode("") + innerException.getMessage());
                    }
                 host.addContentView(container, relativeLayoutParams);
        }

        Logger.logDebug("", StringDecoder.decode(""));

    }


    /**
     * Centres the web view on the measured screen and, when it exists, stretches the backdrop over
     * the whole screen. Integer division truncates, and content larger than the screen gives
     * negative margins.
     */
    public void updateLayout(int newOrientation) {
        Logger.logDebug("", StringDecoder.decode(""));
        int[] sizePair = ScreenUtil.getScreenSize(host);
        int actualWidth = sizePair[0];
        int actualHeight = sizePair[1];
        if (webView != null) {

            // Swap width and height when the content does not fit the current screen orientation
            if ((orientation == 0 && newOrientation == Configuration.ORIENTATION_PORTRAIT && contentWidth > contentHeight) || (newOrientation == Configuration.ORIENTATION_LANDSCAPE && contentWidth < contentHeight)) {
                     // Example: 320x480 content on a 1920x1080 landscape screen is swapped to 480
                     // wide and 320 tall. That gives margins (1920-480)/2 = 720 and (1080-320)/2 =
                     // 380. The first clause applies only when the orientation field is 0; the
                     // landscape clause ignores that field.
                     ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(contentHeight, contentWidth);
                     params.setMargins((actualWidth - contentHeight) / 2, (actualHeight - contentWidth) / 2, 0, 0);
                     RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(params);
                     this.container.updateViewLayout(webView, relativeLayoutParams);
            } else {
                     ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(contentWidth, contentHeight);
                     params.setMargins((actualWidth - contentWidth) / 2, (actualHeight - contentHeight) / 2, 0, 0);
                     RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(params);
                     this.container.updateViewLayout(webView, relativeLayoutParams);
            }
        }

        // The backdrop is resized to the actual screen size, which can differ from the display
        // metrics used when it was created.
        if (dimEnabled) {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(actualWidth, actualHeight);
            params.setMargins(0, 0, 0, 0);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(params);
            this.container.updateViewLayout(this.dimView, relativeLayoutParams);
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.logDebug("", StringDecoder.decode("") + url);
        if (view == webView) {
            this.notifyPageFinished(callback, this.adId, url);
            this.onContentReady();
        }
        Logger.logDebug("", StringDecoder.decode("") + this.clickTrackingUrls);
        if (this.clickTrackingUrls != null && this.clickTrackingUrls.size() > 0) {
            for (int i = 0; i < this.clickTrackingUrls.size(); i++) {
                try {
                    Logger.logDebug("", StringDecoder.decode("") + this.clickTrackingUrls.get(i));
                    this.fireTrackingUrl(this.clickTrackingUrls.get(i));
                } catch(Exception e){}
            }
        }
    }


    @Override
    public void onClose(WebView view, boolean closeClicked) {
        Logger.logDebug("", StringDecoder.decode(""));
        if (closeClicked) {
            ArrayList<String> codes = this.config.getCloseTrackingUrls();
            Logger.logDebug("", StringDecoder.decode("") + codes);
            if (codes != null && codes.size() > 0) {
                for (int i = 0; i < codes.size(); i++) {
                    try {
                        Logger.logDebug("", StringDecoder.decode("") + codes.get(i));
                        this.fireTrackingUrl(codes.get(i));
                    } catch(Exception e){}
                }
            }
        }
        this.onClosed(webView);
    }


    @Override
    public void onClosed(WebView view) {
        Logger.logInfo("", StringDecoder.decode(""));
        closed = true;
        this.release();
                clearCache();
        listener.onVisibilityChanged(false);
        if (started && host != null)
            host.onOverlayClosed();
        if (loaded)
            this.notifyClosed(callback, this.adId);
                  }

    /**
     * The parameter is used only to hide the view. The web view field is removed, destroyed and
     * set to null, and then the backdrop is removed. Detaching the container fails with a logged
     * exception when it has no parent, because getParent returns null.
     */
    private void destroyWebView(View webView) {
        webView.setVisibility(View.GONE);
        this.container.removeView(this.webView);
        this.webView.destroy();
        this.webView = null;
        this.removeDimView();
        try {
            ((ViewGroup)this.container.getParent()).removeView(this.container);
        } catch(Exception e) {
            Logger.logError("", StringDecoder.decode("") + e.getMessage());
        }
    }

    @Override
    public void hide(WebView view) {
        try {
            this.webView.setVisibility(View.GONE);
            this.container.setVisibility(View.GONE);
        } catch(Exception e){}
    }


    @Override
    public void onVisibilityChange(WebView view, boolean visible) {}


    @Override
    public void onLoaded(WebView view) {
        loaded = true;
        finished = true;
        this.listener.trackEvent("", tracked, false);
        if (this.config.getImpressionUrls() != null && this.config.getImpressionUrls().size() > 0) {
            for (String trackingUrl : this.config.getImpressionUrls()) {
                this.fireTrackingUrl(trackingUrl);
            }
        }

        this.notifyLoaded(callback, this.adId);
        clearCache();
        
    }


    @Override
    public boolean clearCache() {
        try {
            Logger.logVerbose("", StringDecoder.decode("") + this.adId);
            File file = AdFiles.getAdFile(this.adId, this.config, "");
            Logger.logVerbose("", StringDecoder.decode("") + file.getAbsolutePath());
            return AdFiles.delete(file);
        } catch(Exception e){
            Logger.logException("", e);
        }
        return false;
    }


    /**
     * Loading stops at once, with errors ignored if the view is already gone. The flags are reset
     * before destruction is handed to runOnUiThread. That call runs at once on the UI thread and
     * posts otherwise. The null check inside covers a view already destroyed when the task runs.
     */
    private void release() {
        try{
            webView.setLoadingURL(null);
            webView.stopLoading();
        } catch(Exception e){}
        Logger.logInfo("", StringDecoder.decode(""));
        closed = true;
        finished = false;
        pending = false;

                try{
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                destroyWebView(webView);
                            }
                        }
                    });
               } catch(Exception e){
                    Logger.logError("", StringDecoder.decode("") + e.getMessage());
                }
                
           }

    @Override
    public void show(WebView view) {
        try {
            if (dimEnabled && this.dimView != null)
                this.dimView.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.VISIBLE);
            this.webView.requestFocus();
            this.container.setVisibility(View.VISIBLE);
            this.applyAppearance(this.config.getAppearance(), this.webView, this.container);
        } catch(Exception e){}
    }

    /**
     * The backdrop field is set to null only if removal does not throw.
     */
    private void removeDimView() {
        Logger.logDebug("", StringDecoder.decode(""));
        try {
            this.container.removeView(this.dimView);
            this.dimView = null;
        } catch(Exception e) {
            Logger.logError("", StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * These static fields are shared by every WebOverlay instance, so each attach overwrites the
     * values used by all of them.
     */
    private static AdWebView webView = null;

    private static int leftMargin;

    private static int topMargin;

    private static int contentWidth;

    private static int contentHeight;

    private static int orientation;

    private static int screenWidth;

    private static int screenHeight;

    private static boolean closed;

    private static boolean pending;

    private static boolean finished;

    private static ArrayList<String> closeTrackingUrls;

    /**
     * These defaults hold only until attach copies the config values over them.
     */
    private static boolean dimEnabled = true;

    private static float dimAlpha = 0.5F;

    private static String html = "";

    private static ViewGroup parentView;

    private static ArrayList<String> clickTrackingUrls;

    private RelativeLayout container;

    private View dimView = null;

    /**
     * This is true only after AdHost.launch returns without ActivityNotFoundException, and it
     * gates host.onOverlayClosed.
     */
    private boolean started;

    private VisibilityListener listener;

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void load(Context context, String newId, InterstitialConfig config) {
        this.pendingLoad = false;
        this.loaded = false;
        this.backPressed = false;
        if (this.opened) {
            Logger.logDebug("", StringDecoder.decode(""));
        }
        this.config = config;
        this.started = false;
        this.adId = newId;
        try {
            AdHost.launch(context, this, config);
            this.started = true;
        } catch(ActivityNotFoundException e) {
            Logger.logErrorTag(StringDecoder.decode(""));
            return;
        }
    }
    
    @Override
    public boolean shouldCache() {
        if (directUrl != null) {
            return false;
        }
        return config.isCacheEnabled();
    }

    
    @Override
    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public void onPageStarted(WebView view, String url) {}

}

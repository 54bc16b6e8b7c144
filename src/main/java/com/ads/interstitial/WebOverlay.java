package com.ads.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
        pageUrls = config.getCloseTrackingUrls();
        scripts = config.getClickTrackingUrls();
        dimEnabled = config.isFullScreen();
        dimAlpha = config.getMaskAlpha();
        url = config.getHtml();
        loadContent(url);
        return true;
    }

    
    public WebOverlay(Context context, VisibilityListener listener){
        this.listener = listener;
    }

    private void loadContent(String html) {

        String base = new StringBuilder(0).append(StringDecoder.decode("")).append(AdFiles.getCacheDir()).append(StringDecoder.decode("")).append(this.adId).append(StringDecoder.decode("")).toString();
        if (html == null) {
            Logger.logDebug("", StringDecoder.decode(""));
            return;
        }
        
        listener.onVisibilityChanged(true);

        

        Logger.logDebug("", new StringBuilder(0).append(StringDecoder.decode("")).append(html).toString());
        webView.setLoadingURL(null);
        if ((directUrl != null) && !("".equals(directUrl))) {
            webView.loadUrl(directUrl);
        }else{
            webView.loadDataWithBaseURL(base, html, StringDecoder.decode(""), StringDecoder.decode(""), null);
        }
        buildLayout();
    }

    @Override
    public void dismiss() {
        if (!opened) {
            opened = true;
            onClose(this.webView, false);
        }
    }

    @Override
    public void setCallback(WebCallback callback) {
        this.callback = callback;
    }

    private void buildLayout() {
        Logger.logDebug("", StringDecoder.decode(""));
        if (container == null) {
            Logger.logDebug("", StringDecoder.decode(""));
            container = new RelativeLayout((Context)host);
        }
        Logger.logDebug("", new StringBuilder(0).append(StringDecoder.decode("")).append(screenWidth).append(StringDecoder.decode("")).append(screenHeight).toString());
        try {
            if (dimEnabled) {
                Logger.logDebug("", StringDecoder.decode(""));
                this.dimView = new View((Context)host);
                this.dimView.setMinimumHeight(-1);
                this.dimView.setMinimumWidth(-1);
                this.dimView.setBackgroundColor(-16777216);
                Drawable background = this.dimView.getBackground();
                int alpha = (int)(255.0F * dimAlpha);
                background.setAlpha(alpha);
                this.dimView.setVisibility(4);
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
            parentView = (ViewGroup)webView.getParent();
            if (parentView == null) {
                Logger.logDebug("", StringDecoder.decode(""));
            } else {
                parentView.removeView((View)webView);
            }
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(contentWidth, contentHeight);
            params.setMargins(leftMargin, topMargin, 0, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);
            container.addView((View)webView, layoutParams);
            Logger.logDebug("", StringDecoder.decode(""));

                webView.setBackgroundColor(0);
                webView.requestFocus();
                                
        }

        updateLayout(host.getResources().getConfiguration().orientation);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(-1, -1);
        relativeLayoutParams.addRule(13);
        try{
            host.addContentView(container, relativeLayoutParams);
        } catch(Exception e){
                 Logger.logDebug("", StringDecoder.decode(""));
                 try{
                        ((ViewGroup) container.getParent()).removeView(container);
                    } catch(Exception innerException){
                        Logger.logException("", innerException);
                        Logger.logError("", new StringBuilder(0).append(StringDecoder.decode("")).append(innerException.getMessage()).toString());
                    }
                 host.addContentView(container, relativeLayoutParams);
        }

        Logger.logDebug("", StringDecoder.decode(""));

    }


    public void updateLayout(int newOrientation) {
        Logger.logDebug("", StringDecoder.decode(""));
        int[] sizePair = ScreenUtil.getScreenSize(host);
        int actualWidth = sizePair[0];
        int actualHeight = sizePair[1];
        if (webView != null) {

            // Swap width and height when the content does not fit the current screen orientation
            if ((orientation == 0 && newOrientation == 1 && contentWidth > contentHeight) || (newOrientation == 2 && contentWidth < contentHeight)) {
                     ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(contentHeight, contentWidth);
                     params.setMargins((actualWidth - contentHeight) / 2, (actualHeight - contentWidth) / 2, 0, 0);
                     RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(params);
                     this.container.updateViewLayout((View)webView, relativeLayoutParams);
            } else {
                     ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(contentWidth, contentHeight);
                     params.setMargins((actualWidth - contentWidth) / 2, (actualHeight - contentHeight) / 2, 0, 0);
                     RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(params);
                     this.container.updateViewLayout((View)webView, relativeLayoutParams);
            }
        }

        if (dimEnabled) {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(actualWidth, actualHeight);
            params.setMargins(0, 0, 0, 0);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(params);
            this.container.updateViewLayout((View)this.dimView, relativeLayoutParams);
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.logDebug("", new StringBuilder(0).append(StringDecoder.decode("")).append(url).toString());
        if (view == webView) {
            this.notifyPageFinished(callback, this.adId, url);
            this.onContentReady();
        }
        Logger.logDebug("", new StringBuilder(0).append(StringDecoder.decode("")).append(this.scripts).toString());
        if (this.scripts != null && this.scripts.size() > 0) {
            for (int i = 0; i < this.scripts.size(); i++) {
                try {
                    Logger.logDebug("", new StringBuilder(0).append(StringDecoder.decode("")).append(this.scripts.get(i)).toString());
                    this.fireTrackingUrl(this.scripts.get(i));
                } catch(Exception e){}
            }
        }
    }


    @Override
    public void onClose(WebView view, boolean closeClicked) {
        Logger.logDebug("", StringDecoder.decode(""));
        if (closeClicked) {
            ArrayList<String> codes = this.config.getCloseTrackingUrls();
            Logger.logDebug("", new StringBuilder(0).append(StringDecoder.decode("")).append(codes).toString());
            if (codes != null && codes.size() > 0) {
                for (int i = 0; i < codes.size(); i++) {
                    try {
                        Logger.logDebug("", new StringBuilder(0).append(StringDecoder.decode("")).append(codes.get(i)).toString());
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

    private void destroyWebView(View webView) {
        webView.setVisibility(8);
        this.container.removeView((View)this.webView);
        this.webView.destroy();
        this.webView = null;
        this.removeDimView();
        try {
            ((ViewGroup)this.container.getParent()).removeView((View)this.container);
        } catch(Exception e) {
            Logger.logError("", new StringBuilder(0).append(StringDecoder.decode("")).append(e.getMessage()).toString());
        }
    }

    @Override
    public void hide(WebView view) {
        try {
            this.webView.setVisibility(8);
            this.container.setVisibility(8);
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
            Logger.logVerbose("", new StringBuilder(0).append(StringDecoder.decode("")).append(this.adId).toString());
            File file = AdFiles.getAdFile(this.adId, this.config, "");
            Logger.logVerbose("", new StringBuilder(0).append(StringDecoder.decode("")).append(file.getAbsolutePath()).toString());
            return AdFiles.delete(file);
        } catch(Exception e){
            Logger.logException("", e);
        }
        return false;
    }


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
                                destroyWebView((View)webView);
                            }
                        }
                    });
               } catch(Exception e){
                    Logger.logError("", new StringBuilder(0).append(StringDecoder.decode("")).append(e.getMessage()).toString());
                }
                
           }

    @Override
    public void show(WebView view) {
        try {
            if (dimEnabled && this.dimView != null)
                this.dimView.setVisibility(0);
            this.webView.setVisibility(0);
            this.webView.requestFocus();
            this.container.setVisibility(0);
            this.applyAppearance(this.config.getAppearance(), this.webView, this.container);
        } catch(Exception e){}
    }

    private void removeDimView() {
        Logger.logDebug("", StringDecoder.decode(""));
        try {
            this.container.removeView((View)this.dimView);
            this.dimView = null;
        } catch(Exception e) {
            Logger.logError("", new StringBuilder(0).append(StringDecoder.decode("")).append(e.getMessage()).toString());
        }
    }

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

    private static ArrayList<String> pageUrls;

    private static boolean dimEnabled = true;

    private static float dimAlpha = 0.5F;

    private static String url = "";

    private static ViewGroup parentView;

    private static ArrayList<String> scripts;

    private RelativeLayout container;

    private View dimView = null;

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
        boolean canReuse = false;
        if (dimEnabled)
            canReuse = true;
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

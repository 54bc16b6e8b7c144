/*
 * Receives calls from page script and runs each one's work on the UI thread, by casting the stored
 * Context to Activity and calling runOnUiThread. The work goes either to the shared MediaHost
 * (release, playback, hiding controls with autoplay, readiness checks) or to the AdWebView itself
 * (loading a URL, marking a resource as loaded). It also carries its own two-key character
 * decoder, keyed like StringDecoder but with keys 13 and 65.
 */
package com.b.util.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.b.util.callback.MediaHost;
import com.ads.interstitial.InterstitialConfig;
import com.app.util.Logger;
import com.b.util.StringDecoder;

public class JsBridge {
    private boolean navigationBlocked = false;

    private MediaHost mediaController;
    private AdWebView webView;
    private Context context;



    @JavascriptInterface
    public void reward() throws Exception {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // Releases the media controller when the page reports a reward.
                mediaController.release();
            }
        });
    }

    @JavascriptInterface
    public void loadUrl(final String url, final String blockMode) throws Exception {
        // blockMode is compared against a decoded constant. A match hands the URL to another
        // activity through an Intent; anything else loads it in this view. A null blockMode throws
        // NullPointerException here, before any UI work is queued.
        final boolean isNavigationBlocked = blockMode.equals(StringDecoder.decode(""));
        Logger.logInfo("", InterstitialConfig.decode("") + url + StringDecoder.decode("") + isNavigationBlocked);

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (isNavigationBlocked) {
                    Logger.logInfo("", StringDecoder.decode("") + url + StringDecoder.decode(""));

                    if (!navigationBlocked) {
                        Logger.logInfo("", StringDecoder.decode("") + url);
                        // The Intent is built from a decoded action string and the parsed URL, and
                        // is started from the bridge's Context.
                        Intent intent = new Intent(StringDecoder.decode(""), Uri.parse(url));
                        context.startActivity(intent);
                    }
                } else {
                    // Just load inside this view
                    webView.loadUrl(url);
                }
            }
        });
    }

    @JavascriptInterface
    public void controlMedia(final String action) throws Exception {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // The page's action string is passed as the address argument to playMedia,
                // together with this bridge's view.
                mediaController.playMedia(webView, action);
            }
        });
    }

    /**
     * The WebView must be an AdWebView, or the cast below throws at once. The Context must be an
     * Activity, or each bridge method throws when it casts it.
     */
    public JsBridge(Context context, MediaHost mediaController, WebView webView) {
        this.context = context;
        this.mediaController = mediaController;
        this.webView = (AdWebView) webView;
    }

    @JavascriptInterface
    public void close() {
        try {
            // Any exception from scheduling the work is swallowed, so close never raises an error
            // back to the page.
            finishPlayback();
        } catch (Exception e) {
        	// Nothing happens
        }
    }

    @JavascriptInterface
    public void log(final String message) throws Exception {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logged at debug level, on the UI thread.
                Log.d("", message);
            }
        });
    }


    @JavascriptInterface
    private  void finishPlayback() throws Exception {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // Controls are hidden first, then autoplay is enabled, both within one UI-thread
                // task.
                mediaController.setControlsVisible(webView, false);
                mediaController.setAutoplay(webView, true);
            }
        });
    }

    @JavascriptInterface
    public void resourceLoaded(final boolean loaded) throws Exception {
        // isReady is read here on the calling thread for the log, then read again on the UI
        // thread, where it gates the call.
        Logger.logVerbose("",InterstitialConfig.decode("") + loaded + StringDecoder.decode("") + mediaController.isReady() );
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // When the controller is not ready, the loaded flag is dropped rather than stored.
                if (mediaController.isReady()) webView.setResourceLoaded(loaded);
            }
        });
    }

    /**
     * Works like StringDecoder.decode with keys 13 and 65. Index length-1 gets 13, length-2 gets
     * 65, alternating downward. For length 2, index 1 uses 13 and index 0 uses 65.
     */
    public static String decode(String encoded) {
        int length = encoded.length();
        char[] decoded = new char[length];
        int i = length - 1;
        // Two XOR keys, alternating from the last character backwards
        while (i >= 0) {
            char currentChar = encoded.charAt(i);
            decoded[i] = (char) (currentChar ^ 13);

            i--;
            if (i < 0) {
                break;
            }

            currentChar = encoded.charAt(i);
            decoded[i] = (char) (currentChar ^ 65);
            i--;
        }
        return new String(decoded);
    }
}

package com.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.eltalin.pro.Host;

import com.ads.interstitial.AdHost;
import com.ads.interstitial.AdLoader;
import com.ads.interstitial.InterstitialConfig;
import com.ads.interstitial.VideoAdView;
import com.ads.interstitial.WebOverlay;
import com.b.util.callback.VisibilityListener;
import com.b.util.callback.WebCallback;
import com.b.util.webview.AdWebView;
import com.b.util.webview.JsBridge;
import com.b.util.webview.SkippableVideoView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A caller of the ad component (README: "Run the ad example"); not a test. It parses the ad config
 * in ad-config.json, shows its HTML overlay and then its video ad, whose media and tracking URLs
 * the server stand-in serves, prints what its listener and callback are told, and closes both.
 * Where a device would act (the web engine loading a page, the display making the video's
 * surface, the media player knowing the media), it does that part too.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample implements VisibilityListener, WebCallback, AdLoader {

    /** The media's length, which the caller knows and the config does not carry. */
    static final int MEDIA_MILLIS = 4000;

    /**
     * Everything the listener and callback were told, in order. Tests search this list and read
     * its last entry.
     */
    final List<String> told = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    private void say(String line) {
        told.add(line);
        System.out.println("  told: " + line);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        say("visible " + visible);
    }

    @Override
    public void trackEvent(String action, boolean first, boolean second) {
        // The action is dropped and only the two flags are recorded, as in "event true false".
        say("event " + first + " " + second);
    }

    @Override
    public void showPage(String page) {
        say("shown " + page);
    }

    @Override
    public void postMessage(String message, String params, boolean flag) {
        say("error " + message);
    }

    @Override
    public void setAutoPlay(String event, boolean flag) {
        // A true flag is recorded as "loaded <event>" and a false one as "closed <event>". Tests
        // match these exact strings.
        say((flag ? "loaded " : "closed ") + event);
    }

    @Override
    public void loadUrl(String url) {
        say("page " + url);
    }

    @Override
    public void evaluateScript(String content) {
        say("script " + content);
    }

    static InterstitialConfig readConfig() throws Exception {
        // Read from the test classpath and decoded as UTF-8.
        byte[] json = AdExample.class.getResourceAsStream("/ad-config.json").readAllBytes();
        return InterstitialConfig.fromJson(new JSONObject(new String(json, StandardCharsets.UTF_8)));
    }

    /** Starts the host activity that the component asked for. */
    static AdHost host() {
        return Host.next(AdHost.class);
    }

    /** The ad's web views under the view, in layout order. */
    static List<AdWebView> webViews(View view) {
        List<AdWebView> found = new ArrayList<>();
        if (view instanceof AdWebView) {
            found.add((AdWebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(webViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The web engine loads each page. */
    static void loadPages(AdHost host) {
        for (AdWebView page : webViews(host.getWindow().getDecorView())) {
            // Each page is started and then finished with the base URL it was loaded with, in the
            // order a web engine reports them.
            String url = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
            shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
        }
    }

    /** The page's onload script tells the bridge that its resources have loaded. */
    static void pageScriptLoaded(AdHost host) throws Exception {
        for (AdWebView page : webViews(host.getWindow().getDecorView())) {
            ((JsBridge) shadowOf(page).getJavascriptInterface("AdBridge")).resourceLoaded(true);
        }
    }

    /** The device's media player opens the downloaded file and reports it prepared. */
    static SkippableVideoView preparePlayer(AdHost host) throws Exception {
        SkippableVideoView player = find(host.getWindow().getDecorView());
        String path = shadowOf(player).getVideoPath();
        // The same length is given to the view and to Robolectric's media player. That player
        // needs info registered for the path before it will prepare it.
        shadowOf(player).setDuration(MEDIA_MILLIS);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(path);
        media.prepare();
        // The prepared player goes to the view's own prepared listener, as the device would
        // deliver it.
        shadowOf(player).getOnPreparedListener().onPrepared(media);
        return player;
    }

    /** The device's media player plays to the given position. */
    static void playTo(SkippableVideoView player, int millis) {
        player.seekTo(millis);
        // Advances the main looper one second so that progress checks posted on it see the new
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The device's media player reaches the end of the media. */
    static void playToEnd(SkippableVideoView player) {
        playTo(player, MEDIA_MILLIS);
        // Completion is only reported after playback has reached the full length.
        shadowOf(player).getOnCompletionListener().onCompletion(player.getMediaPlayer());
    }

    private static SkippableVideoView find(View view) {
        if (view instanceof SkippableVideoView) {
            return (SkippableVideoView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SkippableVideoView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Downloads the video's media and waits until the component says it is done. */
    void download(InterstitialConfig config, String slot) {
        // The length is set before downloading because the config does not carry it.
        config.setMediaDuration(MEDIA_MILLIS);
        int before = told.size();
        VideoAdView.downloadAd(config, slot, this, true, false);
        // Waits for any new report, success or failure. If nothing is reported, this keeps
        // waiting.
        Host.waitUntil(() -> told.size() > before);
    }

    @Test
    public void run() throws Exception {
        Host.start();
        InterstitialConfig config = readConfig();
        System.out.println("Config: " + config.getWidth() + "x" + config.getHeight() + " at " + config.getPositionX()
                + "," + config.getPositionY() + ", media " + config.getMediaUrl());

        System.out.println("HTML overlay:");
        WebOverlay overlay = new WebOverlay(app, this);
        overlay.setCallback(this);
        overlay.load(app, "sale", config);
        AdHost overlayHost = host();
        loadPages(overlayHost);
        pageScriptLoaded(overlayHost);
        overlay.dismiss();
        System.out.println("  host closed: " + overlayHost.isFinishing());

        System.out.println("Video ad:");
        download(config, "video");
        VideoAdView video = new VideoAdView(app, this);
        video.setAdListener(this);
        video.initialize(app, "video", config);
        AdHost videoHost = host();
        SkippableVideoView player = preparePlayer(videoHost);
        loadPages(videoHost);
        Host.waitUntil(video::isPlaying);
        playToEnd(player);
        System.out.println("  played to the end: " + !video.isPlaying() + ", end card: " + video.isEndCardShown());
        video.showEndCard();
        // A player with no parent has been removed from the layout.
        System.out.println("  host closed: " + videoHost.isFinishing() + ", player released: " + (player.getParent() == null));
    }
}


/*
 * Robolectric tests of the interstitial ad component: config parsing, the HTML overlay, the video
 * ad, media download and tracking. AdExample is both the component's listener and its helper. It
 * records each callback as a line in told and does the work a device would do, such as loading
 * pages, preparing the player and playing the media. Tracking URLs are verified by polling the
 * StubServer's hit counts for each path. Most tests read the shared ad-config.json fixture, and
 * some null out or replace fields before use.
 */
package com.ads.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import app.eltalin.pro.Host;

import com.ads.interstitial.AdFiles;
import com.ads.interstitial.AdHost;
import com.ads.interstitial.BaseOverlay;
import com.ads.interstitial.InterstitialConfig;
import com.ads.interstitial.VideoAdView;
import com.ads.interstitial.WebOverlay;
import com.b.util.webview.AdWebView;
import com.b.util.webview.SkippableVideoView;

import eltalin.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdComponentTest {

    private StubServer server;
    /**
     * A fresh caller for each test, so told starts empty and indexes such as told.get(0) refer to
     * this test's callbacks.
     */
    private AdExample caller;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        caller = new AdExample();
    }

    /**
     * Polls until the path's hit count equals exactly count, so an extra hit would keep this
     * waiting.
     */
    private void waitForHit(String path, int count) {
        Host.waitUntil(() -> server.hits(path) == count);
    }

    @Test
    public void configIsParsedAndBadInputGivesNull() throws Exception {
        InterstitialConfig config = AdExample.readConfig();
        assertTrue(config.getHtml().contains("Summer sale"));
        assertEquals(300, config.getWidth());
        assertEquals(300, config.getHeight());
        assertEquals(40, config.getPositionY());
        assertTrue(config.isFullScreen());
        assertEquals(0.6f, config.getMaskAlpha(), 0.001f);
        assertEquals("https://ads.example/ads/track/close", config.getCloseTrackingUrls().get(0));
        assertEquals("https://ads.example/ads/track/impression", config.getImpressionUrls().get(0));
        assertEquals("https://ads.example/ads/media/clip.mp4", config.getMediaUrl());
        assertEquals("clip1", config.getMediaId());
        assertTrue(config.getEndingHtml().contains("Thanks for watching"));
        assertEquals("https://ads.example/ads/track/q3", config.getMediaProgress75Urls().get(0));

        // A config with an empty video object still parses, just with no media URL. A null JSON
        // object, or one without position fields, yields null instead.
        JSONObject noMedia = new JSONObject("{\"positionX\": 0, \"positionY\": 0, \"closeTrackingUrls\": [], \"clickTrackingUrls\": [],"
                + " \"fullScreen\": 0, \"video\": {}}");
        assertNull(InterstitialConfig.fromJson(noMedia).getMediaUrl());
        assertNull(InterstitialConfig.fromJson(null));
        assertNull(InterstitialConfig.fromJson(new JSONObject("{\"html\": \"<p>no position</p>\"}")));
    }

    @Test
    public void htmlOverlayShowsPageAndClosesThroughDismiss() throws Exception {
        InterstitialConfig config = AdExample.readConfig();
        WebOverlay overlay = new WebOverlay(caller.app, caller);
        overlay.setCallback(caller);
        overlay.load(caller.app, "sale", config);
        AdHost host = AdExample.host();
        AdWebView page = AdExample.webViews(host.getWindow().getDecorView()).get(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Summer sale"));
        ViewGroup container = (ViewGroup) page.getParent();
        View mask = container.getChildAt(0);
        // The mask stays invisible until the page has loaded. The page width of 300 comes from the
        // config.
        assertEquals(View.INVISIBLE, mask.getVisibility());
        assertEquals(300, page.getLayoutParams().width);

        // Once the pages load, the mask shows and the click tracking URL is hit once. The bridge's
        // resourceLoaded call then fires the impression and the "loaded" callback.
        AdExample.loadPages(host);
        assertEquals(View.VISIBLE, mask.getVisibility());
        waitForHit("/ads/track/click", 1);
        AdExample.pageScriptLoaded(host);
        waitForHit("/ads/track/impression", 1);
        assertTrue(caller.told.contains("loaded sale"));

        // Dismissing the overlay detaches the container, finishes the host, and reports first that
        // it is no longer visible, then that it closed.
        overlay.dismiss();
        Host.waitUntil(() -> container.getParent() == null);
        assertTrue(host.isFinishing());
        assertTrue(caller.told.contains("visible false"));
        assertTrue(caller.told.contains("closed sale"));
    }

    @Test
    public void overlayClosedBeforeItsPageLoadedJustCloses() throws Exception {
        WebOverlay overlay = new WebOverlay(caller.app, caller);
        overlay.setCallback(caller);
        overlay.load(caller.app, "early", AdExample.readConfig());
        AdHost host = AdExample.host();
        // When dismissed before any page load, visibility false is the last callback, and neither
        // a "closed" callback nor a close-tracking hit happens.
        overlay.dismiss();
        assertTrue(host.isFinishing());
        assertEquals("visible false", caller.told.get(caller.told.size() - 1));
        assertFalse(caller.told.contains("closed early"));
        assertEquals(0, server.hits("/ads/track/close"));
    }

    @Test
    public void videoAdDownloadsPlaysPausesAndEndsWithEndCard() throws Exception {
        InterstitialConfig config = AdExample.readConfig();
        // The download stores a valid file for the slot and records its path in the config, and
        // the player is later given that same path.
        caller.download(config, "video");
        assertTrue(AdFiles.isValidFile(AdFiles.getAdFile("video", config, "")));
        assertEquals(AdFiles.getAdFile("video", config, "").getAbsolutePath(), config.getMediaPath());

        VideoAdView video = new VideoAdView(caller.app, caller);
        video.setAdListener(caller);
        video.initialize(caller.app, "video", config);
        AdHost host = AdExample.host();
        SkippableVideoView player = AdExample.preparePlayer(host);
        assertEquals(config.getMediaPath(), shadowOf(player).getVideoPath());
        AdExample.loadPages(host);
        Host.waitUntil(video::isPlaying);
        waitForHit("/ads/track/start", 1);

        // With media 4000 ms long, 1500 is past the first quarter at 1000 and fires q1. Later,
        // 3100 is past three quarters at 3000 and fires q3.
        AdExample.playTo(player, 1500);
        waitForHit("/ads/track/q1", 1);
        video.pause();
        waitForHit("/ads/track/pause", 1);
        // Seeking to 0 while paused is undone by resume, which returns to the paused position of
        // 1500.
        player.seekTo(0);
        video.resume();
        assertEquals(1500, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        waitForHit("/ads/track/resume", 1);
        AdExample.playTo(player, 3100);
        waitForHit("/ads/track/q3", 1);

        // Reaching completion shows the end card, hits the end URL and loads the end-card HTML.
        // Calling showEndCard again then closes the host.
        AdExample.playToEnd(player);
        assertTrue(video.isEndCardShown());
        waitForHit("/ads/track/end", 1);
        assertTrue(AdExample.webViews(host.getWindow().getDecorView()).stream()
                .anyMatch(page -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Thanks for watching")));
        video.showEndCard();
        Host.waitUntil(host::isFinishing);
        assertTrue(caller.told.contains("closed video"));
    }

    @Test
    public void adWithoutTrackingListsShowsPlaysAndResumes() throws Exception {
        InterstitialConfig config = AdExample.readConfig();
        // With these tracking lists set to null, both the overlay and the video still load, play,
        // pause and resume.
        config.setClickTrackingUrls(null);
        config.setMediaStartUrls(null);
        config.setMediaResumeUrls(null);
        WebOverlay overlay = new WebOverlay(caller.app, caller);
        overlay.setCallback(caller);
        overlay.load(caller.app, "plain", config);
        AdHost page = AdExample.host();
        AdExample.loadPages(page);
        overlay.dismiss();
        Host.waitUntil(page::isFinishing);

        caller.download(config, "plainVideo");
        VideoAdView video = new VideoAdView(caller.app, caller);
        video.setAdListener(caller);
        video.initialize(caller.app, "plainVideo", config);
        AdHost host = AdExample.host();
        SkippableVideoView player = AdExample.preparePlayer(host);
        AdExample.loadPages(host);
        Host.waitUntil(video::isPlaying);
        video.pause();
        video.resume();
        assertTrue(player.isPlaying());
    }

    @Test
    public void failedMediaDownloadLeavesNothingToPlay() throws Exception {
        InterstitialConfig config = AdExample.readConfig();
        // A media URL the server cannot serve makes the download report an event with false as its
        // second flag. No media path is set, and no valid file is left behind.
        config.setMediaUrl("https://ads.example/ads/gone/clip.mp4");
        caller.download(config, "gone");
        assertEquals("event true false", caller.told.get(0));
        assertNull(config.getMediaPath());
        assertFalse(AdFiles.isValidFile(AdFiles.getAdFile("gone", config, "")));
    }

    @Test
    public void trackingIsSentOffTheMainThread() throws Exception {
        // Sleeps the test thread instead of idling the main looper, so the hit can only arrive
        // from work running on another thread. The wait is capped at ten seconds.
        BaseOverlay.fireTrackingUrl("https://ads.example/ads/track/direct");
        long end = System.currentTimeMillis() + 10000;
        while (server.hits("/ads/track/direct") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, server.hits("/ads/track/direct"));
    }
}

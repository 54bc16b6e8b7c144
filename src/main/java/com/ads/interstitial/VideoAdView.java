/*
 * Runs a video interstitial ad inside a host activity. It stacks an optional background web view,
 * a video player and a container holding the overlay and end-card web views, plays media that
 * downloadAd saved earlier, and swaps to an end card when playback completes, is skipped or is
 * clicked. The web views report back through the page callbacks and handleCommand, which maps page
 * commands to player actions; the class pushes remaining time, skip time and progress into the
 * overlay by loading script URLs. The expected order is construct, initialize, attachTo, then page
 * callbacks, with release tearing everything down. The config's tracking URL lists fire at each
 * playback event.
 */
package com.ads.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.b.util.callback.VisibilityListener;
import com.b.util.callback.WebCallback;
import com.b.a.init.SdkController;
import com.b.util.StringDecoder;
import com.app.util.FileDownloader;
import com.app.util.Logger;
import com.app.util.ScreenUtil;
import com.b.util.webview.AdWebView;
import com.b.util.webview.SkippableVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Video ad overlay
 */
public class VideoAdView extends BaseOverlay
{
    /**
     * Created in createPlayer and stopped and cleared by releaseViews on the UI thread; most
     * playback methods dereference it without a null check, so they must run between those two
     * points.
     */
    private SkippableVideoView videoPlayer;
    /**
     * Holds the result of loadContent(false) in attachTo: false when the config had no starting
     * HTML and a formatted placeholder was loaded instead.
     */
    boolean htmlLoaded = true;

    /**
     * Full-screen layer added to the activity content. Children draw in the order they are added:
     * the background web view, then the video player, then videoContainer on top.
     */
    private RelativeLayout rootLayout;
    /**
     * Overlay web view over the video. It only exists when the config has overlay HTML, and it is
     * the target of the remaining-time, skip and progress script URLs. Those updates do nothing
     * while it is null.
     */
    private AdWebView webView;
    /**
     * Web view holding the starting page, the end page or the invitation page. loadContent and
     * loadEndCard discard it and build a new one on each call.
     */
    private AdWebView endCardView;
    private AdWebView backgroundWebView;
    /**
     * Holds the overlay and end-card web views; layoutForOrientation sizes and centres it from
     * adWidth and adHeight.
     */
    private RelativeLayout videoContainer;

    /**
     * Copied from the config in initialize and used directly as layout sizes, swapped when the
     * screen orientation disagrees with the ad's shape.
     */
    private int adWidth;
    private int adHeight;

    /**
     * True from startPlayback or resumePlayback until stopPlayer. It gates pause and the
     * fullscreen trackers in layoutForOrientation.
     */
    private boolean playing;
    /**
     * Set only when a natural finish fires a non-empty list of media end URLs.
     */
    private boolean fallbackShown;
    /**
     * True once an end or invitation page has been loaded into endCardView, and cleared again
     * whenever playback starts or resumes.
     */
    private boolean endCardShown;
    /**
     * Set by pause only while playing; resume acts only when it is set. This keeps pause and
     * resume trackers paired.
     */
    private boolean paused;
    /**
     * Set when the media is prepared and cleared on replay. Together with startRequested and
     * skipTriggered it decides which of the start command and onPrepared sends the skip and
     * duration values to the overlay.
     */
    private boolean prepared;
    private boolean completed;
    /**
     * Raised by the page's start command and cleared on replay. If the player is not yet prepared,
     * onPrepared sees this flag and sends the skip and duration values itself.
     */
    private boolean startRequested;
    private boolean buffering;
    /**
     * Ensures reportProgress runs at most once per playback, whichever of the start command or
     * onPrepared arrives second.
     */
    private boolean skipTriggered;
    /**
     * Set at the end of every handleCompletion, so the reward threshold check inside it runs only
     * on the first completion.
     */
    private boolean statsLogged;
    /**
     * The three quartile flags make each progress tracker list fire once per playback. They are
     * reset in initialize and on replay.
     */
    private boolean firstQuartileReported;
    private boolean midpointReported;
    private boolean lastQuartileReported;
    private boolean openedExternally;
    /**
     * Shared by every instance. Keys are slot id, separator and media duration; an entry is put
     * when a download starts and removed when its callback runs.
     */
    private static HashMap<String, InterstitialConfig> cachedAds = new HashMap<>();
    /**
     * Snapshot of the seconds left, taken in pause and pushed back to the overlay in resume.
     */
    int remainingSeconds;
    /**
     * Snapshot of the seconds until skipping is allowed, taken in pause. It goes negative once the
     * skip point has passed, which stops resume from pushing it.
     */
    int skipSeconds;
    /**
     * Informed that the ad is visible in prepareCached and hidden in release, and told of the
     * first page start.
     */
    private VisibilityListener callback;
    /**
     * Set by startAd after preloading; release only calls host.onAdReleased when it is true.
     */
    private boolean initialized;


    /**
     * Initialize video ad
     *
     * @param context context
     * @param slotId  slot id
     * @param config  parsed vast ad config object
     */
    @Override
    public void initialize(
            Context context, String slotId,
            InterstitialConfig config)
    {
        // Per-ad flags are reset before the argument check, so even an invalid call leaves the
        // view marked not loaded, not ready and not shown.
        loading = false;
        finished = false;
        ready = false;
        BaseOverlay.slotId = slotId;
        playing = false;

        paused = false;
        initialized = false;
        openedExternally = false;
        completed = false;
        fallbackShown = false;
        statsLogged = false;
        firstQuartileReported = false;
        midpointReported = false;
        lastQuartileReported = false;
        thresholdReached = false;
        endCardShown = false;

        // A finish request left over from earlier use is only logged here; its value is kept, and
        // showEndCard checks it.
        if (finishRequested)
        {
            Logger.logDebug("", StringDecoder.decode(""));
        }

        // Assigned before the null check, so a null config is still stored on the field.
        this.config = config;

        if (context == null || slotId == null || config == null)
        {
            Logger.logError("", StringDecoder.decode(""));
            return;
        }

        // Kept for layoutForOrientation, which sizes the video container from them.
        adHeight = config.getHeight();
        adWidth = config.getWidth();

        // prepareWithContext leads through prepareInternal and prepareCached to startAd, which
        // preloads through AdHost. Every step returns true, so this early return is never taken.
        if (!prepareWithContext(context))
        {
            return;
        }
    }

    /**
     * Resume playback while app in foreground
     */
    @Override
    public void resume()
    {
        // Acts only after a pause that actually saved a position, so resume trackers never fire
        // without a matching pause.
        if ((videoPlayer != null) && (paused))
        {
            paused = false;
            videoPlayer.resumeFromSavedPosition();
            // Each resume tracker is fired separately and its exceptions are swallowed, so one bad
            // URL does not stop the others.
            ArrayList<String> array = config.getMediaResumeUrls();
            Logger.logDebug("", StringDecoder.decode("") + array);
            if (array != null)
            {
                if (array.size() > 0)
                {
                    for (int i = 0; i < array.size(); i++)
                    {
                        try
                        {
                            fireTrackingUrl(array.get(i));
                        }
                        catch (Exception e)
                        {
                            //ignore to continue to bulk loop
                        }
                    }
                }
            }
        }

        // Runs even when nothing was paused, in which case the values left by the last pause (or
        // zero) are sent to the overlay.
        updateRemaining(remainingSeconds);
        // A negative skip count means the skip point has already passed, so the overlay's skip
        // display is left alone.
        if (skipSeconds >= 0)
        {
            updateSkip(skipSeconds);
        }
    }

    /**
     * Pause and save current position while the app in background
     */
    @Override
    public void pause()
    {
        // Acts only while playing, so repeated pauses or a pause after stopPlayer change nothing
        // and fire no trackers.
        if ((videoPlayer != null) && (playing))
        {
            paused = true;
            videoPlayer.pauseAndSavePosition();
            int duration = videoPlayer.getDuration();
            int currentPosition = videoPlayer.getCurrentPosition();
            // Rounds milliseconds to whole seconds. Example: duration 30000 and position 12400
            // give 17600 / 1000 = 17.6, which rounds to 18.
            remainingSeconds =
                    Math.round((duration - currentPosition) / 1000.0f);
            // The skip time is in seconds and is scaled to milliseconds. Example: 5 seconds
            // allowed at position 3200 gives 1.8, which rounds to 2; at position 7000 it gives -2,
            // so resume skips the update.
            skipSeconds   =
                    Math.round(((1000 * videoPlayer.getSkipAllowTime()) -
                            videoPlayer.getCurrentPosition()) / 1000.0f);

            Logger.logDebug("", StringDecoder.decode("")
                            + remainingSeconds
            );
            ArrayList<String> array = config.getMediaPauseUrls();
            Logger.logDebug("", StringDecoder.decode("") + array);
            if (array != null)
            {
                if (array.size() > 0)
                {
                    for (int i = 0; i < array.size(); i++)
                    {
                        try
                        {
                            fireTrackingUrl(array.get(i));
                        }
                        catch (Exception e)
                        {
                            //ignore to continue bulk url loop
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports whether an end page or invitation page has been loaded and not yet replaced by a new
     * playback.
     */
    public boolean isEndCardShown()
    {
        return endCardShown;
    }

    /**
     * Show end card
     */
    @Override
    public void showEndCard()
    {
        // The finish flag makes this run once. It passes success=false, so onPageLoaded skips the
        // close trackers and goes straight to release.
        if (!finishRequested)
        {
            finishRequested = true;
            onPageLoaded(endCardView, false);
        }
    }

    /**
     * Close trackers fire only on success. Release happens either way, which makes this the common
     * exit from the ad.
     */
    @Override
    public void onPageLoaded(WebView webView, boolean success)
    {
        Logger.logDebug("", StringDecoder.decode(""));
        if (success)
        {
            ArrayList<String> array = config.getCloseTrackingUrls();
            Logger.logDebug("",
                StringDecoder.decode("") + array);
            if (array != null)
            {
                if (array.size() > 0)
                {
                    for (int i = 0; i < array.size(); i++)
                    {
                        try
                        {
                            Logger.logDebug("", StringDecoder.decode("")
                                    + array.get(i));
                            fireTrackingUrl(array.get(i));
                        }
                        catch (Exception e)
                        {
                            //ignore, go on for other tracking url
                        }
                    }
                }
            }
        }

        release();
    }

    /**
     * Constructor
     *
     * @param context  context
     * @param callback visibility callback
     */
    public VideoAdView(Context context, VisibilityListener callback)
    {
        this.callback = callback;
    }

    /**
     * Stores the listener used by the notify calls for shown, error and closed events.
     */
    @Override
    public void setAdListener(WebCallback adListener)
    {
        this.adListener = adListener;
    }

    /**
     * Check if the video is still playing
     *
     * @return true playing, false finished
     */
    public boolean isPlaying()
    {
        return playing;
    }

    /**
     * Visibility changes of the web views are not acted on.
     */
    @Override
    public void onPageVisibilityChanged(WebView webView, boolean success)
    {
    }

    /**
     * Handles commands sent by the ad pages. Each branch compares the command case-insensitively
     * against a fixed decoded name, and only the first match runs.
     */
    @Override
    public void handleCommand(WebView webView, String commandString)
    {
        Logger.logInfo("", StringDecoder.decode("") + commandString);
        if (commandString.equalsIgnoreCase(""))
        {
            // Hides the end card, then builds the overlay and loads it, keeping it hidden for now.
            setEndCardHidden(true);
            showOverlayView();
            setOverlayHidden(true);
        }
        //player events control
        else if (commandString.equalsIgnoreCase(""))
        {
            // Treated as a skip: handleCompletion(true) stops the player, loads the end page and
            // fires skip trackers.
            handleCompletion(true);
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            // Stops playback and hides both player and overlay without loading any end page.
            stopPlayer(true);
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            setMuted(true);
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            setMuted(false);
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            // Replay path: restarts from zero and hides the end card. The end card must already
            // exist, because setEndCardHidden does not check for null.
            startPlayback();
            setEndCardHidden(true);
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            //flag start request
            startRequested = true;
            // If the player is already prepared, the skip and duration values go out now.
            // Otherwise startRequested lets onPrepared send them later. Example: a 30500 ms video
            // reports a duration of 30, since integer division drops the fraction.
            if (!skipTriggered)
            {
                if (prepared && videoPlayer != null)
                {
                    skipTriggered = true;

                    //use seconds for video skip time
                    int duration = videoPlayer.getDuration() / 1000;

                    reportProgress(
                            config.getAllowSkip(),
                            duration);
                }
            }
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            Logger.logDebug("", StringDecoder.decode(""));
            pause();
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            Logger.logDebug("", StringDecoder.decode(""));
            resume();
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            // These two commands are recognised and deliberately do nothing.
            return;
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            return;
        }
        else if (commandString.equalsIgnoreCase(""))
        {
            handleClick();
        }
    }

    /**
     * finished doubles as an impression flag. The first page start from any of the web views
     * records the impression once: listener event, impression URLs and the shown notification.
     */
    @Override
    public void onPageStarted(WebView webView)
    {
        if (!finished)
        {
            finished = true;
            callback.trackEvent("", shown, false);

            if ((config.getImpressionUrls() != null)
                    && (config.getImpressionUrls().size() > 0))
            {

                for (String url : config.getImpressionUrls())
                {
                    fireTrackingUrl(url);
                }

            }

            notifyShown(adListener, slotId);

            isCached();
        }

        // Only the overlay page's start resumes playback. Background and end-card page starts do
        // not.
        if (webView == this.webView)
        {
            Logger.logDebug("", StringDecoder.decode(""));
            resumePlayback();
        }
    }

    /**
     * Click trackers fire for every page error. An overlay error stops playback but leaves the
     * player visible. An end-card error dismisses the ad. A background-page error only fires the
     * trackers.
     */
    @Override
    public void onPageError(WebView webView, String description)
    {
        Logger.logDebug("", StringDecoder.decode("") + description);
        fireClickTrackers();
        if (webView == this.webView)
        {
            stopPlayer(false);
            if (adListener != null)
            {
                notifyError(adListener, slotId, description);
            }
        }
        else if (webView == endCardView)
        {
            notifyError(adListener, slotId, description);

            dismiss();
        }
    }

    /**
     * The video container is hidden together with the given view, even when that view is null.
     */
    @Override
    public void hideWebView(WebView webView)
    {
        if (webView != null)
        {
            webView.setVisibility(View.GONE);
        }
        videoContainer.setVisibility(View.GONE);
    }

    /**
     * Always returns true, because the result of prepareInternal is not consulted.
     */
    boolean prepareWithContext(Context context)
    {
        prepareInternal(context);

        return true;
    }

    /**
     * Teardown order: views are detached and destroyed, cache files are cleaned, the visibility
     * listener hears false, and the host is told only if startAd ran. The closed notification is
     * sent only if an impression was recorded.
     */
    public void release()
    {
        releaseViews();
        isCached();
        AdFiles.cleanUp();
        if (callback != null)
        {
            callback.onVisibilityChanged(false);
        }
        if (host != null && initialized)
        {
            host.onAdReleased();
        }

        if (finished)
        {
            notifyClosed(adListener, slotId);
        }
    }

    /**
     * Called from resumePlayback, so start trackers fire on every resume, not just the first
     * start.
     */
    private void fireMediaStartTrackers()
    {
        ArrayList<String> array = config.getMediaStartUrls();
        Logger.logDebug("", StringDecoder.decode("") + array);
        if (array != null)
        {
            if (array.size() > 0)
            {
                for (int i = 0; i < array.size(); i++)
                {
                    try
                    {
                        fireTrackingUrl(array.get(i));
                    }
                    catch (Exception e)
                    {
                        //no need to deal with exception, just go on
                    }
                }
            }
        }
    }

    /**
     * Children are detached at once. Destroying the web views and stopping the player is queued on
     * the host's UI thread, and the fields are nulled inside that runnable. Each phase has its own
     * catch, so a failure in the first does not prevent the second from being posted.
     */
    void releaseViews()
    {
        try
        {
            if (videoContainer != null)
            {
                videoContainer.removeAllViews();
            }

            if (rootLayout != null)
            {
                rootLayout.removeAllViews();
            }
        }
        catch (Exception e)
        {
            Logger.logError("", StringDecoder.decode("") + e.getMessage());
        }

        try
        {
            // host is set only by attachTo; without it this call throws, and the exception is
            // caught and logged below.
            host.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (endCardView != null)
                    {
                        endCardView.destroy();
                        endCardView = null;
                    }

                    if (backgroundWebView != null)
                    {
                        backgroundWebView.destroy();
                        backgroundWebView = null;
                    }

                    if (webView != null)
                    {
                        webView.destroy();
                        webView = null;
                    }

                    if (videoPlayer != null)
                    {
                        videoPlayer.stopPlayback();
                        videoPlayer = null;
                    }
                }
            });
        }
        catch (Exception e)
        {
            Logger.logError("", StringDecoder.decode("") + e.getMessage());
        }

    }

    /**
     * Fired from onPageError and after opening the marketplace. Each URL is guarded separately.
     */
    public void fireClickTrackers()
    {
        //fire click tracking urls
        ArrayList<String> array = config.getClickTrackingUrls();
        Logger.logDebug("", StringDecoder.decode("") + array);
        if (array != null)
        {
            if (array.size() > 0)
            {
                for (int i = 0; i < array.size(); i++)
                {
                    try
                    {
                        Logger.logDebug("", StringDecoder.decode("")
                                + array.get(i));
                        fireTrackingUrl(array.get(i));
                    }
                    catch (Exception e)
                    {
                        //ignore, flow to trigger other trackers
                    }
                }
            }
        }
    }

    /**
     * A failed page load ends the ad at once through release.
     */
    @Override
    public void onPageFailed(WebView view)
    {
        Logger.logInfo("", StringDecoder.decode(""));
        release();
    }

    /**
     * Mirror of hideWebView: the container is shown even when the given view is null.
     */
    @Override
    public void showWebView(WebView webView)
    {
        if (webView != null)
        {
            webView.setVisibility(View.VISIBLE);
        }
        videoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The activity must implement AdHost, or the cast throws. A null activity keeps any earlier
     * host. The Handler binds to the calling thread's looper, so this must run on a looper thread,
     * normally the UI thread.
     */
    public boolean attachTo(Activity activity)
    {
        if (activity != null)
        {
            host = (AdHost) activity;
        }

        handler = new Handler();

        rootLayout = new RelativeLayout(host);

        videoContainer = new RelativeLayout(host);

        rootLayout.setBackgroundColor(Color.BLACK);
        // Mask alpha is a 0 to 1 fraction scaled to a byte. Example: 0.6 × 255 = 153, truncated by
        // the cast.
        int alpha = (int) (config.getMaskAlpha() * 255.0f);
        rootLayout.getBackground().setAlpha(alpha);

        // Added first, so the background page sits beneath the player and the container.
        createBackground();

        // Autoplay builds the player and a hidden overlay. Otherwise the starting page, or its
        // placeholder, is loaded into the end-card view and playback waits for a page command.
        if (config.isAutoPlay())
        {
            createPlayer();

            showOverlayView();
            setOverlayHidden(true);
        }
        else
        {
            // create player and ad web view
            createPlayer();
            this.htmlLoaded = loadContent(false);
        }

        // Added after the player so the overlay and end card draw above the video.
        rootLayout.addView(videoContainer);

        int orientation = host.getResources().getConfiguration().orientation;
        // Sizes the container now that it has a parent; layoutForOrientation only updates a
        // container already attached to rootLayout.
        layoutForOrientation(orientation);

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The whole stack is laid over the activity's existing content.
        host.addContentView(rootLayout, params);
        return true;
    }

    /**
     * Check if there has been ad that was cached and not displayed yet for the
     * specific slot
     *
     * @param slotId slot id
     * @return true ad cached, false no cached ad
     */
    public static boolean hasCachedAd(String slotId)
    {
        // Keys are built as slot id, separator and duration, so a prefix match at index 0 finds a
        // pending download for the slot whatever its duration. The scan is linear over every
        // entry.
        for (Map.Entry<String, InterstitialConfig> entry : cachedAds.entrySet())
        {
            if ((entry.getKey().indexOf(slotId + StringDecoder.decode(""))) == 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Always returns true, regardless of what prepareCached returns.
     */
    boolean prepareInternal(Context context)
    {
        prepareCached(context);

        return true;
    }

    /**
     * The listener hears that the ad is visible before the preload request is made.
     */
    boolean prepareCached(Context context)
    {
        callback.onVisibilityChanged(true);
        return startAd(context);
    }

    /**
     * Download ad media
     *
     * @param config    parsed vast ad object
     * @param slotId    slot id
     * @param listener  ad callback
     * @param preload   if need to preload
     * @param needCache if need to cache video and display later
     * @return always false
     */
    public static boolean downloadAd(
            final InterstitialConfig config, final String slotId,
            final AdLoader listener, final boolean preload,
            final boolean needCache)
    {
        // Runs when the download finishes. It drops the pending entry first, so hasCachedAd stops
        // reporting the slot whether the download succeeded or failed.
        FileDownloader.Callback mediaCallback = new FileDownloader.Callback()
        {

            @Override
            public void onDownloaded(String path)
            {
                if (cachedAds.get(slotId + StringDecoder.decode("") + config.getMediaDuration())
                        != null)
                {
                    cachedAds.remove(slotId + StringDecoder.decode("") + config.getMediaDuration());
                }

                // A null path means the download failed. The listener is still called, with the
                // same preload and cache flags, and nothing is written.
                if (path == null)
                {
                    Logger.logError("", StringDecoder.decode(""));

                    if (listener != null)
                    {
                        listener.trackEvent("", preload,
                                needCache);
                        return;
                    }
                }
                else
                {
                    // The local path is stored on the config, which is then serialized next to the
                    // media so it can be restored later.
                    config.setMediaPath(path);

                    File sourceFile = AdFiles.getAdFile(slotId, config, "");
                    AdFiles.writeConfig(sourceFile, config);
                    if (listener != null)
                    {
                        listener.trackEvent("", preload,
                                needCache);
                    }
                }

            }

        };

        // A zero media duration returns at once: nothing is downloaded and no pending entry is
        // recorded.
        long duration = config.getMediaDuration();
        if (duration == 0L)
        {
            return false;
        }

        // The media is saved into the directory and file name that AdFiles assigns to this slot
        // and config.
        File sourceFile = AdFiles.getAdFile(slotId, config, "");
        FileDownloader downloader = FileDownloader.getInstance();
        downloader.downloadAsync(config.getMediaUrl(), sourceFile.getParent(),
                sourceFile.getName(), mediaCallback);
        // Recorded after the download starts. Two ads for the same slot with equal durations share
        // one key, so the later one replaces the earlier.
        cachedAds.put(slotId + StringDecoder.decode("") + config.getMediaDuration(), config);

        return false;
    }

    /*
    Load html with a base url under the ad's cache folder
     */
    void loadHtml(WebView webView, String html)
    {
        // The base URL points into the slot's cache folder, so relative references in the HTML
        // resolve against cached files. No history URL is recorded.
        webView.loadDataWithBaseURL(
                StringDecoder.decode("") +
                        AdFiles.getCacheDir() + StringDecoder.decode("")
                        + slotId + StringDecoder.decode(""), html,
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                null);
    }

    /**
     * Any failure while locating or checking the file is reported as not cached.
     */
    @Override
    public boolean isCached()
    {
        try
        {
            File file = AdFiles.getAdFile(slotId, config, "");
            return AdFiles.isValidFile(file);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Positions the video container to match the orientation, then fires fullscreen trackers if a
     * video is playing. Any exception, including one from a tracker, is logged and ends the
     * method; these loops have no per-URL guard.
     */
    public void layoutForOrientation(int orientation)
    {
        try
        {
            int screenWidth;
            int screenHeight;

            int[] dimen = ScreenUtil.getScreenSize(host);
            screenWidth = dimen[0];
            screenHeight = dimen[1];

            // When the orientation and the ad's shape disagree, width and height are swapped.
            // Example: a 1280x720 ad on a 1080x1920 portrait screen becomes 720x1280 with margins
            // (1080-720)/2 = 180 and (1920-1280)/2 = 320.
            if ((orientation == Configuration.ORIENTATION_PORTRAIT &&
                    adWidth > adHeight) ||
                    (orientation == Configuration.ORIENTATION_LANDSCAPE &&
                            adWidth < adHeight))
            {
                MarginLayoutParams lp = new MarginLayoutParams(adHeight,
                        adWidth);
                lp.setMargins((screenWidth - adHeight) / 2, (screenHeight - adWidth) / 2, 0, 0);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(lp);

                // Only a container already attached to rootLayout is updated; before attachTo adds
                // it, the call has no layout effect.
                if (videoContainer.getParent() == rootLayout)
                {

                    rootLayout.updateViewLayout(videoContainer, params);
                }

            }
            else
            {
                // Matching orientation keeps the ad's size. Example: 720x1280 on a 1080x1920
                // screen gets margins 180 and 320. An ad larger than the screen gets negative
                // margins.
                MarginLayoutParams lp = new MarginLayoutParams(adWidth,
                        adHeight);
                lp.setMargins((screenWidth - adWidth) / 2, (screenHeight - adHeight) / 2, 0, 0);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(lp);
                if (videoContainer.getParent() == rootLayout)
                {
                    rootLayout.updateViewLayout(videoContainer, params);
                }
            }

            //fire event for video if playing
            if (playing)
            {
                // While playing, portrait fires the exit-fullscreen trackers and any other
                // orientation fires the fullscreen trackers.
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    ArrayList<String> array =
                            config.getMediaExitFullscreenUrls();
                    Logger.logDebug("", StringDecoder.decode("")
                            + array);
                    if (array != null)
                    {
                        if (array.size() > 0)
                        {
                            for (int i = 0; i < array.size(); i++)
                            {
                                Logger.logDebug("", StringDecoder.decode("")
                                        + array.get(i));
                                fireTrackingUrl(array.get(i));
                            }
                        }
                    }
                }
                else
                {
                    ArrayList<String> array =
                            config.getMediaFullscreenUrls();
                    Logger.logDebug("", StringDecoder.decode("")
                            + array);
                    if (array != null)
                    {
                        if (array.size() > 0)
                        {
                            for (int i = 0; i < array.size(); i++)
                            {
                                Logger.logDebug("", StringDecoder.decode("")
                                        + array.get(i));
                                fireTrackingUrl(array.get(i));
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.logException("", e);
        }
    }

    /**
     * Builds the player and its listeners, adds it to rootLayout, and sets the media path last so
     * the listeners are in place before preparation starts.
     */
    void createPlayer()
    {
        videoPlayer = new SkippableVideoView(host, config);
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Keeps the MediaPlayer for setMuted and marks buffering. Returning false tells
                // the framework the error was not handled here.
                Logger.logWarn("", StringDecoder.decode("") + what
                        + StringDecoder.decode("") + extra);

                videoPlayer.setMediaPlayer(mp);
                buffering = true;
                return false;
            }
        });

        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                Logger.logDebug("", StringDecoder.decode(""));
                // Capturing the MediaPlayer here is what lets setMuted work; before this point
                // setMuted returns false.
                videoPlayer.setMediaPlayer(mp);

                buffering = false;
                prepared = true;
                // The page already asked to start, so the skip and duration values are sent now,
                // once per playback.
                if (startRequested && !skipTriggered)
                {
                    skipTriggered = true;

                    //use seconds for video skip time
                    int duration = videoPlayer.getDuration() / 1000;

                    reportProgress(config.getAllowSkip(),
                            duration);
                }

                // Seconds left, counted from the saved pause position. Example: 30000 ms and a
                // saved position of 12000 give 18.
                int durationSecond =
                        (videoPlayer.getDuration() -
                                videoPlayer.getLastPausedPosition()) / 1000;
                updateRemaining(durationSecond);

                // Truncating division makes a small overshoot count as zero. Example: 5 seconds
                // allowed at 5800 ms gives -800 / 1000 = 0, so 0 is sent; at 8000 ms it gives -3
                // and no update is sent.
                int skipDuration =
                        ((1000 * videoPlayer.getSkipAllowTime()) -
                                videoPlayer.getLastPausedPosition()) / 1000;
                if (skipDuration >= 0)
                {
                    updateSkip(skipDuration);
                }

                // Polls progress on the player's message queue. It tracks the reward threshold and
                // fires each quartile tracker once, and it stops when the player is gone or all
                // three quartiles are reported.
                videoPlayer.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (videoPlayer != null)
                        {
                            // A fraction of the duration. With a zero duration this is NaN at
                            // position zero, which fails every check so polling continues; a
                            // nonzero position gives infinity, which passes them all.
                            float phase = (float) videoPlayer.getCurrentPosition()
                                    / videoPlayer.getDuration();
                            if (!thresholdReached)
                            {
                                // The reward threshold applies only when the notifier is enabled
                                // with value 1 and the percent is not -1. Example: with a percent
                                // of 80, phase 0.8 gives a rate of 80, which reaches the
                                // threshold.
                                if (config.getAllowRewardNotifier() == 1)
                                {
                                    if (config.getRewardNotifierPercent() != -1)
                                    {
                                        float rate = phase * 100;
                                        if (rate >= config.getRewardNotifierPercent())
                                        {
                                            thresholdReached = true;
                                        }
                                    }
                                }
                            }

                            // The flag is set before the URLs fire, so a failing tracker cannot
                            // cause the list to fire again on the next poll.
                            if (!firstQuartileReported && phase >= 0.25)
                            {
                                Logger.logInfo("", StringDecoder.decode(""));
                                firstQuartileReported = true;

                                ArrayList<String> array =
                                        config.getMediaProgress25Urls();
                                if (array != null && array.size() > 0)
                                {
                                    for (int i = 0; i < array.size(); i++)
                                    {
                                        try
                                        {
                                            String url = array.get(i);
                                            Logger.logInfo("", StringDecoder.decode("") + url);
                                            BaseOverlay.fireTrackingUrl(url);
                                        }
                                        catch (Exception e)
                                        {
                                            Logger.logError("", StringDecoder.decode("") + e.getMessage());
                                        }
                                    }
                                }
                                else
                                {
                                    Logger.logInfo("", StringDecoder.decode(""));
                                }
                            }

                            // Same pattern as the first quartile, for the midpoint list.
                            if (!midpointReported && phase >= 0.5)
                            {
                                Logger.logInfo("", StringDecoder.decode(""));
                                midpointReported = true;

                                ArrayList<String> array =
                                        config.getMediaProgress50Urls();
                                if (array != null && array.size() > 0)
                                {
                                    for (int i = 0; i < array.size(); i++)
                                    {
                                        try
                                        {
                                            String url = array.get(i);
                                            Logger.logInfo("", StringDecoder.decode("") + url);
                                            BaseOverlay.fireTrackingUrl(url);
                                        }
                                        catch (Exception e)
                                        {
                                            Logger.logError("", StringDecoder.decode("") + e.getMessage());
                                        }
                                    }
                                }
                                else
                                {
                                    Logger.logInfo("", StringDecoder.decode(""));
                                }
                            }

                            //fire node while progress to 0.75
                            if (!lastQuartileReported && phase >= 0.75)
                            {
                                Logger.logInfo("", StringDecoder.decode(""));
                                lastQuartileReported = true;

                                ArrayList<String> array =
                                        config.getMediaProgress75Urls();
                                if (array != null)
                                {
                                    if (array.size() > 0)
                                    {
                                        for (int i = 0; i < array.size(); i++)
                                        {
                                            try
                                            {
                                                String url = array.get(i);
                                                Logger.logInfo("", StringDecoder.decode("") + url);
                                                BaseOverlay.fireTrackingUrl(url);
                                            }
                                            catch (Exception e)
                                            {
                                                //continue to bulk trigger next url
                                            }
                                        }
                                    }
                                }
                            }

                            // Polls again every 500 ms until all three quartiles have been
                            // reported.
                            if (!firstQuartileReported ||
                                    !midpointReported ||
                                    !lastQuartileReported)
                            {
                                videoPlayer.postDelayed(this, 500L);
                            }
                        }
                    }

                });
            }
        });

        // The info listener is only registered on API 17 or later, and it only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            videoPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra)
                {
                    Logger.logWarn("", InterstitialConfig.decode("") + what
                            + StringDecoder.decode("") + extra);

                    return false;
                }
            });
        }

        videoPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        Logger.logDebug("", StringDecoder.decode(""));
                        // completed is set before handleCompletion(false), which treats the event
                        // as a natural finish that fires the end trackers.
                        completed = true;

                        handleCompletion(false);
                    }
                }
        );

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        // Aspect-preserving mode centres the player. Otherwise the player is pinned to all four
        // edges of rootLayout.
        if (config.isKeepAspectRatio())
        {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        else
        {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        rootLayout.addView(videoPlayer, params);
        videoPlayer.setVideoPath(config.getMediaPath());
    }

    /**
     * Builds the background page when the config has background HTML, reusing an existing view. It
     * returns whether a page was loaded.
     */
    boolean createBackground()
    {
        String html = config.getBackgroundHtml();
        if ((html != null) && (html.length() != 0))
        {
            if (backgroundWebView == null)
            {
                backgroundWebView = new AdWebView(host, this);
                backgroundWebView.setVisibilityControl(false);
            }

            //detach from any previous parent
            ViewGroup container = (ViewGroup) backgroundWebView.getParent();
            // A view that already has a parent cannot be added again, so it is detached first.
            if (container != null)
            {
                container.removeView(backgroundWebView);
            }

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootLayout.addView(backgroundWebView, params);

            backgroundWebView.setLoadingURL(null);
            loadHtml(backgroundWebView, html);
            return true;
        }

        return false;
    }

    /**
     * Replays from the start. The player is shown and the overlay hidden, and the start handshake
     * flags are cleared so the skip and duration values are sent again. The overlay HTML is
     * reloaded, quartile flags reset, and replay trackers fired.
     */
    boolean startPlayback()
    {
        setPlayerHidden(false);

        videoPlayer.seekTo(0);
        videoPlayer.start();

        startRequested = false;
        prepared = false;
        skipTriggered = false;

        if (webView != null)
        {
            String html = config.getOverlayHtml();
            if ((html != null) && (html.length() > 0))
            {
                webView.setLoadingURL(null);
                loadHtml(webView, html);
            }
        }

        playing = true;
        endCardShown = false;
        firstQuartileReported = false;
        midpointReported = false;
        lastQuartileReported = false;
        ArrayList<String> array = config.getMediaReplayUrls();
        Logger.logDebug("", StringDecoder.decode("") + array);
        if (array != null)
        {
            if (array.size() > 0)
            {
                for (int i = 0; i < array.size(); i++)
                {
                    Logger.logDebug("", StringDecoder.decode("")
                            + array.get(i));
                    fireTrackingUrl(array.get(i));
                }
            }
        }
        return true;
    }

    /**
     * Returns false when no player exists or no MediaPlayer has been captured yet. A volume
     * failure is logged, but the mute or unmute trackers still fire. Those loops have no per-URL
     * guard.
     */
    boolean setMuted(boolean mute)
    {
        if (videoPlayer == null)
        {
            return false;
        }
        MediaPlayer player = videoPlayer.getMediaPlayer();
        if (player == null)
        {
            return false;
        }

        try
        {
            if (!mute)
            {
                player.setVolume(1.0f, 1.0f);
            }
            else
            {
                player.setVolume(0f, 0f);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.logException("", e);
        }
        if (mute)
        {
            ArrayList<String> array = config.getMediaMuteUrls();
            Logger.logDebug("", StringDecoder.decode("") + array);
            if (array != null)
            {
                if (array.size() > 0)
                {
                    for (int i = 0; i < array.size(); i++)
                    {
                        fireTrackingUrl(array.get(i));
                    }
                }
            }
        }
        else
        {
            ArrayList<String> array = config.getMediaUnmuteUrls();
            Logger.logDebug("", StringDecoder.decode("") + array);
            if (array != null)
            {
                if (array.size() > 0)
                {
                    for (int i = 0; i < array.size(); i++)
                    {
                        fireTrackingUrl(array.get(i));
                    }
                }
            }
        }


        return true;
    }

    /**
     * Starts or continues playback after the overlay page starts. Start trackers fire on every
     * call, and the overlay receives the remaining and skip seconds from the last saved position.
     */
    boolean resumePlayback()
    {
        fireMediaStartTrackers();

        videoPlayer.start();
        playing = true;
        endCardShown = false;

        int durationSecond =
                (videoPlayer.getDuration() -
                        videoPlayer.getLastPausedPosition()) / 1000;
        // Example: 30000 ms with a saved position of 0 sends 30; after stopPlayer the saved
        // position is 0, so the full length is sent.
        updateRemaining(durationSecond);

        int skipDuration =
                ((1000 * videoPlayer.getSkipAllowTime()) -
                        videoPlayer.getLastPausedPosition()) / 1000;
        if (skipDuration >= 0)
        {
            updateSkip(skipDuration);
        }

        return true;
    }

    /**
     * Sends the remaining seconds to the overlay page as a script URL; this does nothing without
     * an overlay.
     */
    void updateRemaining(int remaining)
    {
        if (webView != null)
        {
            webView.loadUrl(StringDecoder.decode("") +
                    remaining +
                    StringDecoder.decode(""));
        }
    }

    /**
     * The overlay is hidden whatever the argument, so showing the player also hides the overlay.
     */
    void setPlayerHidden(boolean hidden)
    {
        int visibility = hidden ? View.GONE : View.VISIBLE;
        videoPlayer.setVisibility(visibility);

        setOverlayHidden(true);
    }

    /**
     * Sends the seconds until skipping is allowed to the overlay page; this does nothing without
     * an overlay.
     */
    void updateSkip(int skip)
    {
        if (webView != null)
        {
            webView.loadUrl(StringDecoder.decode("") + skip
                    + StringDecoder.decode(""));
        }
    }

    /**
     * The first argument comes from the config's allow-skip value and the second is the duration
     * in seconds. A negative value for either is logged and returns false without touching the
     * page.
     */
    boolean reportProgress(int currentTime, int duration)
    {
        if (currentTime < 0 || duration < 0)
        {
            Logger.logError("", StringDecoder.decode("") +
                    currentTime + StringDecoder.decode("") + duration);
            return false;
        }

        String updateCall = StringDecoder.decode("") +
                currentTime + StringDecoder.decode("") + duration
                + StringDecoder.decode("");
        if (webView != null)
        {
            webView.loadUrl(updateCall);
        }

        return true;
    }

    /**
     * Asks AdHost to preload this ad, then marks the ad initialized so release will notify the
     * host.
     */
    boolean startAd(Context context)
    {
        AdHost.preloadAd(context, this, config);
        initialized = true;
        return true;
    }

    /**
     * Builds or reuses the overlay, moves it into videoContainer and loads the overlay HTML,
     * keeping it hidden. Without overlay HTML it returns false and webView stays null, so the
     * later script-URL updates do nothing.
     */
    boolean showOverlayView()
    {
        String html = config.getOverlayHtml();
        if ((html != null) && (html.length() != 0))
        {
            if (webView == null)
            {
                webView = new AdWebView(host, this);
                webView.setVisibilityControl(false);
                webView.setBackgroundColor(Color.TRANSPARENT);
            }

            //detach from any previous parent
            ViewGroup container = (ViewGroup) webView.getParent();
            if (container != null)
            {
                container.removeView(webView);
            }

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoContainer.addView(webView, params);

            webView.setLoadingURL(null);
            loadHtml(webView, html);
            setOverlayHidden(true);
            return true;
        }

        return false;
    }

    void handleClick()
    {
        Logger.logDebug("", StringDecoder.decode(""));
        // The player is stopped and hidden before anything else, so a click always ends the video.
        stopPlayer(true);

        // With no network, an error is shown and showEndCard releases the ad without firing close
        // trackers.
        if (!SdkController.isNetworkAvailable(
                host.getApplicationContext()))
        {
            AdWebView.showNetworkError(host.getApplicationContext());
            showEndCard();
            return;
        }

        // Without invitation HTML, an error is reported and the ad is released. Click trackers
        // below still fire afterwards.
        if (!loadEndCard())
        {
            try
            {
                notifyError(adListener, slotId, null);
                release();
            }
            catch (Exception e)
            {
                Logger.logException("", e);
            }
        }

        ArrayList<String> array = config.getClickTrackingUrls();
        Logger.logDebug("", StringDecoder.decode("") + array);
        if (array != null)
        {
            if (array.size() > 0)
            {
                // completed is set only when there are click trackers to fire.
                completed = true;

                for (int i = 0; i < array.size(); i++)
                {
                    try
                    {
                        String url = array.get(i);
                        Logger.logInfo("", StringDecoder.decode("") + url);
                        fireTrackingUrl(url);
                    }
                    catch (Exception ex)
                    {
                        //next loop
                    }
                }
            }
        }
    }

    /**
     * With showEndCard true it loads the end page and returns false if there is none. Otherwise it
     * loads the starting page, or a placeholder formatted from height then width, and returns
     * whether real starting HTML existed.
     */
    boolean loadContent(boolean showEndCard)
    {
        Logger.logDebug("", StringDecoder.decode("") +
                showEndCard);
        // The old view is removed and cleared, so the null check below always builds a fresh web
        // view.
        if (endCardView != null)
        {
            videoContainer.removeView(endCardView);
            endCardView = null;
        }

        String html;
        boolean downloaded = true;
        if (showEndCard)
        {
            html = config.getEndingHtml();
            if (html == null ||
                    "".equals(html))
            {
                // Returning here leaves no end-card view at all, since the old one was already
                // removed.
                return false;
            }
        }
        else
        {
            //load ad html if has
            html = config.getStartingHtml();
            if (html == null ||
                    "".equals(html))
            {
                downloaded = false;
                html = String.format(StringDecoder.decode(""), adHeight,
                        adWidth);

            }
        }

        Logger.logDebug("", StringDecoder.decode(""));
        if (endCardView == null)
        {
            endCardView = new AdWebView(host, this);
            endCardView.setBackgroundColor(Color.TRANSPARENT);
            endCardView.setVisibilityControl(false);
            // Only this view passes the config's native-open option; the invitation view built in
            // loadEndCard does not.
            endCardView.setOpenNative(config.isClickOpenNative());

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            //detach from any previous parent
            ViewGroup container = (ViewGroup) endCardView.getParent();
            if (container != null)
            {
                container.removeView(endCardView);
            }

            videoContainer.addView(endCardView, params);
            endCardView.requestFocus();
        }


        setEndCardHidden(false);

        // The close button is positioned relative to the new view inside videoContainer using the
        // config's close position.
        placeCloseButton(config.getClosePosition(),
                endCardView, videoContainer);

        endCardView.setLoadingURL(null);
        loadHtml(endCardView, html);

        // For the end page the overlay is cleared so the finished video's controls no longer show.
        // The starting page leaves it as is.
        if (showEndCard)
        {
            endCardShown = true;
            Logger.logDebug("", StringDecoder.decode(""));

            // clear overlay web view
            if (webView != null)
            {
                webView.clearView();
            }
        }

        return downloaded;
    }

    void handleCompletion(boolean isSkipped)
    {
        // Playback is stopped and hidden first; the saved position is reset to zero.
        stopPlayer(true);

        // Offline, the ad goes straight to showEndCard, which releases it. No skip, end or reward
        // logic runs.
        if (!SdkController.isNetworkAvailable(
                host.getApplicationContext()))
        {
            AdWebView.showNetworkError(host.getApplicationContext());
            showEndCard();
            return;
        }

        // Without ending HTML, an error is reported. With no marketplace app id the ad is
        // released; with one, the store is opened and click trackers fire.
        boolean hasLoaded = loadContent(true);
        if (!hasLoaded)
        {
            try
            {
                notifyError(adListener, slotId, null);

                if (config.getMarketplaceAppId() == null
                        || "".equals(
                        config.getMarketplaceAppId()))
                {
                    release();
                }
                else
                {
                    String appId = config.getMarketplaceAppId();
                    try
                    {
                        // If no activity handles the first intent, the second intent built below
                        // is tried. An exception from that one is caught by the outer handler.
                        host.startActivity(new Intent(StringDecoder.decode(""),
                                Uri.parse(StringDecoder.decode("") + appId)));
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        host.startActivity(new Intent(StringDecoder.decode(""),
                                Uri.parse(
                                        StringDecoder.decode("") + appId)));
                    }

                    fireClickTrackers();
                }
            }
            catch (Exception e)
            {
                Logger.logException("", e);
            }
        }

        // Skips fire the skip trackers and natural finishes fire the end trackers. These run even
        // when the ad was just released above.
        if (isSkipped)
        {
            ArrayList<String> array = config.getMediaSkipUrls();
            if (array != null)
            {
                if (array.size() > 0)
                {
                    completed = true;

                    for (int i = 0; i < array.size(); i++)
                    {
                        try
                        {
                            String url = array.get(i);
                            Logger.logInfo("", StringDecoder.decode("") + url);
                            fireTrackingUrl(url);
                        }
                        catch (Exception ex)
                        {
                            //next loop
                        }
                    }
                }
            }
        }
        else
        {
            ArrayList<String> array = config.getMediaEndUrls();
            if (array != null)
            {
                if (array.size() > 0)
                {
                    fallbackShown = true;

                    for (int i = 0; i < array.size(); i++)
                    {
                        try
                        {
                            String url = array.get(i);
                            Logger.logInfo("", StringDecoder.decode("") + url);
                            fireTrackingUrl(url);
                        }
                        catch (Exception ex)
                        {
                            //next loop
                        }
                    }
                }
            }
        }

        // A 100 percent reward threshold is met by a natural finish even if polling never saw it;
        // a skip never meets it. statsLogged is set regardless, so this check runs only once.
        if (!statsLogged && config.getAllowRewardNotifier() == 1)
        {
            if (config.getRewardNotifierPercent() == 100
                    && !thresholdReached && !isSkipped)
            {
                thresholdReached = true;
            }
        }

        statsLogged = true;
    }

    /**
     * Shows or hides only the overlay web view; nothing happens when it does not exist.
     */
    void setOverlayHidden(boolean hidden)
    {
        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + hidden);
        int visibility = hidden ? View.GONE : View.VISIBLE;
        if (webView != null)
        {
            webView.setVisibility(visibility);
        }
    }

    /**
     * Replaces the end-card view with the invitation page used after a click. It returns false,
     * leaving no end-card view, when the config has no invitation HTML.
     */
    boolean loadEndCard()
    {
        if (endCardView != null)
        {
            videoContainer.removeView(endCardView);
            endCardView = null;
        }

        String html = config.getInvitationHtml();
        if (html == null ||
                "".equals(html))
        {
            return false;
        }

        if (endCardView == null)
        {
            endCardView = new AdWebView(host, this);
            endCardView.setBackgroundColor(Color.TRANSPARENT);
            endCardView.setVisibilityControl(false);

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            //detach from any previous parent
            ViewGroup container = (ViewGroup) endCardView.getParent();
            if (container != null)
            {
                container.removeView(endCardView);
            }

            videoContainer.addView(endCardView, params);
            endCardView.requestFocus();
        }

        setEndCardHidden(false);

        endCardView.setLoadingURL(null);
        loadHtml(endCardView, html);

        // Counts as an end card shown, and the overlay is cleared as for the end page.
        endCardShown = true;

        // clear overlay web view
        if (webView != null)
        {
            webView.clearView();
        }

        return true;
    }

    /**
     * Resetting the saved position means the next prepare or resume counts remaining and skip time
     * from zero. Only a deactivating stop hides the player and overlay.
     */
    void stopPlayer(boolean deactivate)
    {
        videoPlayer.setLastPausedPosition(0);
        if (deactivate)
        {
            setPlayerHidden(true);
        }

        videoPlayer.stopPlayback();

        playing = false;
    }

    /**
     * Whether the ad can be skipped is taken straight from the config's display-on-complete value.
     */
    @Override
    public boolean isSkippable()
    {
        return config.isDisplayOnComplete();
    }

    /**
     * Reports the impression flag set on the first page start, not whether playback has ended.
     */
    @Override
    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Precondition: endCardView must exist, since it is used without a null check.
     */
    void setEndCardHidden(boolean hidden)
    {
        int visibility = hidden ? View.GONE : View.VISIBLE;

        endCardView.setVisibility(visibility);
    }
}

package com.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity an ad shows in. launch and preloadAd start it for an HTML overlay or a video ad;
 * it attaches the ad, passes pause and resume on, and finishes when the ad closes.
 */
public class AdHost extends Activity {

    /**
     * An overlay cannot travel in an Intent, so it waits here until onCreate. There is only one
     * slot: a second start before onCreate replaces the first ad.
     */
    private static BaseOverlay pending;
    private BaseOverlay overlay;
    private boolean paused;

    /** Shows the HTML overlay. */
    public static void launch(Context context, WebOverlay overlay, InterstitialConfig config) {
        start(context, overlay);
    }

    /** Shows the video ad. */
    public static void preloadAd(Context context, VideoAdView ad, InterstitialConfig config) {
        start(context, ad);
    }

    private static void start(Context context, BaseOverlay ad) {
        pending = ad;
        Intent intent = new Intent(context, AdHost.class);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlay = pending;
        // The slot is cleared so a recreated AdHost does not attach the same ad again.
        pending = null;
        if (overlay instanceof WebOverlay) {
            ((WebOverlay) overlay).attach(this);
        } else if (overlay instanceof VideoAdView) {
            ((VideoAdView) overlay).attachTo(this);
        } else {
            // With nothing pending, for example after recreation, the host closes at once.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (overlay != null) {
            overlay.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The paused check makes resume run only after a real pause, not on the first onResume
        // after onCreate.
        if (paused && overlay != null) {
            paused = false;
            overlay.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set before dismiss so the overlay can tell the close came from the back key.
        // super is not called, so finishing waits for onOverlayClosed or onAdReleased.
        overlay.backPressed = true;
        overlay.dismiss();
    }

    /** The HTML overlay has closed. */
    public void onOverlayClosed() {
        finish();
    }

    /** The video ad has been released. */
    public void onAdReleased() {
        finish();
    }
}

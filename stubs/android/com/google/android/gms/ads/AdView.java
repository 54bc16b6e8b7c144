/*
 * Stand-in for Google AdMob (com.google.android.gms.ads, the 19.x API the app calls; an ad
 * service, not rebuilt). Loads report loaded on the main thread; showing reports opened, then the
 * reward for the rewarded kinds, then closed. No ad is fetched or drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner: a plain FrameLayout. */
public class AdView extends FrameLayout {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, size and unit id go unchecked.
     */
    public void loadAd(AdRequest request) {
        MobileAds.post(() -> {
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }
}

/*
 * Stand-in for Google AdMob (com.google.android.gms.ads, the 19.x API the app calls; an ad
 * service, not rebuilt). Loads report loaded on the main thread; showing reports opened, then the
 * reward for the rewarded kinds, then closed. No ad is fetched or drawn.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/** The legacy rewarded video; a video watched to its end rewards REWARD_AMOUNT. */
public class RewardedVideoAd {

    public static final int REWARD_AMOUNT = 10;

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void setUserId(String userId) {
    }

    /**
     * Ignores the unit id and request and never fails to load, unlike the SDK.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        MobileAds.post(() -> {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        MobileAds.post(() -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewarded(() -> REWARD_AMOUNT);
            listener.onRewardedVideoAdClosed();
        });
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
    }
}

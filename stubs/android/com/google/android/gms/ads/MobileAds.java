/*
 * Stand-in for Google AdMob (com.google.android.gms.ads, the 19.x API the app calls; an ad
 * service, not rebuilt). Loads report loaded on the main thread; showing reports opened, then the
 * reward for the rewarded kinds, then closed. No ad is fetched or drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // New per call, unlike the SDK's singleton.
        return new RewardedVideoAd();
    }

    /** Runs an ad's callback on the main thread, as the SDK does. */
    public static void post(Runnable callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(callback);
    }
}

/*
 * Stand-in for Google AdMob (com.google.android.gms.ads, the 19.x API the app calls; an ad
 * service, not rebuilt). Loads report loaded on the main thread; showing reports opened, then the
 * reward for the rewarded kinds, then closed. No ad is fetched or drawn.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

/** One ad per object, as in the SDK: once shown, it loads no other. */
public class RewardedAd {

    private boolean loaded;
    private boolean shown;

    public RewardedAd(Context context, String adUnitId) {
    }

    /**
     * Ignored here; the SDK forwards the user id to server-side verification.
     */
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        MobileAds.post(() -> {
            if (!shown) {
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            return;
        }
        loaded = false;
        shown = true;
        MobileAds.post(() -> {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(() -> RewardedVideoAd.REWARD_AMOUNT);
            callback.onRewardedAdClosed();
        });
    }
}

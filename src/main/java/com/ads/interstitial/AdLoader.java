package com.ads.interstitial;

/**
 * Told by VideoAdView.downloadAd when an ad's media download has ended; the caller hands it in.
 */
public interface AdLoader {

    void trackEvent(String event, boolean preload, boolean needCache);
}

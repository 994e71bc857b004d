/*
 * Stand-in for a Mobile Ads interstitial (com.google.android.gms.ads.interstitial): load hands a
 * new ad to the callback at once; show ends it at once through the dismissed callback.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialAd {
    private FullScreenContentCallback callback;
    private InterstitialAd() {}

    public static void load(Context c, String adUnitId, AdRequest r, InterstitialAdLoadCallback cb) {
        cb.onAdLoaded(new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    public void show(Activity a) {
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}

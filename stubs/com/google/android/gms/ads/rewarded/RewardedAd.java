/*
 * Stand-in for a Mobile Ads rewarded ad (com.google.android.gms.ads.rewarded): load hands a new ad
 * to the callback at once; show pays the reward and then ends the ad through the dismissed
 * callback.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class RewardedAd {

    /** The reward paid; the app reads nothing from it. */
    public static final class RewardItem {
        private RewardItem() {}
    }

    public interface OnUserEarnedRewardListener { void onUserEarnedReward(RewardItem item); }

    private FullScreenContentCallback callback;
    private RewardedAd() {}

    public static void load(Context c, String adUnitId, AdRequest r, RewardedAdLoadCallback cb) {
        cb.onAdLoaded(new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }

    public void show(Activity a, OnUserEarnedRewardListener l) {
        l.onUserEarnedReward(new RewardItem());
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}

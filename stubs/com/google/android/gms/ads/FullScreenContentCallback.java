/*
 * Stand-in for the Mobile Ads full-screen callback (com.google.android.gms.ads). The stand-in
 * interstitial and rewarded ads call onAdDismissedFullScreenContent as soon as they are shown.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError error) {}
}

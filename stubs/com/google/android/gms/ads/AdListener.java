/*
 * Stand-in for the Mobile Ads banner listener (com.google.android.gms.ads). The stand-in banner
 * never fails to load, so it never calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}
}

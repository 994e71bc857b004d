/*
 * Stand-in for a Mobile Ads banner size (com.google.android.gms.ads); the stand-in banner reads
 * nothing from it.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private AdSize() {}

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context c, int widthDp) {
        return new AdSize();
    }
}

/*
 * Stand-in for a Mobile Ads banner size (com.google.android.gms.ads): the width asked for and a
 * fixed banner height of 50, both in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    final int widthDp, heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context c, int widthDp) {
        return new AdSize(widthDp, 50);
    }
}

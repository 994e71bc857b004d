/*
 * Stand-in for the Mobile Ads SDK entry point (com.google.android.gms.ads): initialize reports
 * completion at once on the caller's thread; the request configuration is ignored.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static final class InitializationStatus {
        private InitializationStatus() {}
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    public static void initialize(Context c, OnInitializationCompleteListener l) {
        l.onInitializationComplete(new InitializationStatus());
    }

    public static void setRequestConfiguration(RequestConfiguration config) {}
}

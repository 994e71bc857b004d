/*
 * Stand-in for the Mobile Ads load error (com.google.android.gms.ads). The stand-in ads always
 * load, so none is ever made.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) { super(code, message); }
}

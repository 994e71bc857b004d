/*
 * Stand-in for the Mobile Ads error type (com.google.android.gms.ads): a code and a message. The
 * stand-in ads never fail, so none is ever made.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) { this.code = code; this.message = message; }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}

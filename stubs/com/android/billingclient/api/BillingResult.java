/*
 * Stand-in for the Play Billing result (com.android.billingclient): a response code and a debug
 * message. Tests build one to hand a purchase to the client's listener.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    private final String message;

    public BillingResult(int code, String message) { this.code = code; this.message = message; }

    public int getResponseCode() { return code; }
    public String getDebugMessage() { return message; }
}

/*
 * Stand-in for the Play Billing connection listener (com.android.billingclient), as BillingManager
 * implements it.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult r);
    void onBillingServiceDisconnected();
}

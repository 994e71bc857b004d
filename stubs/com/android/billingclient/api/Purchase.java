/*
 * Stand-in for a Play Billing purchase (com.android.billingclient) of one product. The stand-in
 * client never makes one; only tests construct purchases. Acknowledging an owned purchase sets
 * its flag.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }

    private final String productId, token;
    private final int state;
    boolean acknowledged;

    public Purchase(String productId, String token, int state, boolean acknowledged) {
        this.productId = productId;
        this.token = token;
        this.state = state;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }
    public String getPurchaseToken() { return token; }
    public int getPurchaseState() { return state; }
    public boolean isAcknowledged() { return acknowledged; }
}

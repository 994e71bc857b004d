/*
 * Stand-in for Play Billing product details (com.android.billingclient): the product id and one
 * one-time offer whose price is fixed from the id (a plausible "$N.99") and whose token names it.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {

    public static final class OneTimePurchaseOfferDetails {
        private final String price, token;
        OneTimePurchaseOfferDetails(String price, String token) { this.price = price; this.token = token; }
        public String getFormattedPrice() { return price; }
        public String getOfferToken() { return token; }
    }

    private final String id;
    private final List<OneTimePurchaseOfferDetails> offers;

    ProductDetails(String id) {
        this.id = id;
        String price = "$" + (1 + Math.floorMod(id.hashCode(), 20)) + ".99";
        offers = Collections.singletonList(new OneTimePurchaseOfferDetails(price, "offer-" + id));
    }

    public String getProductId() { return id; }
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return offers; }
}

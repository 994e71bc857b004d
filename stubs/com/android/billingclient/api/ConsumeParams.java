/*
 * Stand-in for Play Billing's consume parameters (com.android.billingclient): a purchase token.
 */
package com.android.billingclient.api;

/**
 * Builds without a token, unlike the library, which throws.
 */
public final class ConsumeParams {
    final String token;
    private ConsumeParams(String token) { this.token = token; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String token;
        public Builder setPurchaseToken(String t) { token = t; return this; }
        public ConsumeParams build() { return new ConsumeParams(token); }
    }
}

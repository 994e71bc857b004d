/*
 * Stand-in for the Play Billing client (com.android.billingclient), with only what BillingManager
 * calls. It answers unpaid and never grants anything: it connects at once, describes every asked
 * product with a one-time offer and a fixed price made from the id, lets a billing flow end
 * cancelled (no payment), and owns only what a test puts in `owned`. Consume answers OK later on
 * the main thread, as the store does; acknowledge answers OK at once.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() {}
    }

    public interface PurchasesUpdatedListener { void onPurchasesUpdated(BillingResult r, List<Purchase> purchases); }
    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult r, QueryProductDetailsResult result);
    }
    public interface PurchasesResponseListener { void onQueryPurchasesResponse(BillingResult r, List<Purchase> purchases); }
    public interface ConsumeResponseListener { void onConsumeResponse(BillingResult r, String purchaseToken); }
    public interface AcknowledgePurchaseResponseListener { void onAcknowledgePurchaseResponse(BillingResult r); }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> list;
        QueryProductDetailsResult(List<ProductDetails> list) { this.list = list; }
        public List<ProductDetails> getProductDetailsList() { return list; }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public static Builder newBuilder(Context c) { return new Builder(); }

    /** Read by tests only: a test completes a purchase by handing it to this listener. */
    public final PurchasesUpdatedListener listener;
    /** Filled by tests only: the purchases the account owns. The app never writes it. */
    public final List<Purchase> owned = new ArrayList<>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK, ""); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        ready = true;
        l.onBillingSetupFinished(ok());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) list.add(new ProductDetails(p.id));
        l.onProductDetailsResponse(ok(), new QueryProductDetailsResult(list));
    }

    /** Starts no payment: the flow ends at once as cancelled, with no purchase. */
    public BillingResult launchBillingFlow(Activity a, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "stand-in: no payment"), null);
        return ok();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(ok(), new ArrayList<>(owned));
    }

    /** Drops the purchase from `owned` and answers OK on the main thread afterwards. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        owned.removeIf(p -> p.getPurchaseToken().equals(params.token));
        new Handler(Looper.getMainLooper()).post(() -> l.onConsumeResponse(ok(), params.token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        for (Purchase p : owned) if (p.getPurchaseToken().equals(params.token)) p.acknowledged = true;
        l.onAcknowledgePurchaseResponse(ok());
    }
}

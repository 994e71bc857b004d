/*
 * Wraps the Play Billing client for one-time in-app products: it connects, loads product details
 * for the ids in IapConfig, launches purchases and turns completed purchases into rewards stored
 * in Prefs. init builds the client once and connects. A successful setup runs queryProducts, which
 * fills the products map and notifies listeners, and restore, which reconciles everything the
 * account owns. Live purchases go from onPurchasesUpdated into handlePurchase, which restore also
 * uses. Remove-ads is flagged and acknowledged; a consumable is consumed first and granted in the
 * consume callback. The consuming token set is shared by both paths.
 */
package com.welrevik.bakeryblast.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.config.IapConfig;
import com.welrevik.bakeryblast.economy.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Google Play Billing wrapper for one-time products. */
public final class BillingManager {

    /**
     * Called after products load, after the ads flag changes and after each granted consumable.
     */
    public interface Listener { void onChanged(); }

    private static final String TAG = "Billing";
    /**
     * Created lazily by get(), so all callers share one client, one product map and one listener
     * list.
     */
    private static BillingManager instance;

    /**
     * Application context set by init. The purchase callbacks read Prefs through it, so init must
     * run before anything else.
     */
    private Context app;
    private BillingClient client;
    private final Map<String, ProductDetails> products = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    /** Tokens currently being consumed — prevents double-granting from restore()/onPurchasesUpdated. */
    private final Set<String> consuming = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set before startConnection and cleared when setup finishes or the service disconnects.
     * Repeated connect() calls while a connection is pending therefore do not start a second one.
     */
    private boolean connecting;

    public static synchronized BillingManager get() {
        if (instance == null) instance = new BillingManager();
        return instance;
    }

    public boolean isEnabled() { return IapConfig.ENABLED; }
    /**
     * Being connected is not enough: this stays false until queryProducts has stored at least one
     * product, including when the store returns none of the requested ids.
     */
    public boolean isReady() { return client != null && client.isReady() && !products.isEmpty(); }

    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
    /**
     * Iterates a copy, so a listener may add or remove itself inside onChanged without a
     * ConcurrentModificationException.
     */
    private void notifyChanged() { for (Listener l : new ArrayList<>(listeners)) l.onChanged(); }

    /**
     * Only the first call builds the client; later calls just retry the connection. The
     * application context keeps the client from holding an Activity.
     */
    public void init(Context c) {
        app = c.getApplicationContext();
        if (client == null) {
            client = BillingClient.newBuilder(app)
                    .setListener(this::onPurchasesUpdated)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        connect();
    }

    private void connect() {
        // Skipped when already connected or a connection is in flight; otherwise buy() and
        // restore() may both call this safely.
        if (client == null || client.isReady() || connecting) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                connecting = false;
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                    // Runs on every successful setup, so a reconnect also recovers purchases whose
                    // consume or acknowledge did not finish.
                    restore(); // recover unconsumed purchases
                } else {
                    Log.w(TAG, "setup failed: " + r.getDebugMessage());
                }
            }
            @Override public void onBillingServiceDisconnected() { connecting = false; }
        });
    }

    /**
     * With the current config this yields six ids: remove_ads, the three coin packs, the starter
     * pack and unlimited lives, all queried as INAPP.
     */
    private List<String> allIds() {
        List<String> ids = new ArrayList<>();
        ids.add(IapConfig.REMOVE_ADS_ID);
        for (IapConfig.CoinPack p : IapConfig.COIN_PACKS) ids.add(p.id);
        ids.add(IapConfig.STARTER_PACK_ID);
        ids.add(IapConfig.UNLIMITED_LIVES_ID);
        return ids;
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : allIds())
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                (r, result) -> {
                    if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.w(TAG, "products failed: " + r.getDebugMessage()); return;
                    }
                    // Cleared before refilling, so an id missing from the latest response drops
                    // out, and price() and buy() then treat it as unavailable.
                    products.clear();
                    for (ProductDetails d : result.getProductDetailsList()) products.put(d.getProductId(), d);
                    Log.i(TAG, "products: " + products.keySet());
                    notifyChanged();
                });
    }

    /** Localized price, e.g. "$2.99"; null when unavailable. */
    public String price(String productId) {
        // Uses the first one-time offer only, and returns null before products load or when a
        // product has no offer.
        ProductDetails d = products.get(productId);
        if (d == null) return null;
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = d.getOneTimePurchaseOfferDetailsList();
        if (offers == null || offers.isEmpty()) return null;
        return offers.get(0).getFormattedPrice();
    }

    public void buy(Activity a, String productId) {
        ProductDetails d = products.get(productId);
        // When the product is unknown or the client is not ready, this only starts a reconnect and
        // returns without a purchase flow or error, so the caller must retry.
        if (d == null || client == null || !client.isReady()) { connect(); return; }
        BillingFlowParams.ProductDetailsParams.Builder pd =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = d.getOneTimePurchaseOfferDetailsList();
        if (offers != null && !offers.isEmpty())
            pd.setOfferToken(offers.get(0).getOfferToken());
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(pd.build());
        client.launchBillingFlow(a, BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build());
    }

    /** Syncs the ads flag with owned purchases and re-applies unconsumed ones. */
    public void restore() {
        if (client == null || !client.isReady()) { connect(); return; }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), (r, purchases) -> {
            // On a failed query the ads flag is left as it was rather than cleared.
            if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            boolean adsRemoved = false;
            for (Purchase p : purchases) {
                // PENDING purchases are skipped here and in handlePurchase; they are handled once
                // a later update reports them PURCHASED.
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                for (String id : p.getProducts()) {
                    // The flag is recomputed from the owned list, so if remove_ads is no longer
                    // returned, the stored flag is switched off below.
                    if (IapConfig.REMOVE_ADS_ID.equals(id)) {
                        adsRemoved = true;
                        if (!p.isAcknowledged()) acknowledge(p);
                    } else if (!p.isAcknowledged()) {
                        // Unacknowledged PURCHASED consumable = item whose consume didn't complete, not yet granted.
                        handlePurchase(p);
                    }
                }
            }
            // Writes and notifies only when the flag differs, so a routine restore causes no
            // redundant UI refresh.
            if (adsRemoved != Prefs.get(app).adsRemoved()) {
                Prefs.get(app).setAdsRemoved(adsRemoved);
                notifyChanged();
            }
        });
    }

    /**
     * Results other than OK or ITEM_ALREADY_OWNED, such as a cancelled flow, change nothing.
     * ALREADY_OWNED triggers restore, which picks up a consumable stuck unconsumed.
     */
    private void onPurchasesUpdated(BillingResult r, List<Purchase> purchases) {
        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) handlePurchase(p);
        } else if (r.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            restore();
        }
    }

    private void handlePurchase(Purchase p) {
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        Prefs prefs = Prefs.get(app);
        for (String id : p.getProducts()) {
            if (IapConfig.REMOVE_ADS_ID.equals(id)) {
                prefs.setAdsRemoved(true);
                if (!p.isAcknowledged()) acknowledge(p);
                // Notifies once for each remove_ads product id in the purchase, even if the flag
                // was already set.
                notifyChanged();
            } else if (isConsumable(id)) {
                // Consume first, grant on success; the token set guards against double-fire.
                if (!consuming.add(p.getPurchaseToken())) continue;
                client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                        (r, token) -> {
                            // The token is released before the result is checked, so a failed
                            // consume can be retried by a later restore.
                            consuming.remove(token);
                            if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Granting only after a successful consume keeps rewards
                                // one-to-one with consumed purchases, so a crash before this point
                                // leaves the purchase for restore to redo.
                                grant(id);
                                Prefs.get(app).addStat("purchases", 1);
                                notifyChanged();
                            } else {
                                // Not granted, not consumed → recoverable via restore().
                                Log.w(TAG, "consume failed, will retry on next restore: " + r.getDebugMessage());
                            }
                        });
            }
        }
    }

    /**
     * Anything other than the starter pack, unlimited lives or a configured coin pack is not
     * consumable; handlePurchase then neither consumes nor grants it.
     */
    private boolean isConsumable(String id) {
        if (IapConfig.STARTER_PACK_ID.equals(id)) return true;
        if (IapConfig.UNLIMITED_LIVES_ID.equals(id)) return true;
        for (IapConfig.CoinPack p : IapConfig.COIN_PACKS) if (p.id.equals(id)) return true;
        return false;
    }

    /** Apply a purchase's reward — shared by the live flow and restore()/recovery. */
    private void grant(String id) {
        // Example: starter_pack adds 3000 coins and 2 of each booster id 0 to 6 (14 boosters),
        // refills lives and marks the pack bought. coins_medium adds 5000 coins and 1 of booster
        // id 1.
        Prefs prefs = Prefs.get(app);
        if (IapConfig.STARTER_PACK_ID.equals(id)) {
            prefs.addCoins(IapConfig.STARTER_PACK_COINS);
            for (int b = 0; b < GameConfig.BOOSTER_COUNT; b++)
                prefs.addBooster(b, IapConfig.STARTER_PACK_BOOSTERS_EACH);
            prefs.refillLives();
            prefs.setStarterPackBought();
        } else if (IapConfig.UNLIMITED_LIVES_ID.equals(id)) {
            prefs.addUnlimitedLivesHours(IapConfig.UNLIMITED_LIVES_HOURS);
        } else {
            for (IapConfig.CoinPack pack : IapConfig.COIN_PACKS) {
                if (pack.id.equals(id)) {
                    prefs.addCoins(pack.coins);
                    // A bonusBooster of -1 means coins only; bonusAmount is then ignored.
                    if (pack.bonusBooster >= 0) prefs.addBooster(pack.bonusBooster, pack.bonusAmount);
                }
            }
        }
    }

    /**
     * The result is ignored. An unacknowledged remove_ads purchase is acknowledged again on the
     * next restore.
     */
    private void acknowledge(Purchase p) {
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(p.getPurchaseToken()).build(), r -> {});
    }

}

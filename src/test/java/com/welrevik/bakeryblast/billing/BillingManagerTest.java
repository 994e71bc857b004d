/*
 * Tests in-app purchases (J20) through BillingManager on the Play Billing stand-in: products load
 * with prices, a launched flow grants nothing, a purchase completed by test code grants its reward
 * once, and restore re-applies what the account owns and syncs the remove-ads flag.
 */
package com.welrevik.bakeryblast.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.economy.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Response code for a successful result. The test passes it itself when it reports purchase
     * updates to the manager's listener.
     */
    private static final int OK = BillingClient.BillingResponseCode.OK;
    /**
     * Purchase state that counts as paid. The PENDING purchase in the first test does not count as
     * paid and must grant nothing.
     */
    private static final int BOUGHT = Purchase.PurchaseState.PURCHASED;
    private Activity activity;
    private Prefs prefs;
    private BillingManager billing;
    private BillingClient client;

    /**
     * Reads a declared field by reflection, setting it to null first when clear is true. A null
     * object reaches a static field, which is how setUp resets the singletons.
     */
    static Object field(Class<?> c, Object o, String name, boolean clear) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (clear) f.set(o, null);
        return f.get(o);
    }

    @Before public void setUp() throws Exception {
        // Both singletons are reset before each test so coins, boosters and billing state from an
        // earlier test do not carry over. Prefs is cleared before Prefs.get so that it is rebuilt
        // on this test's activity.
        field(BillingManager.class, null, "instance", true);
        field(Prefs.class, null, "instance", true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = Prefs.get(activity);
        billing = BillingManager.get();
        billing.init(activity);
        // The manager's private client is taken out so tests can edit what the account owns and
        // call the listener the manager registered with it.
        client = (BillingClient) field(BillingManager.class, billing, "client", false);
    }

    /** The store reports a finished purchase flow; the account owns what was bought. */
    private void deliver(Purchase p) {
        // The purchase goes into owned before the listener is called, so any lookup of owned
        // purchases during handling already finds it.
        client.owned.add(p);
        report(p);
    }

    /**
     * Reports only this purchase with an OK result and leaves owned as it is; called alone, it
     * repeats a token that was already delivered.
     */
    private void report(Purchase p) {
        client.listener.onPurchasesUpdated(new BillingResult(OK, ""), Collections.singletonList(p));
    }

    /**
     * Runs the tasks queued on the main looper, so any work the manager posts there finishes
     * before the asserts.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void productsLoadAndNothingIsGrantedUnpaid() {
        assertTrue(billing.isReady());
        assertNotNull(billing.price("coins_small"));
        assertNotNull(billing.price("remove_ads"));
        assertNull(billing.price("no_such_product"));
        int coins = prefs.coins();
        billing.buy(activity, "coins_large");
        // A PENDING purchase for a different product than the one launched; neither the launch nor
        // this delivery may add coins or count as a purchase.
        deliver(new Purchase("coins_small", "p1", Purchase.PurchaseState.PENDING, false));
        idle();
        assertEquals(coins, prefs.coins());
        assertEquals(0, prefs.stat("purchases"));
    }

    @Test public void completedPurchasesGrantTheirRewardOnce() {
        int coins = prefs.coins(), pin = prefs.booster(GameConfig.BOOSTER_ROLLING_PIN);
        Purchase medium = new Purchase("coins_medium", "t1", BOUGHT, false);
        deliver(medium);
        report(medium); // same token again while its consume is in flight
        idle();
        // coins_medium grants 5000 coins and one rolling pin, and the purchase is counted once
        // although its token was reported twice.
        assertEquals(coins + 5000, prefs.coins());
        assertEquals(pin + 1, prefs.booster(GameConfig.BOOSTER_ROLLING_PIN));
        assertEquals(1, prefs.stat("purchases"));
        assertTrue(client.owned.isEmpty()); // consumed

        // A life is used first, so the later check that lives are 5 shows the starter pack brought
        // them back.
        prefs.useLife();
        int hammer = prefs.booster(GameConfig.BOOSTER_HAMMER);
        deliver(new Purchase("starter_pack", "t2", BOUGHT, false));
        idle();
        // starter_pack adds 3000 coins on top of the earlier 5000 (8000 in all), two hammers and
        // two rolling pins (pin + 3 with the one from coins_medium).
        assertEquals(coins + 8000, prefs.coins());
        assertEquals(hammer + 2, prefs.booster(GameConfig.BOOSTER_HAMMER));
        assertEquals(pin + 3, prefs.booster(GameConfig.BOOSTER_ROLLING_PIN));
        assertEquals(5, prefs.lives());
        assertTrue(prefs.starterPackBought());
        deliver(new Purchase("lives_unlimited_24h", "t3", BOUGHT, false));
        idle();
        assertTrue(prefs.unlimitedLives());

        Purchase noAds = new Purchase("remove_ads", "t4", BOUGHT, false);
        deliver(noAds);
        idle();
        assertTrue(prefs.adsRemoved());
        // remove_ads is acknowledged rather than consumed, and coins stay at coins + 8000, so it
        // grants no coins.
        assertTrue(noAds.isAcknowledged());
        assertEquals(coins + 8000, prefs.coins());
    }

    @Test public void restoreReappliesOwnedPurchasesAndSyncsTheAdsFlag() {
        int coins = prefs.coins();
        Purchase noAds = new Purchase("remove_ads", "r1", BOUGHT, false);
        // Owned purchases are put in place with no listener call, so only restore can apply them.
        client.owned.add(noAds);
        client.owned.add(new Purchase("coins_small", "r2", BOUGHT, false));
        billing.restore();
        idle();
        // coins_small is worth 1500 coins; one restore applied it and set the ads flag.
        assertEquals(coins + 1500, prefs.coins());
        assertTrue(prefs.adsRemoved());
        assertTrue(noAds.isAcknowledged());
        billing.restore(); // nothing left to re-apply
        idle();
        // The second restore adds nothing, because the first one consumed coins_small while
        // remove_ads stays owned.
        assertEquals(coins + 1500, prefs.coins());

        client.owned.clear(); // remove_ads no longer owned (refunded)
        billing.restore();
        // No idle call comes before this check, so the flag is cleared by the time restore
        // returns.
        assertFalse(prefs.adsRemoved());

        client.owned.add(new Purchase("coins_small", "r3", BOUGHT, false));
        // An ITEM_ALREADY_OWNED result with a null list makes the manager re-apply what is owned,
        // adding a second 1500 coins for coins + 3000 in all.
        client.listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
        idle();
        assertEquals(coins + 3000, prefs.coins());
    }
}

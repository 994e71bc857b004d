/*
 * Tests ads (J19) through AdManager on the Mobile Ads and consent stand-ins: the consent step
 * starts the SDK and loads a rewarded ad, a shown rewarded ad pays, banners are not duplicated and
 * go with remove-ads, and interstitials follow the pacing rules kept in Prefs.
 */
package com.welrevik.bakeryblast.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.welrevik.bakeryblast.economy.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Activity activity;
    private Prefs prefs;
    private AdManager ads;

    @Before public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {AdManager.class, Prefs.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = Prefs.get(activity);
        ads = AdManager.get();
    }

    /** init starts the SDK on its own thread, which posts the ad loads back to the main thread. */
    private void initAds() throws InterruptedException {
        boolean[] ready = {false};
        ads.init(activity, () -> ready[0] = true);
        assertTrue(ready[0]);
        for (int i = 0; i < 500 && !ads.isRewardedReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ads.isRewardedReady());
    }

    @Test public void consentStartsAdsAndRewardedAdPays() throws Exception {
        Boolean[] reward = {null};
        ads.showRewarded(activity, g -> reward[0] = g); // no ad yet
        assertEquals(false, reward[0]);
        initAds();
        assertTrue(ads.isPrivacyOptionsRequired(activity));
        ads.showRewarded(activity, g -> reward[0] = g);
        assertEquals(true, reward[0]);
        assertTrue(prefs.lastInterstitialTime() > 0);
        assertTrue(ads.isRewardedReady()); // reloaded for next time
    }

    @Test public void bannerIsSingleAndGoesWithRemoveAds() throws Exception {
        FrameLayout box = new FrameLayout(activity);
        ads.showBanner(activity, box);
        assertEquals(0, box.getChildCount()); // SDK not started
        initAds();
        ads.showBanner(activity, box);
        ads.showBanner(activity, box);
        assertEquals(1, box.getChildCount());
        assertTrue(box.getChildAt(0) instanceof AdView);
        prefs.setAdsRemoved(true);
        ads.resumeBanner(activity, box);
        assertEquals(0, box.getChildCount());
    }

    @Test public void interstitialPacing() throws Exception {
        initAds();
        int[] after = {0};
        Runnable done = () -> after[0]++;
        long now = System.currentTimeMillis();
        prefs.setLevelsSinceInterstitial(2);
        prefs.setLastInterstitialTime(now - 60_000);
        ads.onLevelFinished(activity, 5, done); // too early a level
        assertEquals(3, prefs.levelsSinceInterstitial());
        prefs.setLastInterstitialTime(now - 59_000);
        ads.onLevelFinished(activity, 6, done); // too soon
        assertEquals(4, prefs.levelsSinceInterstitial());
        prefs.setLevelsSinceInterstitial(1);
        prefs.setLastInterstitialTime(now - 60_000);
        ads.onLevelFinished(activity, 6, done); // second level since the last one
        assertEquals(2, prefs.levelsSinceInterstitial());
        ads.onLevelFinished(activity, 6, done); // third: shown and closed
        assertEquals(0, prefs.levelsSinceInterstitial());
        assertTrue(prefs.lastInterstitialTime() >= now);
        assertEquals(4, after[0]);

        prefs.setLevelsSinceInterstitial(2); // a new ad was loaded after the close
        prefs.setLastInterstitialTime(now - 60_000);
        ads.onLevelFinished(activity, 7, done);
        assertEquals(0, prefs.levelsSinceInterstitial());
        prefs.setAdsRemoved(true);
        prefs.setLevelsSinceInterstitial(2);
        prefs.setLastInterstitialTime(now - 60_000);
        ads.onLevelFinished(activity, 8, done);
        assertEquals(3, prefs.levelsSinceInterstitial());
        assertEquals(6, after[0]);
    }
}

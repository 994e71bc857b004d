/*
 * Gates ads behind the consent step and then serves banner, interstitial and rewarded ads from one
 * shared instance. init asks for consent info and may show the consent form. Each way out of that
 * step, and consent kept from an earlier session, leads to startSdk. startSdk starts the SDK once,
 * then preloads an interstitial (unless ads were removed) and a rewarded ad. Each full-screen ad
 * is held in one field, handed out once when shown and reloaded after it closes or fails to show.
 * Banners live as the first AdView child of the caller's container, where the show, pause, resume
 * and hide calls find them.
 */
package com.welrevik.bakeryblast.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.welrevik.bakeryblast.config.AdConfig;
import com.welrevik.bakeryblast.economy.Prefs;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Wraps AdMob (banner / interstitial / rewarded) behind the UMP consent step.
 *  Banners and interstitials are skipped once the player has removed ads. */
public final class AdManager {

    /**
     * granted is true only when the reward listener fired before the ad was dismissed; it is false
     * when no ad was ready or the ad failed to show.
     */
    public interface RewardCallback { void onReward(boolean granted); }

    private static AdManager instance;
    /**
     * Lazily created singleton; synchronized so two racing first calls still build a single
     * instance, which owns all cached ads and flags.
     */
    public static synchronized AdManager get() {
        if (instance == null) instance = new AdManager();
        return instance;
    }

    private static final String TAG = "AdManager";
    /**
     * Set once by startSdk; the banner and reload paths check it so no request is made before the
     * SDK has been started.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Null means no interstitial is ready; onLevelFinished clears it before showing, so each
     * loaded ad is shown at most once.
     */
    private InterstitialAd interstitial;
    private RewardedAd rewarded;
    /**
     * Each flag is raised before a load and lowered in both load callbacks, so at most one request
     * per ad kind is in flight.
     */
    private boolean loadingInterstitial, loadingRewarded;
    /** True while the consent form may be shown over the app. */
    private volatile boolean consentFormPhase = false;

    // ---------- initialization ----------

    /** Requests consent info, shows the UMP consent form if required, then starts the SDK.
     *  {@code onReady} runs once the consent step is over, also when it failed. */
    public void init(final Activity activity, final Runnable onReady) {
        ConsentInformation ci = UserMessagingPlatform.getConsentInformation(activity);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        // Both the success and the failure callback end in startSdk and then onReady, so onReady
        // runs whether or not consent was given.
        ci.requestConsentInfoUpdate(activity, params,
                () -> {
                    consentFormPhase = true;
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                            formErr -> {
                                consentFormPhase = false;
                                // The form callback fires with or without an error; startSdk
                                // repeats the canRequestAds check, so a declined consent still
                                // reaches onReady without starting the SDK.
                                startSdk(activity); onReady.run();
                            });
                },
                err -> { Log.w(TAG, "Consent info update failed: " + err.getMessage());
                         startSdk(activity); onReady.run(); });
        // Consent from an earlier session may already allow ads: start right away.
        if (ci.canRequestAds()) startSdk(activity);
    }

    /** The consent form phase is in progress. */
    public boolean isConsentFormPhase() { return consentFormPhase; }

    private void startSdk(Activity activity) {
        // The consent check comes before getAndSet, so a refusal leaves initialized false and a
        // later call can still start the SDK; getAndSet lets only the first of the early call and
        // the callback call go through.
        if (!UserMessagingPlatform.getConsentInformation(activity).canRequestAds()) return;
        if (initialized.getAndSet(true)) return;
        final Context app = activity.getApplicationContext();
        // Test devices must be configured before initialize().
        if (AdConfig.TEST_DEVICE_IDS.length > 0) {
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(Arrays.asList(AdConfig.TEST_DEVICE_IDS)).build());
        }
        // Initialize off the main thread, then preload ads on the UI thread.
        new Thread(() -> MobileAds.initialize(app, status -> activity.runOnUiThread(() -> {
            // The interstitial preload honours the ad-removal flag; the rewarded ad is loaded
            // either way, and showRewarded has no such check either.
            if (!Prefs.get(app).adsRemoved()) loadInterstitial(app);
            loadRewarded(app);
        }))).start();
    }

    /** Whether the privacy-options entry point has to be offered. */
    public boolean isPrivacyOptionsRequired(Activity a) {
        // Any status other than REQUIRED, including an unknown one, yields false.
        return UserMessagingPlatform.getConsentInformation(a).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptions(Activity a) {
        // Errors from the privacy form are ignored.
        UserMessagingPlatform.showPrivacyOptionsForm(a, err -> { });
    }

    /**
     * Checks only the ad-removal purchase flag; callers check initialized themselves.
     */
    private boolean fullAdsAllowed(Context c) {
        return !Prefs.get(c).adsRemoved();
    }

    // ---------- banner (adaptive, bottom) ----------

    /** Requests and shows an anchored adaptive banner (width capped at 468dp);
     *  load failures are only logged. */
    public void showBanner(Activity a, ViewGroup container) {
        // Returns silently when ads were removed, the SDK has not been started, or the activity is
        // finishing.
        if (!fullAdsAllowed(a) || !initialized.get() || a.isFinishing()) return;
        hideBanner(container); // drop any earlier banner so none are duplicated
        AdView adView = new AdView(a);
        adView.setAdUnitId(AdConfig.BANNER_ID);
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // Converts pixels to dp, e.g. 1080 px at density 2.625 gives 411 dp; a 1600 px, density 2
        // tablet gives 800 dp, which the cap below cuts to 468.
        int widthDp = (int) (dm.widthPixels / dm.density);
        AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(a,
                Math.min(widthDp, 468));
        adView.setAdSize(size);
        // The view joins the container before loading; on a load failure it stays there empty
        // until hideBanner.
        container.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override public void onAdFailedToLoad(LoadAdError error) {
                Log.w(TAG, "Banner failed: " + error.getCode() + " " + error.getMessage());
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** The first AdView inside the container (null if none). */
    private static AdView bannerIn(ViewGroup container) {
        // A null container makes pause, resume and hide no-ops.
        if (container == null) return null;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only the first AdView is found; since showBanner hides the old banner first, there
            // is at most one.
            if (container.getChildAt(i) instanceof AdView) return (AdView) container.getChildAt(i);
        }
        return null;
    }

    /** Resume an already created banner without reloading; removes it if ads were removed meanwhile. */
    public void resumeBanner(Activity a, ViewGroup container) {
        AdView ad = bannerIn(container);
        if (ad == null) return;
        // If ads were removed after the banner was created, the banner is destroyed instead of
        // resumed.
        if (fullAdsAllowed(a)) ad.resume(); else hideBanner(container);
    }

    public void pauseBanner(ViewGroup container) {
        AdView ad = bannerIn(container);
        if (ad != null) ad.pause();
    }

    public void hideBanner(ViewGroup container) {
        AdView ad = bannerIn(container);
        if (ad != null) ad.destroy(); // releases the ad's resources
        // Removes every child of the container, not only the AdView.
        if (container != null) container.removeAllViews();
    }

    // ---------- interstitial ----------

    private void loadInterstitial(Context c) {
        if (loadingInterstitial || interstitial != null) return;
        loadingInterstitial = true;
        InterstitialAd.load(c, AdConfig.INTERSTITIAL_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(InterstitialAd ad) {
                        interstitial = ad;
                        loadingInterstitial = false;
                    }
                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        Log.w(TAG, "Interstitial failed: " + error.getCode() + " " + error.getMessage());
                        loadingInterstitial = false;
                    }
                });
    }

    /** Called whenever a level is finished. May show an interstitial (from level 6, every 3rd
     *  level, at most once a minute); {@code after} runs when the ad closes, or at once if none is shown. */
    public void onLevelFinished(final Activity a, int levelNumber, final Runnable after) {
        Prefs p = Prefs.get(a);
        // Counts the level just finished, e.g. stored 2 gives 3.
        int since = p.levelsSinceInterstitial() + 1;
        long elapsedMs = System.currentTimeMillis() - p.lastInterstitialTime();
        // Example: level 8, stored count 2 (since 3), last interstitial 90 s ago and ads not
        // removed gives true. At level 5, or only 40 s after the last one, it gives false and the
        // count is saved as 3.
        boolean show = fullAdsAllowed(a)
                && levelNumber >= AdConfig.INTERSTITIAL_MIN_LEVEL
                && since >= AdConfig.INTERSTITIAL_EVERY_N_LEVELS
                && elapsedMs >= AdConfig.INTERSTITIAL_MIN_INTERVAL_SEC * 1000L;
        // When the rules allow a show but no ad is loaded, the count still grows, so the next
        // finished level qualifies again.
        if (!show || interstitial == null) {
            p.setLevelsSinceInterstitial(since);
            // A missing ad is requested only when ads are allowed and the SDK has been started.
            if (interstitial == null && fullAdsAllowed(a) && initialized.get()) {
                loadInterstitial(a.getApplicationContext());
            }
            after.run();
            return;
        }
        // Counter and time are reset before show, so even a failed show starts a new wait of three
        // levels and one minute.
        p.setLevelsSinceInterstitial(0);
        p.setLastInterstitialTime(System.currentTimeMillis());
        final InterstitialAd ad = interstitial;
        interstitial = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                // Both the dismissed and the failed-to-show path queue the next load and then run
                // after.
                loadInterstitial(a.getApplicationContext());
                after.run();
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                loadInterstitial(a.getApplicationContext());
                after.run();
            }
        });
        ad.show(a);
    }

    // ---------- rewarded ----------

    private void loadRewarded(Context c) {
        // Same single-flight guard as loadInterstitial.
        if (loadingRewarded || rewarded != null) return;
        loadingRewarded = true;
        RewardedAd.load(c, AdConfig.REWARDED_ID, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(RewardedAd ad) {
                        rewarded = ad;
                        loadingRewarded = false;
                    }
                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        Log.w(TAG, "Rewarded failed: " + error.getCode() + " " + error.getMessage());
                        loadingRewarded = false;
                    }
                });
    }

    /**
     * True from a successful load until showRewarded takes the ad.
     */
    public boolean isRewardedReady() { return rewarded != null; }

    /** Shows a rewarded ad; callback reports whether the reward was earned. */
    public void showRewarded(final Activity a, final RewardCallback cb) {
        if (!isRewardedReady()) {
            // Tries to fetch an ad for next time, but reports no reward at once.
            if (initialized.get()) loadRewarded(a.getApplicationContext());
            cb.onReward(false);
            return;
        }
        final RewardedAd ad = rewarded;
        rewarded = null;
        // A one-element array lets the reward lambda set a flag that the dismiss callback reads
        // later.
        final boolean[] earned = {false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                // a watched rewarded ad also delays the next interstitial
                Prefs.get(a).setLastInterstitialTime(System.currentTimeMillis());
                // The watch time was also stored as lastInterstitialTime just above, so a watched
                // rewarded ad pushes back the next interstitial.
                loadRewarded(a.getApplicationContext());
                cb.onReward(earned[0]);
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                loadRewarded(a.getApplicationContext());
                cb.onReward(false); // never grant a reward without a watched ad
            }
        });
        // The reward listener only records the reward; it is granted in the dismiss callback.
        ad.show(a, rewardItem -> earned[0] = true);
    }
}

/*
 * Compile-time constants for ads: a master switch, one ad unit id per format, interstitial pacing,
 * banner placement toggles, registered test devices and a consent debug switch for GDPR testing.
 */
package com.welrevik.bakeryblast.config;

/** Ads & privacy config. Uses Google's official TEST ad units until you set real IDs. */
public final class AdConfig {
    private AdConfig() {}

    /** Master switch for ads. */
    public static final boolean ADS_ENABLED = true;

    // ---- Google official test ad unit IDs (replace for release) ----
    public static final String BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    /**
     * Full-screen ad unit, governed by the pacing constants below.
     */
    public static final String INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
    public static final String REWARDED_ID = "ca-app-pub-3940256099942544/5224354917";

    /** Pacing: interstitial after the Nth level completion AND after min interval. */
    public static final int INTERSTITIAL_EVERY_N_LEVELS = 3;
    /**
     * In seconds, so 60 means at least one minute between two interstitials.
     */
    public static final int INTERSTITIAL_MIN_INTERVAL_SEC = 60;
    /** Never show interstitials before this level. */
    public static final int INTERSTITIAL_MIN_LEVEL = 6;

    /** Banner placement toggles. */
    public static final boolean BANNER_ON_MENU = true;
    public static final boolean BANNER_ON_MAP = true;

    /** Test device hashed IDs for test ads on devices. */
    public static final String[] TEST_DEVICE_IDS = new String[] {};

    // ---- GDPR / UMP ----
    /** Debug: treat the device as located in the EEA when testing consent. */
    public static final boolean CONSENT_DEBUG_EEA = false;
}

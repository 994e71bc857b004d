/*
 * Product ids and reward amounts for in-app purchases. BillingManager queries these ids, treats
 * every id except REMOVE_ADS_ID as consumable, and its grant step reads the amounts below. Ids
 * must match the store listing, or the product drops out of the loaded product map.
 */
package com.welrevik.bakeryblast.config;

/**
 * In-app purchases. IDs must match Play Console "Managed product" IDs exactly.
 */
public final class IapConfig {
    private IapConfig() {}

    /** Master switch. */
    public static final boolean ENABLED = true;

    // ---- Product IDs (Play Console) ----
    public static final String REMOVE_ADS_ID = "remove_ads";       // non-consumable
    public static final String STARTER_PACK_ID = "starter_pack";   // consumable
    /**
     * Both purchase and restore add UNLIMITED_LIVES_HOURS to the timer, not a value taken from
     * this id.
     */
    public static final String UNLIMITED_LIVES_ID = "lives_unlimited_24h"; // consumable (buys a 24h unlimited-lives timer)

    /** When to (first) offer the Starter Pack. */
    public static final int STARTER_PACK_SHOW_AT_LEVEL = 8;

    // ---- Starter Pack contents ---- (booster order: see GameConfig.BOOSTER_*)
    public static final int STARTER_PACK_COINS = 3000;
    public static final int STARTER_PACK_BOOSTERS_EACH = 2; // of each of the 7 boosters (14 total)
    // ---- Unlimited Lives ----
    public static final int UNLIMITED_LIVES_HOURS = 24;

    // ---- Coin packs (consumable). bonusBooster: booster id to also grant, or -1. ----
    public static final CoinPack[] COIN_PACKS = {
            new CoinPack(
                    "coins_small", 1500, -1, 0
            ),
            new CoinPack(
                    "coins_medium", 5000, GameConfig.BOOSTER_ROLLING_PIN, 1
            ),
            new CoinPack(
                    "coins_large", 15000, GameConfig.BOOSTER_RAINBOW, 3
            ),
    };

    /**
     * An immutable pack definition with a package-private constructor, so only the config package
     * builds packs. grant() matches a purchase against id, adds coins, and adds bonusAmount of
     * bonusBooster unless that is -1.
     */
    public static final class CoinPack {
        public final String id;
        public final int coins;
        public final int bonusBooster;
        public final int bonusAmount;

        CoinPack(String id, int coins, int bonusBooster, int bonusAmount) {
            this.id = id;
            this.coins = coins;
            this.bonusBooster = bonusBooster;
            this.bonusAmount = bonusAmount;
        }
    }
}

/*
 * Constants for the core game: economy, lives, boosters, scoring, progression, daily rewards, the
 * wheel, the star chest, links and animation timings. Several arrays are indexed by booster id, so
 * the booster id constants, BOOSTER_COUNT and those array lengths must stay in step.
 * BillingManager's starter pack reward loops over ids 0 to BOOSTER_COUNT - 1.
 */
package com.welrevik.bakeryblast.config;

/**
 * Gameplay tuning — everything related to the core match-3 game.
 * All fields are public static constants.
 */
public final class GameConfig {
    private GameConfig() {}

    /** Total levels. */
    public static final int LEVEL_COUNT = 150;

    // ===================================================================
    // Economy
    // ===================================================================
    public static final int START_COINS = 500;
    public static final int FREE_COINS_PER_DAY = 5;
    public static final int FREE_COINS_REWARD = 100;
    /**
     * Three entries, read by index.
     */
    public static final int[] WIN_COINS = {20, 40, 80};
    /** Order = booster ids 0..6: Hammer, Rolling Pin, Spoon, Shuffle, Extra Moves, Striped, Rainbow. */
    public static final int[] BOOSTER_PRICE = {300, 500, 400, 200, 400, 300, 600};
    /**
     * Starting stock per booster id. Rainbow (id 6) starts at 0.
     */
    public static final int[] STARTING_BOOSTERS = {3, 1, 1, 2, 1, 1, 0};

    // ===================================================================
    // Lives
    // ===================================================================
    public static final boolean LIVES_ENABLED = true;
    public static final int MAX_LIVES = 5;
    /**
     * In minutes.
     */
    public static final int LIFE_REGEN_MINUTES = 30;

    // ===================================================================
    // Boosters & power-ups
    // ===================================================================
    /** Permanent booster ids (Prefs inventory). */
    public static final int BOOSTER_HAMMER = 0;
    public static final int BOOSTER_ROLLING_PIN = 1;
    public static final int BOOSTER_SPOON = 2;
    public static final int BOOSTER_SHUFFLE = 3;
    public static final int BOOSTER_EXTRA_MOVES = 4;
    public static final int BOOSTER_STRIPED = 5;
    public static final int BOOSTER_RAINBOW = 6;
    /** Count of permanent booster types. */
    public static final int BOOSTER_COUNT = 7;
    /** Number of in-game booster types. */
    public static final int IN_GAME_BOOSTER_COUNT = 4;

    public static final int EXTRA_MOVES_COST = 900;
    public static final int EXTRA_MOVES_AMOUNT = 5;
    public static final int EXTRA_TIME_AMOUNT = 15;
    public static final int REFILL_LIVES_COST = 500;
    /** Moves granted by the pre-level "Extra Moves" booster. */
    public static final int PRE_LEVEL_EXTRA_MOVES = 5;

    // ===================================================================
    // Board
    // ===================================================================
    /** Idle seconds before a hint move pulses. */
    public static final int HINT_DELAY_SEC = 6;

    // ===================================================================
    // Scoring
    // ===================================================================
    public static final int SCORE_MATCH_3 = 60;
    public static final int SCORE_MATCH_4 = 120;
    public static final int SCORE_MATCH_5 = 200;
    public static final int SCORE_SPECIAL_PIECE = 60;
    /**
     * Cap on the chain multiplier.
     */
    public static final int MAX_CHAIN_MULTIPLIER = 5;
    public static final int SCORE_ICING_LAYER = 1000;
    public static final int SCORE_CRATE_LAYER = 500;
    public static final int SCORE_INGREDIENT = 10000;

    // ===================================================================
    // Progression
    // ===================================================================
    public static final int LEVELS_PER_EPISODE = 30;
    public static final int FIRST_WIN_MULTIPLIER = 2;
    public static final int RATE_US_AFTER_LEVEL = 10;

    // ===================================================================
    // Rewards / features (daily reward, lucky wheel, star chest, flags)
    // ===================================================================
    public static final int TUTORIAL_LEVELS = 5;
    public static final boolean DAILY_REWARD_ENABLED = true;
    /** Day rewards: [0] coins, [1] booster id (-1 none), [2] booster amount. */
    public static final int[][] DAILY_REWARDS = {
            {50, -1, 0}, {100, -1, 0}, {0, BOOSTER_HAMMER, 1}, {150, -1, 0},
            {0, BOOSTER_ROLLING_PIN, 1}, {250, -1, 0}, {500, BOOSTER_RAINBOW, 1},
    };
    public static final boolean LUCKY_WHEEL_ENABLED = true;
    public static final int WHEEL_AD_SPINS_PER_DAY = 2;
    /** Wheel prize sectors: {coins, booster id (-1 none), lives}; a booster sector gives one. */
    public static final int[][] WHEEL_PRIZES = {
            {50, -1, 0}, {100, -1, 0}, {0, 0, 0}, {200, -1, 0},
            {0, -1, 1}, {500, -1, 0}, {0, 1, 0}, {1000, -1, 0},
    };
    public static final boolean STAR_CHEST_ENABLED = true;
    /**
     * Star chest contents: 300 coins and 2 boosters.
     */
    public static final int STAR_CHEST_STARS = 25;
    public static final int STAR_CHEST_COINS = 300;
    public static final int STAR_CHEST_BOOSTERS = 2;
    public static final boolean ACHIEVEMENTS_ENABLED = true;

    // External links
    public static final String PRIVACY_POLICY_URL = "https://example.com/privacy";
    public static final String SUPPORT_EMAIL = "support@example.com";
    public static final String MORE_GAMES_URL = "https://play.google.com/store/apps/developer?id=WelreVik";
    public static final String RATE_URL = "";

    // ===================================================================
    // Animation timings (ms) — all visual timings in one place
    // ===================================================================
    public static final int ANIM_SWAP_MS = 140;
    /** Per-cell fall duration. */
    public static final int ANIM_FALL_CELL_MS = 70;
    public static final int ANIM_POP_MS = 180;
    public static final int ANIM_BAKERS_BONUS_STEP_MS = 350;
    public static final int ANIM_SHUFFLE_MS = 500;
}

/*
 * Keeps all meta-game state in one private SharedPreferences file, reached through a single lazily
 * created instance from get. Each method reads a value with a default and writes it back through
 * an editor with apply, so later reads in the process see the new value at once. Time-based
 * features use wall-clock millis: lives regenerate from a stored timestamp, and daily limits
 * compare a stored local day number from today(). Counters under the stat_ prefix feed
 * Achievements.progress.
 */
package com.welrevik.bakeryblast.economy;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrevik.bakeryblast.config.GameConfig;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Single persistence layer for all meta game data (coins, lives, boosters,
 * levels, stars, achievements, chest, daily, spins, settings, ads).
 */
public final class Prefs {

    private static Prefs instance;
    private final SharedPreferences sp;

    /**
     * Uses the application context so the instance does not hold on to the caller's Activity.
     * Starting coins, lives and boosters are seeded only when no coins key exists, and
     * GameConfig.STARTING_BOOSTERS must have at least BOOSTER_COUNT entries.
     */
    private Prefs(Context c) {
        sp = c.getApplicationContext().getSharedPreferences("bakery_blast", Context.MODE_PRIVATE);
        if (!sp.contains("coins")) {
            SharedPreferences.Editor e = sp.edit()
                    .putInt("coins", GameConfig.START_COINS)
                    .putInt("lives", GameConfig.MAX_LIVES)
                    .putLong("life_time", System.currentTimeMillis());
            for (int i = 0; i < GameConfig.BOOSTER_COUNT; i++)
                e.putInt("booster_" + i, GameConfig.STARTING_BOOSTERS[i]);
            e.apply();
        }
    }

    /**
     * synchronized so that concurrent first calls build only one instance; the Context passed on
     * later calls is ignored.
     */
    public static synchronized Prefs get(Context c) {
        if (instance == null) instance = new Prefs(c);
        return instance;
    }

    /**
     * Day number in the device's current time zone: the zone offset at now is added before
     * dividing, so the value changes at local midnight. With a +3h offset, 22:00 UTC already
     * counts as the next day.
     */
    public static long today() {
        long now = System.currentTimeMillis();
        return TimeUnit.MILLISECONDS.toDays(now + TimeZone.getDefault().getOffset(now));
    }

    /* ---------------- coins ---------------- */
    public int coins() { return sp.getInt("coins", GameConfig.START_COINS); }
    /**
     * Clamps at 0, so removing more than the balance empties it instead of going negative. Only
     * positive amounts count toward coins_earned.
     */
    public void addCoins(int n) {
        sp.edit().putInt("coins", Math.max(0, coins() + n)).apply();
        if (n > 0) addStat("coins_earned", n);
    }
    /**
     * Checks the balance first, so a refused spend changes nothing. The negative addCoins call
     * does not touch coins_earned.
     */
    public boolean spendCoins(int n) {
        if (coins() < n) return false;
        addCoins(-n);
        return true;
    }

    /* ---------------- lives ---------------- */
    public int lives() {
        // While unlimited lives are active, the count reads as 5 and stored values are left alone.
        if (unlimitedLives()) return 5;
        int l = sp.getInt("lives", GameConfig.MAX_LIVES);
        // A full count needs no regeneration, so life_time is not touched.
        if (l >= GameConfig.MAX_LIVES) return l;
        long regen = TimeUnit.MINUTES.toMillis(GameConfig.LIFE_REGEN_MINUTES);
        long last = sp.getLong("life_time", System.currentTimeMillis());
        long diff = System.currentTimeMillis() - last;
        // Grants one life per whole 30-minute interval and moves life_time forward by exactly
        // those intervals, so the leftover time still counts toward the next life. Once lives are
        // full, the clock resets to now. With 2 lives and 75 minutes elapsed, add is 2, lives
        // become 4, and life_time moves 60 minutes forward, leaving 15 minutes credited.
        if (diff >= regen) {
            int add = (int) (diff / regen);
            l = Math.min(GameConfig.MAX_LIVES, l + add);
            long newTime = l >= GameConfig.MAX_LIVES ? System.currentTimeMillis() : last + add * regen;
            sp.edit().putInt("lives", l).putLong("life_time", newTime).apply();
        }
        return l;
    }
    /** ms until next life, 0 when full. */
    public long nextLifeIn() {
        // Calls lives() first so any due regeneration has already moved life_time. The result is
        // the rest of the current interval, floored at 0.
        if (lives() >= GameConfig.MAX_LIVES) return 0;
        long regen = TimeUnit.MINUTES.toMillis(GameConfig.LIFE_REGEN_MINUTES);
        return Math.max(0, sp.getLong("life_time", System.currentTimeMillis()) + regen - System.currentTimeMillis());
    }
    public boolean useLife() {
        if (unlimitedLives()) return true;
        int l = lives();
        if (l <= 0) return false;
        SharedPreferences.Editor e = sp.edit().putInt("lives", l - 1);
        // Spending from a full count starts the regeneration clock now. Otherwise the running
        // clock is kept, so partial progress is not lost.
        if (l == GameConfig.MAX_LIVES) e.putLong("life_time", System.currentTimeMillis());
        e.apply();
        return true;
    }
    public void refundLife() {
        if (unlimitedLives()) return;
        int l = lives();
        // Gives back one life without resetting life_time, and does nothing at the cap of 5.
        if (l < GameConfig.MAX_LIVES) sp.edit().putInt("lives", l + 1).apply();
    }
    public void addLives(int n) {
        int l = Math.min(GameConfig.MAX_LIVES, lives() + n);
        // Unlike refundLife, this restarts the regeneration clock, which discards partial progress
        // toward the next life.
        sp.edit().putInt("lives", l).putLong("life_time", System.currentTimeMillis()).apply();
    }
    public void refillLives() {
        sp.edit().putInt("lives", GameConfig.MAX_LIVES).putLong("life_time", System.currentTimeMillis()).apply();
    }

    // ВЕЧНЫЕ ЖИЗНИ
    public boolean unlimitedLives() { return sp.getLong("unlimited_until", 0) > System.currentTimeMillis(); }
    public long unlimitedLivesUntil() { return sp.getLong("unlimited_until", 0); }
    public void addUnlimitedLivesHours(int hours) {
        // Extends from the later of now and the current expiry, so hours bought while active
        // stack: 2h left plus 24h gives 26h.
        long base = Math.max(System.currentTimeMillis(), unlimitedLivesUntil());
        sp.edit().putLong("unlimited_until", base + TimeUnit.HOURS.toMillis(hours)).apply();
    }

    /* ---------------- boosters ---------------- */
    public int booster(int type) { return sp.getInt("booster_" + type, 0); }
    /**
     * Counts never drop below 0. Any type number gets its own key, but only types 0 to 6 receive
     * starting values.
     */
    public void addBooster(int type, int n) {
        sp.edit().putInt("booster_" + type, Math.max(0, booster(type) + n)).apply();
    }
    /**
     * Returns false with no change when none are left. A successful use also counts toward
     * boosters_used.
     */
    public boolean useBooster(int type) {
        if (booster(type) <= 0) return false;
        addBooster(type, -1);
        addStat("boosters_used", 1);
        return true;
    }

    /* ---------------- levels / stars ---------------- */
    public int maxLevel() { return Math.min(GameConfig.LEVEL_COUNT, sp.getInt("max_level", 1)); }
    public int stars(int level) { return sp.getInt("stars_" + level, 0); }
    public int bestScore(int level) { return sp.getInt("score_" + level, 0); }
    public int totalStars() { return sp.getInt("total_stars", 0); }

    /** Record a win. Returns stars newly gained. */
    public int recordWin(int level, int stars, int score) {
        int prev = stars(level);
        // Only an improvement adds to total_stars, and only by the difference: replaying a 2-star
        // level with 3 stars adds 1, while 1 star adds 0.
        int gained = Math.max(0, stars - prev);
        SharedPreferences.Editor e = sp.edit();
        if (stars > prev) e.putInt("stars_" + level, stars).putInt("total_stars", totalStars() + gained);
        if (score > bestScore(level)) e.putInt("score_" + level, score);
        // The next level unlocks only when the won level is at or past the frontier, so replaying
        // older levels never lowers max_level. Winning level 150 or beyond pins it at 150.
        if (level >= maxLevel() && level < GameConfig.LEVEL_COUNT) e.putInt("max_level", level + 1);
        if (level >= GameConfig.LEVEL_COUNT) e.putInt("max_level", GameConfig.LEVEL_COUNT);
        e.apply();
        // Counts every win, replays included, as a separate write after the editor above is
        // applied.
        addStat("levels_won", 1);
        return gained;
    }
    /**
     * Only meaningful before recordWin stores a star count for that level.
     */
    public boolean isFirstWin(int level) { return stars(level) == 0; }

    /* ---------------- chest ---------------- */
    public int chestStars() { return sp.getInt("chest_stars", 0); }
    public void addChestStars(int n) { sp.edit().putInt("chest_stars", chestStars() + n).apply(); }
    public boolean openChest() {
        // Opening costs 25 stars and keeps any surplus, so 31 stars leave 6. Below 25 it returns
        // false and changes nothing.
        if (chestStars() < GameConfig.STAR_CHEST_STARS) return false;
        sp.edit().putInt("chest_stars", chestStars() - GameConfig.STAR_CHEST_STARS).apply();
        return true;
    }

    /* ---------------- daily reward ---------------- */
    public int dailyIndexAvailable() {
        long last = sp.getLong("daily_day", -1);
        long today = today();
        // -1 means the reward was already claimed today. The streak continues only if the last
        // claim was yesterday; a gap counts as 0. The index wraps over the reward table: with 7
        // rewards, a streak of 9 from yesterday gives index 2.
        if (last == today) return -1;
        int streak = sp.getInt("daily_streak", 0);
        if (last != today - 1) streak = 0;
        return streak % GameConfig.DAILY_REWARDS.length;
    }
    public int dailyStreak() {
        long last = sp.getLong("daily_day", -1);
        // Reports the stored streak only while it is alive (claimed today or yesterday). Otherwise
        // it returns 0 but leaves the stored value in place.
        if (last == today() || last == today() - 1) return sp.getInt("daily_streak", 0);
        return 0;
    }
    public int claimDaily() {
        int idx = dailyIndexAvailable();
        if (idx < 0) return -1;
        long last = sp.getLong("daily_day", -1);
        // Uses the same continuation rule as dailyIndexAvailable, so the stored streak restarts at
        // 1 after a gap. It is not wrapped and keeps growing past the table length.
        int streak = (last == today() - 1) ? sp.getInt("daily_streak", 0) : 0;
        sp.edit().putLong("daily_day", today()).putInt("daily_streak", streak + 1).apply();
        addStat("daily_claimed", 1);
        return idx;
    }

    /* ---------------- wheel ---------------- */
    public boolean freeSpinAvailable() { return sp.getLong("spin_day", -1) != today(); }
    public int adSpinsLeftToday() {
        long day = sp.getLong("spin_ad_day", -1);
        // Up to 2 ad spins per day. A stale stored day means a fresh allowance, and useAdSpin
        // restarts the count at 1 on a new day.
        if (day != today()) return GameConfig.WHEEL_AD_SPINS_PER_DAY;
        return Math.max(0, GameConfig.WHEEL_AD_SPINS_PER_DAY - sp.getInt("spin_ad_count", 0));
    }
    public void useFreeSpin() { sp.edit().putLong("spin_day", today()).apply(); addStat("spins", 1); }
    public void useAdSpin() {
        long day = sp.getLong("spin_ad_day", -1);
        int count = day == today() ? sp.getInt("spin_ad_count", 0) : 0;
        sp.edit().putLong("spin_ad_day", today()).putInt("spin_ad_count", count + 1).apply();
        addStat("spins", 1);
    }

    /** "Free coins" limited claims: 5 per day. */
    public int freeCoinsLeftToday() {
        // A stale stored day grants the full 5 again without clearing the old count.
        long day = sp.getLong("free_coins_day", -1);
        if (day != today()) return GameConfig.FREE_COINS_PER_DAY;
        return Math.max(0, GameConfig.FREE_COINS_PER_DAY - sp.getInt("free_coins_count", 0));
    }
    public void useFreeCoins() {
        long day = sp.getLong("free_coins_day", -1);
        // Does not enforce the limit itself. Extra calls keep raising the count, and
        // freeCoinsLeftToday floors the remaining number at 0.
        int count = day == today() ? sp.getInt("free_coins_count", 0) : 0;
        sp.edit().putLong("free_coins_day", today()).putInt("free_coins_count", count + 1).apply();
    }

    /* ---------------- iap flags ---------------- */
    public boolean adsRemoved() { return sp.getBoolean("ads_removed", false); }
    public void setAdsRemoved(boolean v) { sp.edit().putBoolean("ads_removed", v).apply(); }
    public boolean starterPackBought() { return sp.getBoolean("starter_bought", false); }
    public void setStarterPackBought() { sp.edit().putBoolean("starter_bought", true).apply(); }
    public boolean starterPackOffered() { return sp.getBoolean("starter_offered", false); }
    public void setStarterPackOffered() { sp.edit().putBoolean("starter_offered", true).apply(); }

    /* ---------------- ad frequency ---------------- */
    public int levelsSinceInterstitial() { return sp.getInt("ads_levels", 0); }
    public void setLevelsSinceInterstitial(int n) { sp.edit().putInt("ads_levels", n).apply(); }
    public long lastInterstitialTime() { return sp.getLong("ads_last_time", 0); }
    public void setLastInterstitialTime(long t) { sp.edit().putLong("ads_last_time", t).apply(); }

    /* ---------------- settings ---------------- */
    public boolean sound() { return sp.getBoolean("sound", true); }
    public void setSound(boolean v) { sp.edit().putBoolean("sound", v).apply(); }
    public boolean music() { return sp.getBoolean("music", true); }
    public void setMusic(boolean v) { sp.edit().putBoolean("music", v).apply(); }
    public boolean vibration() { return sp.getBoolean("vibration", true); }
    public void setVibration(boolean v) { sp.edit().putBoolean("vibration", v).apply(); }
    public boolean hints() { return sp.getBoolean("hints", true); }
    public void setHints(boolean v) { sp.edit().putBoolean("hints", v).apply(); }
    public boolean rateAsked() { return sp.getBoolean("rate_asked", false); }
    public void setRateAsked() { sp.edit().putBoolean("rate_asked", true).apply(); }

    /* ---------------- tutorials ---------------- */
    public boolean tipSeen(String key) { return sp.getBoolean("tip_" + key, false); }
    public void setTipSeen(String key) { sp.edit().putBoolean("tip_" + key, true).apply(); }
    public void resetTips() {
        SharedPreferences.Editor e = sp.edit();
        // Gathers matching keys from a snapshot of all entries and removes them in one editor, so
        // every tip shows again.
        for (String k : sp.getAll().keySet()) if (k.startsWith("tip_")) e.remove(k);
        e.apply();
    }

    /* ---------------- achievements ---------------- */
    public boolean achievementUnlocked(int id) { return sp.getBoolean("ach_" + id, false); }
    /**
     * Stores only the claimed flag per id; Achievements works out whether a goal is reachable.
     */
    public void unlockAchievement(int id) { sp.edit().putBoolean("ach_" + id, true).apply(); }

    /**
     * Missing counters read as 0, so new stat names need no setup.
     */
    public int stat(String key) { return sp.getInt("stat_" + key, 0); }
    public void addStat(String key, int n) { sp.edit().putInt("stat_" + key, stat(key) + n).apply(); }
    /**
     * Keeps a running maximum instead of a sum, so lower values are ignored.
     */
    public void setStatMax(String key, int value) {
        if (value > stat(key)) sp.edit().putInt("stat_" + key, value).apply();
    }
}

/*
 * Defines a fixed table of one-time coin goals and works out, from stored stats in Prefs, how far
 * each goal has got and whether it can be claimed. progress maps a goal's stat name to a Prefs
 * reading, and reached compares that reading with the target. claimable also requires that the
 * goal's id is not yet marked unlocked, and claimableCount sums that over the whole table. This
 * class only reads state: it grants no coins and marks nothing unlocked.
 */
package com.welrevik.bakeryblast.economy;

import android.content.Context;

import com.welrevik.bakeryblast.R;

/**
 * Achievements – simple stat based goals that grant coins once. 12 achievements.
 */
public final class Achievements {

    private Achievements() {}

    /**
     * One immutable goal: stat is the key that progress reads, target is the threshold, reward is
     * the coin amount, and id is the key of the unlocked flag in Prefs.
     */
    public static final class Def {
        public final int id;
        public final int titleRes;
        public final int descRes;
        public final int badgeRes;   // small badge image
        final String stat;
        public final int target;
        public final int reward;
        Def(int id, int titleRes, int descRes, int badgeRes, String stat, int target, int reward) {
            this.id = id; this.titleRes = titleRes; this.descRes = descRes; this.badgeRes = badgeRes;
            this.stat = stat; this.target = target; this.reward = reward;
        }
    }

    /**
     * Each id matches its array position, 0 to 11, and Prefs stores the unlocked flag under that
     * id, so renumbering entries would attach saved flags to other goals. Several entries share
     * max_level with different targets; a maxLevel of 31 reaches ids 1 and 11 but not 2.
     */
    public static final Def[] ALL = new Def[] {
            new Def(0,  R.string.ach_first_win,   R.string.ach_first_win_d,   R.drawable.badge_01, "levels_won",  1,   100),
            new Def(1,  R.string.ach_level_10,    R.string.ach_level_10_d,    R.drawable.badge_02, "max_level",   10,  200),
            new Def(2,  R.string.ach_level_50,    R.string.ach_level_50_d,    R.drawable.badge_03, "max_level",   50,  500),
            new Def(3,  R.string.ach_level_100,   R.string.ach_level_100_d,   R.drawable.badge_04, "max_level",   100, 1000),
            new Def(4,  R.string.ach_stars_100,   R.string.ach_stars_100_d,   R.drawable.badge_05, "total_stars", 100, 500),
            new Def(5,  R.string.ach_rainbows,    R.string.ach_rainbows_d,    R.drawable.badge_06, "rainbows",    50,  400),
            new Def(6,  R.string.ach_chains,      R.string.ach_chains_d,      R.drawable.badge_07, "chain5",      25,  400),
            new Def(7,  R.string.ach_icing,       R.string.ach_icing_d,       R.drawable.badge_08, "icing",       1000,500),
            new Def(8,  R.string.ach_daily,       R.string.ach_daily_d,       R.drawable.badge_09, "daily_claimed", 7, 300),
            new Def(9,  R.string.ach_spins,       R.string.ach_spins_d,       R.drawable.badge_10, "spins",       10,  300),
            new Def(10, R.string.ach_three_stars, R.string.ach_three_stars_d, R.drawable.badge_11, "three_stars", 30,  600),
            new Def(11, R.string.ach_episode,     R.string.ach_episode_d,     R.drawable.badge_12, "max_level",   31,  500)
    };

    /**
     * Two stat names use dedicated Prefs getters. Any other name falls through to the generic
     * counter, which reads 0 until written, so a misspelled stat never progresses.
     */
    public static int progress(Prefs p, Def a) {
        switch (a.stat) {
            case "max_level":   return p.maxLevel();
            case "total_stars": return p.totalStars();
            default:            return p.stat(a.stat);
        }
    }

    public static boolean reached(Prefs p, Def a) { return progress(p, a) >= a.target; }

    /**
     * Once the id is marked unlocked this stays false, even though the stat keeps meeting the
     * target.
     */
    public static boolean claimable(Prefs p, Def a) {
        return reached(p, a) && !p.achievementUnlocked(a.id);
    }

    public static int claimableCount(Context c) {
        Prefs p = Prefs.get(c);
        int n = 0;
        for (Def a : ALL) if (claimable(p, a)) n++;
        return n;
    }
}

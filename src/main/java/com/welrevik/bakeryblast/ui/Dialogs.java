/*
 * Builds every pop-up of the game in code from a few view factories (image, text, label, row,
 * column, space, scroll, button) and hands the results to GameDialog. Each button is wired to
 * Runnables from the caller or straight to Prefs, SoundManager, AdManager and BillingManager. Each
 * public dialog reads player state from Prefs once, when it is built, so the numbers it shows are
 * a snapshot; click handlers read Prefs again before they spend or grant anything. Dialogs open
 * one another: a failed purchase opens shop, a claim opens reward, and Quit goes through confirm
 * and can lead back to pause. All of this builds and shows views, so it belongs on the UI thread;
 * the billing listener moves there with runOnUiThread.
 */
package com.welrevik.bakeryblast.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.ads.AdManager;
import com.welrevik.bakeryblast.audio.SoundManager;
import com.welrevik.bakeryblast.billing.BillingManager;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.config.IapConfig;
import com.welrevik.bakeryblast.core.BoardEngine;
import com.welrevik.bakeryblast.core.Goal;
import com.welrevik.bakeryblast.core.Level;
import com.welrevik.bakeryblast.core.LevelLoader;
import com.welrevik.bakeryblast.economy.Achievements;
import com.welrevik.bakeryblast.economy.Prefs;

import java.util.Random;

/**
 * All pop-ups of the game, built in code: mascot + plate + ribbon title + candy buttons.
 */
public final class Dialogs {

    /**
     * Everything here is static; the private constructor stops anyone from creating an instance.
     */
    private Dialogs() {}

    /* ---------------- Building blocks ---------------- */

    static ImageView image(Activity a, int res, float w, float h) {
        // Width and height both go through Ui.px and are set as LinearLayout params. Callers that
        // cast getLayoutParams() to LinearLayout.LayoutParams, such as the star row in levelWon,
        // depend on that type.
        ImageView v = new ImageView(a);
        v.setImageResource(res);
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(a, w), Ui.px(a, h)));
        return v;
    }

    /**
     * A GameButton used as a plain label, with setClickable(false) so it takes no taps. Its text
     * size is applied in COMPLEX_UNIT_PX, so sizeDp goes through Ui.px first. A color of 0 leaves
     * the GameButton's own text color in place. The params are full width and wrap height, so the
     * text spans the plate. Callers that need the text right next to an icon replace them with
     * WRAP_CONTENT, as levelWon, levelFailed and starChest do.
     */
    static GameButton text(Activity a, CharSequence s, float sizeDp, int color) {
        GameButton t = new GameButton(a);
        t.setClickable(false);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.px(a, sizeDp));
        if (color != 0) t.setTextColor(color);
        t.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return t;
    }

    /** Weighted text cell for row/column layouts. */
    static GameButton label(Activity a, CharSequence s, float sizeDp, int color, int gravity) {
        // Starts from text() and then swaps its params for width 0 and weight 1. Several labels in
        // one horizontal row then share the free width equally, and a single label takes all the
        // width its fixed-size neighbours leave, as in toggleRow and linkRow. Width 0 only works
        // inside a horizontal LinearLayout, which is why shop resets it when a label goes into a
        // column.
        GameButton t = text(a, s, sizeDp, color);
        t.setGravity(gravity);
        t.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return t;
    }

    /**
     * A horizontal LinearLayout, full width and wrap height, with its children centred. Called
     * with no children it returns an empty row that callers fill later with addView, as levelWon,
     * preLevel and daily do.
     */
    static LinearLayout row(Activity a, View... children) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER);
        for (View c : children) l.addView(c);
        l.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return l;
    }

    /**
     * The vertical counterpart of row: full width, wrap height, children centred horizontally. The
     * shop, achievements and settings lists all start from an empty column.
     */
    static LinearLayout column(Activity a, View... children) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        for (View c : children) l.addView(c);
        l.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return l;
    }

    /**
     * A vertical gap for columns. Only the height matters here, so the width is a fixed 1 pixel.
     */
    static View space(Activity a, float h) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.px(a, h)));
        return v;
    }

    /** Makes {@code content} scrollable when it is taller than the plate. */
    static ScrollView scroll(Activity a, View content) {
        // Height 0 with weight 1 makes the ScrollView take only the height left over in its
        // vertical LinearLayout parent. Without the weight it would wrap its content and never
        // need to scroll.
        ScrollView s = new ScrollView(a);
        s.setVerticalScrollBarEnabled(false);
        s.addView(content);
        s.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return s;
    }

    /**
     * A fixed-size button: w and h both go through Ui.px and textDp sets the text size in pixels.
     * A null listener leaves the wiring to the caller, as bigButton and several shop and
     * achievement buttons do.
     */
    static GameButton button(Activity a, int bgRes, CharSequence label,
                             float w, float h, float textDp, View.OnClickListener l) {
        GameButton b = new GameButton(a);
        b.setBackgroundResource(bgRes);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.px(a, textDp));
        // The side padding is a constant 14, and the bottom padding is 7% of h so the text area
        // ends above the bottom edge of the background. For example, h 120 hands 8.4 to Ui.px and
        // h 150 hands 10.5.
        b.setPadding(Ui.px(a, 14), 0, Ui.px(a, 14), Ui.px(a, h * 0.07f));
        b.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(a, w), Ui.px(a, h)));
        b.setOnClickListener(l);
        return b;
    }

    /**
     * A 620 by 150 button with size 38 text and no listener; the caller attaches the click handler
     * afterwards. An iconRes of 0 means no icon.
     */
    static GameButton bigButton(Activity a, int bgRes, CharSequence label, int iconRes) {
        GameButton b = button(a, bgRes, label, 620, 150, 38, null);
        if (iconRes != 0) {
            // setCompoundDrawables, unlike the WithIntrinsicBounds variant, draws the drawable at
            // the bounds it already has. That makes setBounds necessary here, and it fixes the
            // icon at a square Ui.px(a, 64) whatever the drawable's own size.
            Drawable ic = ResourcesCompat.getDrawable(a.getResources(), iconRes, a.getTheme());
            int s = Ui.px(a, 64);
            ic.setBounds(0, 0, s, s);
            b.setCompoundDrawables(ic, null, null, null);
            b.setCompoundDrawablePadding(Ui.px(a, 12));
        }
        return b;
    }

    /** Drawable of a plain tile color index; rainbow for anything else. */
    public static int tileDrawable(int color) {
        // Indices 0 to 5 pick the six normal tiles; a negative index or one of 6 and up returns
        // the rainbow tile instead of throwing. preLevel passes the color of a COLLECT goal here.
        if (color >= 0 && color < TILE_DRAWABLES.length) return TILE_DRAWABLES[color];
        return R.drawable.tile_rainbow;
    }

    /**
     * BOOSTER_ICONS, BOOSTER_NAMES and BOOSTER_DESCS are parallel tables indexed by booster id 0
     * to 6. preLevel offers ids 4 to 6, while shop and starChest use all seven. A new booster must
     * be added to all three at the same index, or a lookup here will show the wrong entry or
     * throw.
     */
    static final int[] BOOSTER_ICONS = {
            R.drawable.booster_hammer, R.drawable.booster_rolling_pin,
            R.drawable.booster_spoon, R.drawable.booster_shuffle,
            R.drawable.booster_extra_moves, R.drawable.booster_striped,
            R.drawable.booster_rainbow};
    static final int[] BOOSTER_NAMES = {
            R.string.booster_hammer, R.string.booster_rolling_pin,
            R.string.booster_spoon, R.string.booster_shuffle,
            R.string.booster_extra_moves, R.string.booster_striped,
            R.string.booster_rainbow};
    static final int[] BOOSTER_DESCS = {
            R.string.booster_hammer_d, R.string.booster_rolling_pin_d,
            R.string.booster_spoon_d, R.string.booster_shuffle_d,
            R.string.booster_extra_moves_d, R.string.booster_striped_d,
            R.string.booster_rainbow_d};
    /**
     * Indexed by tile color 0 to 5. Lookups go through tileDrawable, so an out-of-range color
     * gives the rainbow tile instead of an exception.
     */
    static final int[] TILE_DRAWABLES = {
            R.drawable.tile_0_normal, R.drawable.tile_1_normal, R.drawable.tile_2_normal,
            R.drawable.tile_3_normal, R.drawable.tile_4_normal, R.drawable.tile_5_normal};
    static final int[] GAME_BGS = {
            R.drawable.bg_game_1, R.drawable.bg_game_2, R.drawable.bg_game_3,
            R.drawable.bg_game_4, R.drawable.bg_game_5};

    /**
     * dark and pink resolve the color against the activity's theme on every call. Nothing is
     * cached, so each dialog row asks again.
     */
    static int dark(Activity a) {
        return a.getResources().getColor(R.color.text_dark, a.getTheme());
    }

    static int pink(Activity a) {
        return a.getResources().getColor(R.color.strawberry, a.getTheme());
    }

    static void toast(Activity a, CharSequence msg) {
        Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
    }

    /** Applies a reward amount to the player's pockets. */
    static void give(Activity a, int coins, int boosterId, int boosterAmount, int lives) {
        // Each part is applied only when it is positive, so callers pass 0 or -1 to skip it:
        // give(a, 100, -1, 0, 0) adds just 100 coins. A booster needs both a non-negative id and
        // an amount above 0.
        Prefs p = Prefs.get(a);
        if (coins > 0) p.addCoins(coins);
        if (boosterId >= 0 && boosterAmount > 0) p.addBooster(boosterId, boosterAmount);
        if (lives > 0) p.addLives(lives);
        // The life-refill sound plays whenever lives > 0; in every other case, booster-only prizes
        // included, the coin sound plays.
        SoundManager.get(a).play(lives > 0 ? SoundManager.Sfx.LIFE_REFILL : SoundManager.Sfx.COIN);
    }

    static String rewardText(Activity a, int coins, int boosterId, int boosterAmount, int lives) {
        // The wording is picked by priority: a booster first, with the coins appended when there
        // are any, then lives, then coins. Lives are left out of the text when a booster is
        // present, and coins are left out when lives are present without a booster. For example,
        // (50, 2, 1, 0) gives "1× " plus the name of booster 2, " + ", and reward_coins formatted
        // with 50.
        if (boosterId >= 0 && boosterAmount > 0)
            return boosterAmount + "× " + a.getString(BOOSTER_NAMES[boosterId])
                    + (coins > 0 ? " + " + a.getString(R.string.reward_coins, coins) : "");
        if (lives > 0) return a.getString(R.string.reward_life, lives);
        return a.getString(R.string.reward_coins, coins);
    }

    /**
     * Shows the pause menu with Resume, Retry and Quit. Each button dismisses the dialog before
     * running its callback, so at most one of resume, retry or quit runs for this dialog.
     */
    public static void pause(Activity a, Runnable resume, Runnable retry, Runnable quit) {
        GameDialog d = new GameDialog(a)
                .title(R.string.pause, R.drawable.ribbon_blue)
                .size(900, 860)
                .closable(false);
        d.setCancelable(true);
        // dismiss() does not fire an OnCancelListener, so the Resume button calls resume itself.
        // Only a real cancel, such as the Back key now that the dialog is cancelable, comes
        // through this listener, and it keeps the game from staying paused with no menu on screen.
        d.setOnCancelListener(x -> resume.run());
        d.content(image(a, R.drawable.mascot_idle, 300, 300));
        d.content(space(a, 20));
        d.button(R.drawable.btn_green, a.getString(R.string.resume), v -> {
            d.dismiss();
            resume.run();
        });
        // Retry and Quit sit side by side as two 300 by 120 small buttons. The margin set on child
        // 1 right after puts Ui.px(a, 24) of space before Quit.
        LinearLayout second = row(a,
                button(a, R.drawable.btn_gold_small, a.getString(R.string.retry), 300, 120, 32,
                        v -> {
                            d.dismiss();
                            retry.run();
                        }),
                button(a, R.drawable.btn_gray_small, a.getString(R.string.quit), 300, 120, 32,
                        v -> {
                            d.dismiss();
                            // Quit asks first. Answering No opens a brand-new pause dialog with
                            // the same three callbacks, because this one has already been
                            // dismissed.
                            confirm(a, a.getString(R.string.quit_level_q), quit,
                                    () -> pause(a, resume, retry, quit));
                        }));
        ((LinearLayout.LayoutParams) second.getChildAt(1).getLayoutParams())
                .setMarginStart(Ui.px(a, 24));
        d.content(second);
        d.show();
    }

    public static void confirm(Activity a, CharSequence msg,
                        Runnable onYes, Runnable onNo) {
        // Yes and No both dismiss before running their callback. onYes must not be null; a null
        // onNo makes No simply close the dialog.
        GameDialog d = new GameDialog(a)
                .title(R.string.app_name, R.drawable.ribbon_gold)
                .size(840, 620)
                .closable(false);
        d.message(msg);
        d.button(R.drawable.btn_green_small, a.getString(R.string.yes), v -> {
            d.dismiss();
            onYes.run();
        });
        d.button(R.drawable.btn_gray_small, a.getString(R.string.no), v -> {
            d.dismiss();
            if (onNo != null) onNo.run();
        });
        d.show();
    }

    /**
     * stars sets how many of the three slots show the big star. A value above 3 acts like 3, and 0
     * or less shows three empty stars with no animation or sound.
     */
    public static void levelWon(Activity a, int level, int stars, int score, int coins,
                         boolean newBest, Runnable next, Runnable map) {
        GameDialog d = new GameDialog(a)
                .title(R.string.level_complete, R.drawable.ribbon_green)
                .size(940, 1150)
                .closable(false);
        // earned stars pop in one after another
        LinearLayout starsRow = row(a);
        // The middle star (k == 1) is 200 across with no top margin; the side stars are 150 and
        // pushed down by Ui.px(a, 40), so the three form an arch.
        for (int k = 0; k < 3; k++) {
            int res = k < stars ? R.drawable.ic_star_big : R.drawable.ic_star_empty;
            ImageView star = image(a, res, k == 1 ? 200 : 150, k == 1 ? 200 : 150);
            ((LinearLayout.LayoutParams) star.getLayoutParams()).setMargins(
                    Ui.px(a, 6), k == 1 ? 0 : Ui.px(a, 40), Ui.px(a, 6), 0);
            // Earned stars start at scale 0 and grow to 1 over 350 ms with an overshoot. Each one
            // starts 250 ms after the one before it, following a 300 ms lead, so three stars begin
            // at 300, 550 and 800 ms.
            if (k < stars) {
                star.setScaleX(0f);
                star.setScaleY(0f);
                star.animate().scaleX(1f).scaleY(1f)
                        .setStartDelay(300 + k * 250L).setDuration(350)
                        .setInterpolator(new OvershootInterpolator(2))
                        .start();
                // The star sound is posted with the same delay as that star's animation, so each
                // chime starts as its star begins to grow.
                star.postDelayed(() -> SoundManager.get(a).play(SoundManager.Sfx.STAR),
                        300 + k * 250L);
            }
            starsRow.addView(star);
        }
        d.content(starsRow);
        d.content(image(a, R.drawable.mascot_cheer, 260, 260));
        d.content(text(a, a.getString(R.string.level_n, level), 40, dark(a)));
        // A color of 0 keeps the GameButton's own text color for the large score number.
        d.content(text(a, Ui.num(score), 72, 0));
        if (newBest) d.content(text(a, a.getString(R.string.new_best), 34, pink(a)));
        GameButton coinText = text(a, "+" + Ui.num(coins), 52, 0);
        // Wrap-content width replaces the full-width params from text(), so the coin amount stays
        // right beside the coin icon in the centred row.
        coinText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        d.content(row(a, image(a, R.drawable.ic_coin, 70, 70), coinText));
        d.content(space(a, 16));
        d.button(R.drawable.btn_gray_small, a.getString(R.string.map), v -> {
            d.dismiss();
            map.run();
        });
        // From level 150 upward the button reads OK instead of Next. It still runs next either
        // way.
        d.button(R.drawable.btn_green,
                a.getString(level >= GameConfig.LEVEL_COUNT ? R.string.ok : R.string.next), v -> {
                    d.dismiss();
                    next.run();
                });
        d.show();
    }

    public static void outOfMoves(Activity a, boolean timed, int cost, boolean canAfford,
                           boolean adAvailable,
                           Runnable buyCoins, Runnable buyAd, Runnable giveUp) {
        // timed chooses between the time wording with an amount of 15 and the moves wording with
        // an amount of 5. These numbers only fill the strings. cost is only displayed: this method
        // deducts nothing, and buyCoins gets no amount.
        GameDialog d = new GameDialog(a)
                .title(timed ? R.string.out_of_time : R.string.out_of_moves,
                        R.drawable.ribbon_pink)
                .size(920, 1050)
                .closable(false);
        d.content(image(a, R.drawable.mascot_think, 280, 280));
        d.content(text(a, a.getString(timed ? R.string.extra_time_offer : R.string.extra_moves_offer,
                        timed ? GameConfig.EXTRA_TIME_AMOUNT : GameConfig.EXTRA_MOVES_AMOUNT),
                36, dark(a)));
        d.content(space(a, 20));
        GameButton coinBtn = bigButton(a, R.drawable.btn_green,
                (timed ? a.getString(R.string.extra_time, GameConfig.EXTRA_TIME_AMOUNT)
                        : a.getString(R.string.extra_moves, GameConfig.EXTRA_MOVES_AMOUNT))
                        + "   " + Ui.num(cost), R.drawable.ic_coin);
        // canAfford is fixed when the dialog is built. When it is false the button is dimmed to
        // half alpha but stays clickable, and a tap opens the shop on top of this dialog, which
        // stays open behind it.
        coinBtn.setAlpha(canAfford ? 1f : 0.5f);
        coinBtn.setOnClickListener(v -> {
            if (!canAfford) {
                shop(a, null);
                return;
            }
            d.dismiss();
            buyCoins.run();
        });
        d.content(coinBtn);
        // The ad offer is added only when adAvailable was true at build time. Its click does not
        // check again whether an ad is ready before it dismisses and runs buyAd.
        if (adAvailable) {
            d.content(space(a, 16));
            GameButton ad = bigButton(a, R.drawable.btn_blue,
                    a.getString(timed ? R.string.extra_time_ad : R.string.extra_moves_ad,
                            timed ? GameConfig.EXTRA_TIME_AMOUNT : GameConfig.EXTRA_MOVES_AMOUNT),
                    R.drawable.ic_ad);
            ad.setOnClickListener(v -> {
                d.dismiss();
                buyAd.run();
            });
            d.content(ad);
        }
        d.content(space(a, 10));
        d.button(R.drawable.btn_gray_small, a.getString(R.string.give_up), v -> {
            d.dismiss();
            giveUp.run();
        });
        d.show();
    }

    public static void levelFailed(Activity a, int level, int livesLeft,
                            Runnable retry, Runnable map) {
        GameDialog d = new GameDialog(a)
                .title(R.string.level_failed, R.drawable.ribbon_gray)
                .size(900, 900)
                .closable(false);
        d.content(image(a, R.drawable.mascot_sad, 300, 300));
        d.content(text(a, a.getString(R.string.level_n, level), 40, dark(a)));
        // livesLeft is shown exactly as passed, after a leading space, beside a heart icon. This
        // dialog does not read or change lives in Prefs.
        GameButton lt = text(a, " " + livesLeft, 44, 0);
        lt.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        d.content(row(a, image(a, R.drawable.ic_heart, 60, 60), lt));
        d.content(space(a, 16));
        // Both buttons dismiss first; Map runs map and Retry runs retry.
        d.button(R.drawable.btn_gray_small, a.getString(R.string.map), v -> {
            d.dismiss();
            map.run();
        });
        d.button(R.drawable.btn_green, a.getString(R.string.retry), v -> {
            d.dismiss();
            retry.run();
        });
        d.show();
    }

    /* ---------------- First-time tips ---------------- */

    static int tipString(String key) {
        // Maps a tip key to its text. Any other key returns 0, which tip() reads as 'no such tip'.
        // A new tip needs a case here and, if it should not show the hand image, a case in tip()
        // as well.
        switch (key) {
            case "swap": return R.string.tip_swap;
            case "striped": return R.string.tip_striped;
            case "puff": return R.string.tip_puff;
            case "rainbow": return R.string.tip_rainbow;
            case "icing": return R.string.tip_icing;
            case "crate": return R.string.tip_crate;
            case "ingredient": return R.string.tip_ingredient;
            case "syrup": return R.string.tip_syrup;
            case "lock": return R.string.tip_lock;
            case "portal": return R.string.tip_portal;
            default: return 0;
        }
    }

    /** Shows the tip once; returns true if a dialog was shown. */
    public static boolean tip(Activity a, String key, Runnable dismissed) {
        Prefs p = Prefs.get(a);
        int res = tipString(key);
        // An unknown key or a tip already seen returns false and shows nothing, and dismissed is
        // then never called. A caller that waits on dismissed has to check this return value.
        if (res == 0 || p.tipSeen(key)) return false;
        // The tip is marked seen before the dialog appears. It counts as seen even if the dialog
        // never reaches OK, for example when the activity goes away while it is showing.
        p.setTipSeen(key);
        int img = R.drawable.fx_hand;
        // Keys with no case here, such as swap, keep the fx_hand image set just above.
        switch (key) {
            case "striped": img = R.drawable.tile_0_h; break;
            case "puff": img = R.drawable.tile_1_puff; break;
            case "rainbow": img = R.drawable.tile_rainbow; break;
            case "icing": img = R.drawable.blk_icing_2; break;
            case "crate": img = R.drawable.blk_crate_2; break;
            case "ingredient": img = R.drawable.ing_cherry; break;
            case "syrup": img = R.drawable.blk_syrup; break;
            case "lock": img = R.drawable.blk_lock; break;
            case "portal": img = R.drawable.blk_portal_in; break;
        }
        GameDialog d = new GameDialog(a)
                .title(R.string.tip_title, R.drawable.ribbon_pink)
                .size(900, 900)
                .closable(false);
        ImageView pic = image(a, img, 200, 200);
        LinearLayout body = row(a, image(a, R.drawable.mascot_think, 260, 260), pic);
        d.content(body);
        d.content(text(a, a.getString(res), 36, dark(a)));
        // dismissed runs only from the OK button and may be null.
        d.button(R.drawable.btn_green, a.getString(R.string.ok), v -> {
            d.dismiss();
            if (dismissed != null) dismissed.run();
        });
        d.show();
        return true;
    }

    /* ---------------- Pre-level ---------------- */

    public interface PreLevelCallback {
        /**
         * Reports which of the three pre-level boosters (ids 4, 5 and 6) the player switched on.
         * preLevel deducts nothing from stock, so using them up is left to the implementation.
         */
        void onPlay(boolean extraMoves, boolean striped, boolean rainbow);
    }

    public static void preLevel(Activity a, int level, PreLevelCallback cb) {
        // Loads the level and builds a BoardEngine with a fixed 1L argument only to read its goals
        // for display. The engine is not kept after the dialog is built.
        Level l = LevelLoader.load(a, level);
        BoardEngine probe = new BoardEngine(l, 1L);
        Prefs p = Prefs.get(a);
        GameDialog d = new GameDialog(a)
                .title(a.getString(R.string.level_n, level), R.drawable.ribbon_pink)
                .size(940, 1180);
        // goals
        d.content(text(a, a.getString(R.string.goals), 34, dark(a)));
        LinearLayout goals = row(a);
        // Each goal becomes a 190-square card. The icon is picked by goal type: a COLLECT goal
        // uses its tile color through tileDrawable, and any other type not listed falls back to
        // the star icon.
        for (Goal g : probe.goals()) {
            int icon;
            switch (g.type) {
                case ICING: icon = R.drawable.blk_icing_1; break;
                case CRATE: icon = R.drawable.blk_crate_1; break;
                case INGREDIENT: icon = R.drawable.ing_cherry; break;
                case COLLECT: icon = tileDrawable(g.color); break;
                default: icon = R.drawable.ic_star; break;
            }
            // SCORE targets are formatted with Ui.num; every other target is printed with
            // String.valueOf.
            GameButton count = text(a, g.type == Goal.Type.SCORE
                    ? Ui.num(g.target) : String.valueOf(g.target), 34, dark(a));
            LinearLayout card = column(a, image(a, icon, 110, 110), count);
            card.setBackgroundResource(R.drawable.hud_goal);
            card.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(a, 190), Ui.px(a, 190)));
            card.setPadding(0, Ui.px(a, 12), 0, 0);
            ((LinearLayout.LayoutParams) card.getLayoutParams()).setMargins(
                    Ui.px(a, 10), 0, Ui.px(a, 10), 0);
            goals.addView(card);
        }
        d.content(goals);
        d.content(space(a, 14));
        // A timed level shows its time limit; any other level shows its move count.
        d.content(text(a, l.timed()
                ? a.getString(R.string.time_n, l.timeLimit)
                : a.getString(R.string.moves_n, l.moves), 40, 0));
        // The best-score line appears only once a best score above 0 is stored for this level.
        if (p.bestScore(level) > 0)
            d.content(text(a, a.getString(R.string.best_score, Ui.num(p.bestScore(level))), 30, dark(a)));
        d.content(space(a, 14));
        d.content(text(a, a.getString(R.string.choose_boosters), 32, dark(a)));
        // Indexed by booster id, so chosen[4], chosen[5] and chosen[6] match the three cards built
        // below. Slots 0 to 3 stay false.
        boolean[] chosen = new boolean[GameConfig.BOOSTER_COUNT];
        LinearLayout boosters = row(a);
        // Only ids 4, 5 and 6 are offered before a level.
        for (int id : new int[]{GameConfig.BOOSTER_EXTRA_MOVES, GameConfig.BOOSTER_STRIPED,
                GameConfig.BOOSTER_RAINBOW}) {
            FrameLayout card = new FrameLayout(a);
            card.setBackgroundResource(R.drawable.card_booster);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.px(a, 200), Ui.px(a, 240));
            lp.setMargins(Ui.px(a, 12), 0, Ui.px(a, 12), 0);
            card.setLayoutParams(lp);
            ImageView icon = new ImageView(a);
            icon.setImageResource(BOOSTER_ICONS[id]);
            FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(Ui.px(a, 140), Ui.px(a, 140),
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            il.topMargin = Ui.px(a, 16);
            card.addView(icon, il);
            // Stock is read once for the label, and the count turns pink when it is 0.
            GameButton count = text(a, String.valueOf(p.booster(id)), 34,
                    p.booster(id) > 0 ? dark(a) : pink(a));
            FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            cl.bottomMargin = Ui.px(a, 18);
            card.addView(count, cl);
            card.setOnClickListener(v -> {
                SoundManager.get(a).play(SoundManager.Sfx.BUTTON);
                // Stock is read from Prefs again on each tap. With none left, the tap opens the
                // shop instead of toggling, and the shop's changed callback rewrites this card's
                // count, so the card updates after a purchase and stays unselected.
                if (Prefs.get(a).booster(id) <= 0) {
                    shop(a, () -> count.setText(String.valueOf(Prefs.get(a).booster(id))));
                    return;
                }
                // Toggling only flips the flag and swaps the card background between selected and
                // normal; stock is not touched.
                chosen[id] = !chosen[id];
                card.setBackgroundResource(chosen[id]
                        ? R.drawable.card_booster_selected : R.drawable.card_booster);
            });
            boosters.addView(card);
        }
        d.content(boosters);
        d.content(space(a, 10));
        d.button(R.drawable.btn_green, a.getString(R.string.play), v -> {
            d.dismiss();
            // onPlay runs only from the Play button, with the three flags as they stand at that
            // moment.
            cb.onPlay(chosen[GameConfig.BOOSTER_EXTRA_MOVES], chosen[GameConfig.BOOSTER_STRIPED],
                    chosen[GameConfig.BOOSTER_RAINBOW]);
        });
        d.show();
    }

    /* ---------------- New episode ---------------- */

    // Three pieces shown for each new episode: (tile, blocker, extra piece)
    static final int[][] EPISODE_SHOWCASE = {
            {R.drawable.tile_0_normal, R.drawable.blk_icing_1, R.drawable.tile_1_normal},
            {R.drawable.tile_2_normal, R.drawable.blk_crate_1, R.drawable.ing_cherry},
            {R.drawable.tile_3_normal, R.drawable.blk_syrup, R.drawable.ing_egg},
            {R.drawable.tile_4_normal, R.drawable.blk_lock, R.drawable.blk_crate_3},
            {R.drawable.tile_5_normal, R.drawable.blk_icing_2, R.drawable.ing_cherry},
    };

    public static void episodeUnlocked(Activity a, int episode, String name) {
        GameDialog d = new GameDialog(a)
                .title(a.getString(R.string.episode_unlocked, episode), R.drawable.ribbon_purple)
                .size(900, 880)
                .closable(false);
        // Episode numbers start at 1, so episode - 1 is the row, clamped to the table's range.
        // Episode 3 picks row 2, and episode 0 or below gives row 0. Any episode past the table's
        // length reuses the last row.
        int[] show = EPISODE_SHOWCASE[Math.max(0, Math.min(EPISODE_SHOWCASE.length - 1, episode - 1))];
        LinearLayout pieces = row(a,
                image(a, show[0], 170, 170),
                image(a, show[1], 200, 200),
                image(a, show[2], 170, 170));
        // Vertical centring lines up the 200-high middle piece with the 170-high pieces beside it.
        pieces.setGravity(Gravity.CENTER_VERTICAL);
        d.content(pieces);
        d.content(image(a, R.drawable.mascot_cheer, 230, 230));
        d.content(text(a, a.getString(R.string.episode_welcome, name), 38, dark(a)));
        d.button(R.drawable.btn_green, a.getString(R.string.lets_go), v -> d.dismiss());
        // The sound plays while the dialog is being built, just before show(). Let's go only
        // dismisses the dialog.
        SoundManager.get(a).play(SoundManager.Sfx.SPIN_WIN);
        d.show();
    }

    /* ---------------- Rate us ---------------- */

    public static void rateUs(Activity a) {
        GameDialog d = new GameDialog(a)
                .title(R.string.rate_us, R.drawable.ribbon_gold)
                .size(860, 760)
                .closable(false);
        d.content(image(a, R.drawable.mascot_happy, 260, 260));
        d.content(text(a, a.getString(R.string.rate_q), 36, dark(a)));
        // Later only closes the dialog. Rate now closes it and opens the store page. Neither
        // choice is recorded here.
        d.button(R.drawable.btn_gray_small, a.getString(R.string.later), v -> d.dismiss());
        d.button(R.drawable.btn_green_small, a.getString(R.string.rate_now), v -> {
            d.dismiss();
            openStore(a);
        });
        d.show();
    }

    /**
     * Opens the store details page for this app, built from the activity's package name, through
     * openUrl.
     */
    static void openStore(Activity a) {
        String url = GameConfig.RATE_URL;
        if (url.isEmpty())
            url = "https://play.google.com/store/apps/details?id=" + a.getPackageName();
        openUrl(a, url);
    }

    static void openUrl(Activity a, String url) {
        try {
            // Any exception from starting the view intent is swallowed, such as
            // ActivityNotFoundException when no app can handle the link, so the tap does nothing.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {}
    }

    /* ---------------- Daily reward ---------------- */

    public static void daily(Activity a, Runnable onChange) {
        // A non-negative result from dailyIndexAvailable is the day that can be claimed now. A
        // negative result means nothing is claimable.
        Prefs p = Prefs.get(a);
        int idx = p.dailyIndexAvailable();
        int streak = p.dailyStreak();
        // With nothing claimable, todayIdx is the day before the streak position, wrapping around
        // the table. With a table of length N, a streak of 3 gives index 2 and a streak of 0 gives
        // N - 1.
        int todayIdx = idx >= 0 ? idx
                : (streak - 1 + GameConfig.DAILY_REWARDS.length) % GameConfig.DAILY_REWARDS.length;
        GameDialog d = new GameDialog(a)
                .title(R.string.daily_reward, R.drawable.ribbon_gold)
                .size(960, 1120);
        LinearLayout grid = column(a);
        LinearLayout line = row(a);
        for (int i = 0; i < GameConfig.DAILY_REWARDS.length; i++) {
            int[] rw = GameConfig.DAILY_REWARDS[i];
            // With a claim pending, the days before idx show as claimed and idx is the 'today'
            // card. With none pending, every day up to and including todayIdx shows as claimed and
            // no card is 'today'.
            boolean claimed = idx >= 0 ? i < idx : i <= todayIdx;
            boolean today = idx >= 0 && i == idx;
            FrameLayout card = new FrameLayout(a);
            card.setBackgroundResource(today ? R.drawable.card_day_today
                    : claimed ? R.drawable.card_day_claimed : R.drawable.card_day_normal);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.px(a, 200), Ui.px(a, 270));
            lp.setMargins(Ui.px(a, 5), Ui.px(a, 6), Ui.px(a, 5), Ui.px(a, 6));
            card.setLayoutParams(lp);
            GameButton day = text(a, today ? a.getString(R.string.today)
                    : a.getString(R.string.day_n, i + 1), 26, today ? pink(a) : dark(a));
            FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP);
            dl.topMargin = Ui.px(a, 12);
            card.addView(day, dl);
            ImageView icon = new ImageView(a);
            // Each reward row is read as {coins, boosterId, boosterAmount}, matching the give call
            // in the claim handler. A boosterId below 0 makes it a coins-only day.
            boolean isBooster = rw[1] >= 0;
            // A coins-only icon depends on the amount: 200 and up shows the medium pile, 100 to
            // 199 the stack, and anything less a single coin. For example, 150 coins gives the
            // stack.
            icon.setImageResource(isBooster ? BOOSTER_ICONS[rw[1]]
                    : rw[0] >= 200 ? R.drawable.shop_coins_medium
                    : rw[0] >= 100 ? R.drawable.ic_coins_stack : R.drawable.ic_coin);
            FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(
                    Ui.px(a, 120), Ui.px(a, 120), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            il.topMargin = Ui.px(a, 54);
            card.addView(icon, il);
            String what = isBooster ? (rw[2] + "× " + a.getString(BOOSTER_NAMES[rw[1]]))
                    : a.getString(R.string.reward_coins, rw[0]);
            GameButton amount = text(a, what, isBooster ? 21 : 28, dark(a));
            amount.setMaxLines(2);
            FrameLayout.LayoutParams al = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            // When a booster day also has coins, the amount line moves up to a bottom margin of 32
            // so the extra coins line fits under it at 10. Otherwise it sits at 16.
            al.bottomMargin = Ui.px(a, isBooster && rw[0] > 0 ? 32 : 16);
            card.addView(amount, al);
            if (isBooster && rw[0] > 0) {
                GameButton extra = text(a, "+" + a.getString(R.string.reward_coins, rw[0]), 19, dark(a));
                FrameLayout.LayoutParams el = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);
                el.bottomMargin = Ui.px(a, 10);
                card.addView(extra, el);
            }
            // Past claimed days get a check mark in the top end corner and a faded icon. The today
            // card never gets them.
            if (claimed && !today) {
                ImageView check = new ImageView(a);
                check.setImageResource(R.drawable.ic_check);
                card.addView(check, new FrameLayout.LayoutParams(Ui.px(a, 64), Ui.px(a, 64),
                        Gravity.TOP | Gravity.END));
                icon.setAlpha(0.55f);
            }
            // The today card pulses between scale 1.06 and 1.12, 600 ms each way. The anonymous
            // Runnable keeps its own big flag and sets itself as the next end action, so every
            // finished animation starts the next one.
            if (today) {
                card.setScaleX(1.06f);
                card.setScaleY(1.06f);
                card.animate().scaleX(1.12f).scaleY(1.12f).setDuration(600)
                        .withEndAction(new Runnable() {
                            boolean big = true;

                            @Override
                            public void run() {
                                big = !big;
                                card.animate().scaleX(big ? 1.12f : 1.06f)
                                        .scaleY(big ? 1.12f : 1.06f).setDuration(600)
                                        .withEndAction(this).start();
                            }
                        }).start();
            }
            line.addView(card);
            // Cards go four to a row, and a new row starts when one fills. A partly filled last
            // row is added after the loop, so seven days give rows of 4 and 3.
            if (line.getChildCount() == 4) {
                grid.addView(line);
                line = row(a);
            }
        }
        if (line.getChildCount() > 0) grid.addView(line);
        d.content(grid);
        d.content(space(a, 10));
        // The message stays empty while a claim is pending; otherwise it asks the player to come
        // back tomorrow.
        GameButton msg = text(a, idx >= 0 ? ""
                : a.getString(R.string.come_back_tomorrow), 30, dark(a));
        d.content(msg);
        if (idx >= 0) {
            d.button(R.drawable.btn_green, a.getString(R.string.claim), v -> {
                // A negative result from claimDaily stops the handler before anything is granted.
                // Otherwise the returned index, not the idx captured when the dialog was built,
                // picks the reward row that is granted and shown.
                int claimed = Prefs.get(a).claimDaily();
                if (claimed < 0) return;
                int[] rw = GameConfig.DAILY_REWARDS[claimed];
                // Lives are passed as 0, so a daily claim here only ever grants coins and a
                // booster.
                give(a, rw[0], rw[1], rw[2], 0);
                d.dismiss();
                if (onChange != null) onChange.run();
                // The reward pop-up opens after onChange, so the caller can refresh its counters
                // underneath it. The icon is the booster's icon, or the coin stack for a
                // coins-only day.
                reward(a, rewardText(a, rw[0], rw[1], rw[2], 0),
                        rw[1] >= 0 ? BOOSTER_ICONS[rw[1]] : R.drawable.ic_coins_stack);
            });
        } else {
            d.button(R.drawable.btn_gray_small, a.getString(R.string.ok), v -> d.dismiss());
        }
        d.show();
    }

    public static void reward(Activity a, CharSequence what, int icon) {
        // Only displays the result; callers grant the reward first, as daily, achievements and
        // starChest do. what is formatted into the you_won string.
        GameDialog d = new GameDialog(a)
                .title(R.string.app_name, R.drawable.ribbon_green)
                .size(820, 700);
        d.content(image(a, icon, 180, 180));
        d.content(text(a, a.getString(R.string.you_won, what), 38, dark(a)));
        d.button(R.drawable.btn_green_small, a.getString(R.string.ok), v -> d.dismiss());
        d.show();
    }

    /* ---------------- Lucky spin ---------------- */

    public static void spin(Activity a, Runnable onChange) {
        // Built with closable(true), while most dialogs in this class pass false.
        GameDialog d = new GameDialog(a)
                .title(R.string.lucky_spin, R.drawable.ribbon_purple)
                .size(960, 1200)
                .closable(true);
        WheelView wheel = new WheelView(a);
        wheel.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(a, 760), Ui.px(a, 760)));
        d.content(wheel);
        GameButton status = text(a, "", 30, dark(a));
        d.content(status);
        GameButton spinBtn = bigButton(a, R.drawable.btn_green, "", 0);
        d.content(spinBtn);

        // Sets the spin button by priority: a free spin if one is available; otherwise an ad spin,
        // when spins are left today and a rewarded ad is ready; otherwise a dimmed gray 'tomorrow'
        // state. It runs again after every spin and after an ad that was not earned, so the label
        // always follows Prefs and ad readiness.
        Runnable refresh = () -> {
            Prefs p = Prefs.get(a);
            if (p.freeSpinAvailable()) {
                spinBtn.setText(R.string.free_spin);
                spinBtn.setBackgroundResource(R.drawable.btn_green);
                spinBtn.setAlpha(1f);
                status.setText("");
            } else if (p.adSpinsLeftToday() > 0
                    && AdManager.get().isRewardedReady()) {
                spinBtn.setText(R.string.spin_ad);
                spinBtn.setBackgroundResource(R.drawable.btn_blue);
                spinBtn.setAlpha(1f);
                status.setText(a.getString(R.string.ads_left_today, p.adSpinsLeftToday()));
            } else {
                spinBtn.setText(R.string.spin_tomorrow);
                spinBtn.setBackgroundResource(R.drawable.btn_gray);
                spinBtn.setAlpha(0.6f);
                status.setText("");
            }
        };
        refresh.run();

        Runnable doSpin = () -> {
            // The winning slice is drawn here, before the animation, with a new Random over every
            // prize. The wheel only animates to it and reports the slice back in the callback.
            int slice = new Random().nextInt(GameConfig.WHEEL_PRIZES.length);
            spinBtn.setAlpha(0.5f);
            // Cancelling is switched off for the whole spin and back on in the completion
            // callback, so the dialog cannot be cancelled before the prize is granted.
            d.setCancelable(false);
            wheel.spinTo(slice, s -> {
                // Prize rows are read as {coins, boosterId, lives}. The booster amount is fixed at
                // 1 in both give and rewardText, so a row that names a booster always gives
                // exactly one.
                int[] rw = GameConfig.WHEEL_PRIZES[s];
                give(a, rw[0], rw[1], 1, rw[2]);
                SoundManager.get(a).play(SoundManager.Sfx.SPIN_WIN);
                d.setCancelable(true);
                refresh.run();
                status.setText(a.getString(R.string.you_won, rewardText(a, rw[0], rw[1], 1, rw[2])));
                if (onChange != null) onChange.run();
            });
        };
        spinBtn.setOnClickListener(v -> {
            // Taps during a spin are ignored. A free spin is used up before spinning. An ad spin
            // is used up only when the ad reports earned. In the gray state neither branch runs,
            // and the tap only plays the button sound.
            if (wheel.isSpinning()) return;
            Prefs p = Prefs.get(a);
            SoundManager.get(a).play(SoundManager.Sfx.BUTTON);
            if (p.freeSpinAvailable()) {
                p.useFreeSpin();
                doSpin.run();
            } else if (p.adSpinsLeftToday() > 0
                    && AdManager.get().isRewardedReady()) {
                AdManager.get().showRewarded(a, earned -> {
                    if (earned) {
                        Prefs.get(a).useAdSpin();
                        doSpin.run();
                    } else {
                        // An ad that was not earned grants nothing; refresh then checks whether
                        // another ad spin can be offered.
                        refresh.run();
                    }
                });
            }
        });
        d.show();
    }

    /* ---------------- Lives ---------------- */

    static void disableButton(View b) {
        // Clears both enabled and clickable and dims to half alpha. A later setEnabled(true) alone
        // brings neither clickability nor alpha back.
        b.setEnabled(false);
        b.setClickable(false);
        b.setAlpha(0.5f);
    }

    public static void lives(Activity a, Runnable changed) {
        Prefs p = Prefs.get(a);
        // Unlimited lives count as full. The unlimited-lives price is read only when billing is
        // ready, and a null price, or unlimited lives already active, hides that offer.
        boolean full = p.lives() >= 5 || p.unlimitedLives();
        BillingManager billing = BillingManager.get();
        String unlimitedPrice = billing.isReady() ? billing.price("lives_unlimited_24h") : null;
        boolean showUnlimited = unlimitedPrice != null && !p.unlimitedLives();
        // The height grows by 144 for each optional button: a base of 700, plus 144 for the ad
        // button when lives are not full and 144 for the unlimited offer. Not full with the offer
        // shown gives 988.
        GameDialog d = new GameDialog(a)
                .title(R.string.lives_title, R.drawable.ribbon_pink)
                .size(900, 700 + (full ? 0 : 144) + (showUnlimited ? 144 : 0));
        LinearLayout hearts = row(a);
        // Five heart slots, one filled for each current life. Five or more lives fill all of them.
        for (int k = 0; k < GameConfig.MAX_LIVES; k++)
            hearts.addView(image(a, k < p.lives() ? R.drawable.ic_heart : R.drawable.ic_heart_empty,
                    120, 120));
        d.content(hearts);
        GameButton timer = text(a, "", 34, dark(a));
        d.content(timer);
        // Updates the timer text once a second by posting itself on the timer view. Each run first
        // checks isShowing, and a closed dialog stops the chain, since nothing is posted again.
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!d.isShowing()) return;
                Prefs pp = Prefs.get(a);
                if (pp.unlimitedLives()) {
                    // Unlimited lives come before the life count. The time left is
                    // unlimitedLivesUntil minus the current wall-clock time in milliseconds.
                    timer.setText(a.getString(R.string.unlimited_left,
                            Ui.countdown(pp.unlimitedLivesUntil() - System.currentTimeMillis())));
                } else if (pp.lives() >= GameConfig.MAX_LIVES) {
                    timer.setText(R.string.lives_full);
                } else {
                    timer.setText(a.getString(R.string.next_life_in, Ui.countdown(pp.nextLifeIn())));
                }
                timer.postDelayed(this, 1000);
            }
        };
        d.content(space(a, 20));
        GameButton refill = bigButton(a, R.drawable.btn_green,
                a.getString(R.string.refill_lives) + "   " + Ui.num(GameConfig.REFILL_LIVES_COST),
                R.drawable.ic_coin);
        // Dimmed when lives are full or coins are below 500, but the button stays clickable; the
        // handler checks both again from Prefs.
        refill.setAlpha(!full && p.coins() >= GameConfig.REFILL_LIVES_COST ? 1f : 0.5f);
        refill.setOnClickListener(v -> {
            Prefs pp = Prefs.get(a);
            // A tap at full lives does nothing. When spendCoins fails, the shop opens on top and
            // this dialog stays open.
            if (pp.lives() >= GameConfig.MAX_LIVES) return;
            if (!pp.spendCoins(GameConfig.REFILL_LIVES_COST)) {
                shop(a, null);
                return;
            }
            // Lives are refilled only after the 500 coins have been taken, and the dialog closes
            // before changed runs.
            pp.refillLives();
            SoundManager.get(a).play(SoundManager.Sfx.LIFE_REFILL);
            d.dismiss();
            if (changed != null) changed.run();
        });
        d.content(refill);
        if (showUnlimited) {
            d.content(space(a, 14));
            GameButton unl = bigButton(a, R.drawable.btn_purple,
                    a.getString(R.string.unlimited_lives) + "  " + unlimitedPrice, R.drawable.ic_infinity);
            unl.setOnClickListener(v -> {
                // The dialog closes before the purchase flow starts. Nothing is granted in this
                // handler.
                d.dismiss();
                billing.buy(a, "lives_unlimited_24h");
            });
            d.content(unl);
        }
        // The ad offer is built only when lives are not full. Readiness is checked again on tap,
        // and a toast explains when no ad is loaded.
        if (!full) {
            d.content(space(a, 14));
            GameButton ad = bigButton(a, R.drawable.btn_blue,
                    a.getString(R.string.life_ad), R.drawable.ic_ad);
            ad.setAlpha(AdManager.get().isRewardedReady() ? 1f : 0.5f);
            ad.setOnClickListener(v -> {
                if (!AdManager.get().isRewardedReady()) {
                    toast(a, a.getString(R.string.ad_not_ready));
                    return;
                }
                AdManager.get().showRewarded(a, earned -> {
                    // Only an earned ad adds one life and closes the dialog. An ad that was not
                    // earned leaves the dialog open.
                    if (!earned) return;
                    Prefs.get(a).addLives(1);
                    SoundManager.get(a).play(SoundManager.Sfx.LIFE_REFILL);
                    d.dismiss();
                    if (changed != null) changed.run();
                });
            });
            d.content(ad);
        }
        d.show();
        tick.run();
    }

    /* ---------------- Shop ---------------- */

    public static void shop(Activity a, Runnable changed) {
        // Shows the coin balance above a scrolling list: the free-coins ad offer, seven booster
        // rows and, when billing is ready, in-app products. One refresh Runnable updates the
        // balance text and calls changed.
        GameDialog d = new GameDialog(a)
                .title(R.string.shop_title, R.drawable.ribbon_gold)
                .size(980, 1500);
        LinearLayout list = column(a);
        GameButton coinsText = text(a, "", 34, dark(a));
        // refresh runs when the shop opens, after each booster purchase or free-coins grant, on
        // each billing update and on dismiss, so changed can fire several times in one visit.
        Runnable refresh = () -> {
            coinsText.setText(Ui.coins(Prefs.get(a).coins()));
            if (changed != null) changed.run();
        };
        // Wrap-content width keeps the balance right next to the coin icon in the centred row.
        coinsText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        d.content(row(a, image(a, R.drawable.ic_coin, 60, 60), coinsText));

        Prefs p = Prefs.get(a);
        // The free-coins section is built only when coins are left today and a rewarded ad is
        // ready at open time.
        if (p.freeCoinsLeftToday() > 0 && AdManager.get().isRewardedReady()) {
            list.addView(text(a, a.getString(R.string.shop_free), 32, dark(a)));
            GameButton free = bigButton(a, R.drawable.btn_blue,
                    a.getString(R.string.watch_ad_coins, GameConfig.FREE_COINS_REWARD),
                    R.drawable.ic_ad);
            GameButton left = text(a, a.getString(R.string.ads_left_today,
                    p.freeCoinsLeftToday()), 26, dark(a));
            // The button is disabled while the ad plays so taps are not counted twice. The
            // callback checks the quota again before using it and granting 100 coins, then
            // re-enables the button only while quota remains and disables it for good otherwise.
            free.setOnClickListener(v -> {
                if (Prefs.get(a).freeCoinsLeftToday() <= 0) {
                    disableButton(free);
                    return;
                }
                free.setEnabled(false);
                AdManager.get().showRewarded(a, earned -> {
                    Prefs pp = Prefs.get(a);
                    if (earned && pp.freeCoinsLeftToday() > 0) {
                        pp.useFreeCoins();
                        give(a, GameConfig.FREE_COINS_REWARD, -1, 0, 0);
                        refresh.run();
                    }
                    left.setText(a.getString(R.string.ads_left_today, pp.freeCoinsLeftToday()));
                    if (pp.freeCoinsLeftToday() <= 0) disableButton(free);
                    else free.setEnabled(true);
                });
            });
            list.addView(free);
            list.addView(left);
            list.addView(space(a, 16));
        }

        list.addView(text(a, a.getString(R.string.shop_boosters), 32, dark(a)));
        // One row per booster id 0 to 6: icon, then name, description and owned count, then a gold
        // price button. slot is a final copy of id for the click lambda.
        for (int id = 0; id < GameConfig.BOOSTER_COUNT; id++) {
            final int slot = id;
            GameButton name = label(a, a.getString(BOOSTER_NAMES[id]), 32, 0, Gravity.START | Gravity.CENTER_VERTICAL);
            GameButton desc = text(a, a.getString(BOOSTER_DESCS[id]), 24, dark(a));
            desc.setGravity(Gravity.START);
            GameButton owned = text(a, a.getString(R.string.times_n, p.booster(id)), 26, dark(a));
            owned.setGravity(Gravity.START);
            LinearLayout info = column(a, name, desc, owned);
            info.setGravity(Gravity.START);
            // Width 0 with weight 1 makes the info column take the width left between the 120 icon
            // and the 220 buy button.
            info.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // name comes from label(), whose width of 0 only makes sense with weight in a
            // horizontal row. Resetting every child to full width keeps the name visible in this
            // vertical column and lets START gravity work across it.
            for (int k = 0; k < info.getChildCount(); k++)
                info.getChildAt(k).setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            GameButton buy = button(a, R.drawable.btn_gold_small,
                    Ui.num(GameConfig.BOOSTER_PRICE[id]), 220, 100, 30, null);
            Drawable ic = ResourcesCompat.getDrawable(
                    a.getResources(), R.drawable.ic_coin, a.getTheme());
            ic.setBounds(0, 0, Ui.px(a, 44), Ui.px(a, 44));
            buy.setCompoundDrawables(ic, null, null, null);
            buy.setOnClickListener(v -> {
                Prefs pp = Prefs.get(a);
                // spendCoins decides at tap time whether the player can pay. A failure plays the
                // invalid sound and shows a toast, without opening another shop.
                if (!pp.spendCoins(GameConfig.BOOSTER_PRICE[slot])) {
                    SoundManager.get(a).play(SoundManager.Sfx.INVALID_SWAP);
                    toast(a, a.getString(R.string.not_enough_coins));
                    return;
                }
                // Each purchase adds one booster. The owned line and the balance update in place,
                // without rebuilding the dialog.
                pp.addBooster(slot, 1);
                SoundManager.get(a).play(SoundManager.Sfx.COIN);
                owned.setText(a.getString(R.string.times_n, pp.booster(slot)));
                refresh.run();
            });
            LinearLayout line = row(a, image(a, BOOSTER_ICONS[id], 120, 120), info, buy);
            line.setBackgroundResource(R.drawable.plate_row);
            line.setPadding(Ui.px(a, 16), Ui.px(a, 8), Ui.px(a, 16), Ui.px(a, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Ui.px(a, 6), 0, Ui.px(a, 6));
            line.setLayoutParams(lp);
            list.addView(line);
        }

        BillingManager billing = BillingManager.get();
        if (billing.isReady()) {
            list.addView(space(a, 16));
            list.addView(text(a, a.getString(R.string.shop_coins), 32, dark(a)));
            int[] packIcons = {R.drawable.shop_coins_small, R.drawable.shop_coins_medium,
                    R.drawable.shop_coins_large};
            // Packs whose price billing does not return are skipped. Packs past the third reuse
            // the large icon because of the min clamp.
            for (int k = 0; k < IapConfig.COIN_PACKS.length; k++) {
                IapConfig.CoinPack pack = IapConfig.COIN_PACKS[k];
                String price = billing.price(pack.id);
                if (price == null) continue;
                // bonus is empty unless the pack names a bonus booster, in which case it reads " +
                // amount× name".
                String bonus = pack.bonusBooster >= 0 ? " + " + pack.bonusAmount + "× "
                        + a.getString(BOOSTER_NAMES[pack.bonusBooster]) : "";
                list.addView(iapRow(a, packIcons[Math.min(k, packIcons.length - 1)],
                        Ui.num(pack.coins) + " " + a.getString(R.string.coins), bonus, price,
                        v -> billing.buy(a, pack.id)));
            }
            // The starter pack row disappears once bought, and each other product row appears only
            // while billing has a price for it.
            if (!p.starterPackBought() && billing.price("starter_pack") != null)
                list.addView(iapRow(a, R.drawable.shop_starter, a.getString(R.string.starter_pack),
                        Ui.num(IapConfig.STARTER_PACK_COINS) + " " + a.getString(R.string.coins)
                                + " + " + a.getString(R.string.shop_boosters)
                                + " + " + a.getString(R.string.lives), billing.price("starter_pack"),
                        v -> billing.buy(a, "starter_pack")));
            if (billing.price("lives_unlimited_24h") != null)
                list.addView(iapRow(a, R.drawable.shop_lives, a.getString(R.string.unlimited_lives),
                        "24 h", billing.price("lives_unlimited_24h"),
                        v -> billing.buy(a, "lives_unlimited_24h")));
            if (billing.price("remove_ads") != null) {
                // When ads are already removed, the row shows Purchased and gets a null listener,
                // which iapRow turns into a gray button with no action.
                boolean owned = p.adsRemoved();
                list.addView(iapRow(a, R.drawable.shop_remove_ads, a.getString(R.string.remove_ads), "",
                        owned ? a.getString(R.string.purchased) : billing.price("remove_ads"),
                        owned ? null : v -> billing.buy(a, "remove_ads")));
            }
            // Restore asks billing to restore purchases; any result comes back through the
            // listener below.
            GameButton restore = button(a, R.drawable.btn_gray_small,
                    a.getString(R.string.restore_purchases), 420, 100, 26,
                    v -> billing.restore());
            list.addView(row(a, restore));
        }

        // The listener moves to the UI thread before touching views. If this shop is still
        // showing, it dismisses it and opens a fresh shop with the same changed callback, so
        // prices, owned states and hidden rows match the update.
        BillingManager.Listener listener = () -> a.runOnUiThread(() -> {
            refresh.run();
            if (d.isShowing()) {
                d.dismiss();
                shop(a, changed);
            }
        });
        billing.addListener(listener);
        d.content(scroll(a, list));
        // Closing the dialog removes this dialog's billing listener, pairing each addListener with
        // one removeListener, and refreshes once more for the caller.
        d.setOnDismissListener(x -> {
            billing.removeListener(listener);
            refresh.run();
        });
        // The first refresh fills the balance text before the dialog appears.
        refresh.run();
        d.show();
    }

    private static LinearLayout iapRow(Activity a, int icon, String title, String sub,
                                String price, View.OnClickListener buy) {
        // A null buy marks an item that cannot be bought: the price button turns gray and gets no
        // click handler. sub may be an empty string, which leaves an empty second line.
        GameButton t = text(a, title, 30, 0);
        t.setGravity(Gravity.START);
        GameButton s = text(a, sub, 22, dark(a));
        s.setGravity(Gravity.START);
        LinearLayout info = column(a, t, s);
        info.setGravity(Gravity.START);
        info.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        for (int k = 0; k < info.getChildCount(); k++)
            info.getChildAt(k).setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        GameButton b = button(a, buy == null ? R.drawable.btn_gray_small : R.drawable.btn_green_small,
                price, 240, 100, 26, buy);
        LinearLayout line = row(a, image(a, icon, 120, 120), info, b);
        line.setBackgroundResource(R.drawable.plate_row);
        line.setPadding(Ui.px(a, 16), Ui.px(a, 8), Ui.px(a, 16), Ui.px(a, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.px(a, 6), 0, Ui.px(a, 6));
        line.setLayoutParams(lp);
        return line;
    }

    /* ---------------- Achievements ---------------- */

    public static void achievements(Activity a) {
        GameDialog d = new GameDialog(a)
                .title(R.string.achievements_title, R.drawable.ribbon_green)
                .size(980, 1500);
        LinearLayout list = column(a);
        Prefs p = Prefs.get(a);
        // Each row shows one of three states on the right: a check once unlocked, a Claim button
        // when claimable, or otherwise the coin reward it will pay.
        for (Achievements.Def def : Achievements.ALL) {
            boolean unlocked = p.achievementUnlocked(def.id);
            boolean claim = Achievements.claimable(p, def);
            // The progress shown is capped at the target, so an overshoot displays as target of
            // target.
            int prog = Math.min(def.target, Achievements.progress(p, def));
            GameButton t = text(a, a.getString(def.titleRes), 32, 0);
            t.setGravity(Gravity.START);
            GameButton desc = text(a, a.getString(def.descRes), 24, dark(a));
            desc.setGravity(Gravity.START);
            // The progress text turns mint once the achievement is unlocked.
            GameButton pr = text(a, a.getString(R.string.progress_n, prog, def.target), 24,
                    unlocked ? a.getColor(R.color.mint) : dark(a));
            pr.setGravity(Gravity.START);
            LinearLayout info = column(a, t, desc, pr);
            info.setGravity(Gravity.START);
            info.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            View right;
            if (unlocked) {
                right = image(a, R.drawable.ic_check, 90, 90);
            } else if (claim) {
                GameButton cb = button(a, R.drawable.btn_green_small, a.getString(R.string.claim),
                        220, 100, 28, null);
                // Claim unlocks the achievement, grants def.reward coins, closes the list and
                // shows the reward pop-up with the badge. The list is not rebuilt, so reopening it
                // shows the new state.
                cb.setOnClickListener(v -> {
                    Prefs.get(a).unlockAchievement(def.id);
                    give(a, def.reward, -1, 0, 0);
                    d.dismiss();
                    reward(a, a.getString(R.string.reward_coins, def.reward), def.badgeRes);
                });
                right = cb;
            } else {
                LinearLayout rw = row(a, image(a, R.drawable.ic_coin, 44, 44),
                        text(a, "+" + def.reward, 26, dark(a)));
                rw.setGravity(Gravity.CENTER);
                rw.setLayoutParams(new LinearLayout.LayoutParams(Ui.px(a, 160),
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                right = rw;
            }
            // The real badge shows once the achievement is claimable or unlocked; otherwise the
            // locked badge.
            ImageView badge = image(a, unlocked || claim ? def.badgeRes : R.drawable.badge_locked,
                    130, 130);
            LinearLayout line = row(a, badge, info, right);
            line.setBackgroundResource(R.drawable.plate_row);
            line.setPadding(Ui.px(a, 12), Ui.px(a, 8), Ui.px(a, 12), Ui.px(a, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Ui.px(a, 6), 0, Ui.px(a, 6));
            line.setLayoutParams(lp);
            list.addView(line);
        }
        d.content(scroll(a, list));
        d.show();
    }

    /* ---------------- Star chest ---------------- */

    public static void starChest(Activity a, Runnable changed) {
        Prefs p = Prefs.get(a);
        // The chest is ready at 25 stars or more. The count shown is capped at 25, so 31 stars
        // reads 25 / 25.
        boolean ready = p.chestStars() >= GameConfig.STAR_CHEST_STARS;
        GameDialog d = new GameDialog(a)
                .title(R.string.star_chest, R.drawable.ribbon_gold)
                .size(880, 860);
        ImageView chest = image(a, ready ? R.drawable.ic_chest_open : R.drawable.ic_chest, 300, 300);
        d.content(chest);
        GameButton st = text(a, " " + Math.min(GameConfig.STAR_CHEST_STARS, p.chestStars())
                + " / " + GameConfig.STAR_CHEST_STARS, 40, 0);
        st.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        d.content(row(a, image(a, R.drawable.ic_star, 60, 60), st));
        d.content(text(a, a.getString(ready ? R.string.chest_ready : R.string.chest_progress,
                GameConfig.STAR_CHEST_STARS), 32, dark(a)));
        if (ready) {
            d.button(R.drawable.btn_green, a.getString(R.string.open), v -> {
                Prefs pp = Prefs.get(a);
                // openChest's result gates the reward, so a second tap, or a chest already opened
                // elsewhere, grants nothing.
                if (!pp.openChest()) return;
                Random rng = new Random();
                // Two independent draws over ids 0 to 6. The same booster can come up twice,
                // giving two of it, alongside a fixed 300 coins.
                int b1 = rng.nextInt(GameConfig.BOOSTER_COUNT);
                int b2 = rng.nextInt(GameConfig.BOOSTER_COUNT);
                pp.addBooster(b1, 1);
                pp.addBooster(b2, 1);
                give(a, GameConfig.STAR_CHEST_COINS, -1, 0, 0);
                SoundManager.get(a).play(SoundManager.Sfx.CHEST_OPEN);
                d.dismiss();
                if (changed != null) changed.run();
                // The pop-up text names both boosters and the coins, with the open-chest icon.
                reward(a, a.getString(R.string.reward_coins, GameConfig.STAR_CHEST_COINS) + " + "
                        + a.getString(BOOSTER_NAMES[b1]) + " + "
                        + a.getString(BOOSTER_NAMES[b2]), R.drawable.ic_chest_open);
            });
        } else {
            d.button(R.drawable.btn_gray_small, a.getString(R.string.ok), v -> d.dismiss());
        }
        d.show();
    }

    /* ---------------- Settings ---------------- */

    public static void settings(Activity a, Runnable changed) {
        // Each toggle writes to Prefs at once through its BoolSetter. changed runs once, when the
        // dialog is dismissed, not on each toggle.
        Prefs p = Prefs.get(a);
        GameDialog d = new GameDialog(a)
                .title(R.string.settings_title, R.drawable.ribbon_blue)
                .size(940, 1420);
        LinearLayout list = column(a);
        list.addView(toggleRow(a, R.string.sound, R.drawable.btn_round_gold_sound_on,
                R.drawable.btn_round_gold_sound_off, p.sound(), v -> p.setSound(v)));
        // The music toggle also starts or stops playback right away. Its off state reuses the
        // sound-off icon.
        list.addView(toggleRow(a, R.string.music, R.drawable.btn_round_gold_music,
                R.drawable.btn_round_gold_sound_off, p.music(), v -> {
                    p.setMusic(v);
                    if (v) SoundManager.get(a).resumeMusic();
                    else SoundManager.get(a).stopMusic();
                }));
        list.addView(toggleRow(a, R.string.vibration, R.drawable.btn_round_gold_check,
                R.drawable.btn_round_gold_close, p.vibration(), v -> p.setVibration(v)));
        list.addView(toggleRow(a, R.string.hints, R.drawable.btn_round_gold_check,
                R.drawable.btn_round_gold_close, p.hints(), v -> p.setHints(v)));
        list.addView(space(a, 16));
        list.addView(linkRow(a, R.string.rate_us, R.drawable.btn_round_pink_trophy,
                v -> openStore(a)));
        list.addView(linkRow(a, R.string.more_games, R.drawable.btn_round_purple_shop,
                v -> openUrl(a, GameConfig.MORE_GAMES_URL)));
        // A failure to start the mail intent, such as no mail app being installed, is swallowed,
        // so the tap does nothing.
        list.addView(linkRow(a, R.string.contact, R.drawable.btn_round_mint_info, v -> {
            try {
                a.startActivity(new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + GameConfig.SUPPORT_EMAIL)));
            } catch (Exception ignored) {}
        }));
        list.addView(linkRow(a, R.string.privacy_policy, R.drawable.btn_round_gold_shield,
                v -> openUrl(a, GameConfig.PRIVACY_POLICY_URL)));
        // The privacy options row appears only when AdManager reports that the options are
        // required for this activity.
        if (AdManager.get().isPrivacyOptionsRequired(a)) {
            list.addView(linkRow(a, R.string.privacy_options, R.drawable.btn_round_gold_shield,
                    v -> AdManager.get().showPrivacyOptions(a)));
        }
        // Resetting clears the seen flags that tip() checks, so each first-time tip can show once
        // more.
        list.addView(linkRow(a, R.string.reset_tips, R.drawable.btn_round_gold_retry,
                v -> {
                    Prefs.get(a).resetTips();
                    toast(a, a.getString(R.string.tips_reset_done));
                }));
        list.addView(space(a, 10));
        list.addView(text(a, a.getString(R.string.version, "1.1"),
                24, dark(a)));
        d.content(scroll(a, list));
        d.setOnDismissListener(x -> {
            if (changed != null) changed.run();
        });
        d.show();
    }

    interface BoolSetter {
        /**
         * Receives the new value after each tap on a toggle row.
         */
        void set(boolean v);
    }

    private static LinearLayout toggleRow(Activity a, int label, int onIcon, int offIcon,
                                   boolean initial, BoolSetter setter) {
        // The row keeps its own state in a one-element array that the click lambda can change.
        // initial is the Prefs value at build time, and later changes to Prefs made elsewhere are
        // not reflected.
        final boolean[] state = {initial};
        ImageView icon = image(a, initial ? onIcon : offIcon, 110, 110);
        // The off state dims the icon to 0.55; each tap swaps the icon and alpha to match the new
        // state before playing the button sound.
        icon.setAlpha(initial ? 1f : 0.55f);
        LinearLayout line = row(a, label(a, a.getString(label), 34, 0, Gravity.START | Gravity.CENTER_VERTICAL), icon);
        line.setBackgroundResource(R.drawable.plate_row);
        line.setPadding(Ui.px(a, 30), Ui.px(a, 6), Ui.px(a, 16), Ui.px(a, 6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.px(a, 6), 0, Ui.px(a, 6));
        line.setLayoutParams(lp);
        line.setOnClickListener(v -> {
            state[0] = !state[0];
            setter.set(state[0]);
            icon.setImageResource(state[0] ? onIcon : offIcon);
            icon.setAlpha(state[0] ? 1f : 0.55f);
            SoundManager.get(a).play(SoundManager.Sfx.BUTTON);
        });
        return line;
    }

    /**
     * Every link row plays the button sound first and then runs l. The label gets a start margin
     * of Ui.px(a, 24) to keep it away from the icon.
     */
    private static LinearLayout linkRow(Activity a, int label, int icon, View.OnClickListener l) {
        LinearLayout line = row(a, image(a, icon, 100, 100),
                label(a, a.getString(label), 34, 0, Gravity.START | Gravity.CENTER_VERTICAL));
        ((LinearLayout.LayoutParams) line.getChildAt(1).getLayoutParams())
                .setMarginStart(Ui.px(a, 24));
        line.setBackgroundResource(R.drawable.plate_row);
        line.setPadding(Ui.px(a, 16), Ui.px(a, 6), Ui.px(a, 16), Ui.px(a, 6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.px(a, 6), 0, Ui.px(a, 6));
        line.setLayoutParams(lp);
        line.setOnClickListener(v -> {
            SoundManager.get(a).play(SoundManager.Sfx.BUTTON);
            l.onClick(v);
        });
        return line;
    }

    /* ---------------- How to play ---------------- */

    public static void howToPlay(Activity a) {
        GameDialog d = new GameDialog(a)
                .title(R.string.howto_title, R.drawable.ribbon_blue)
                .size(960, 1300);
        // The current page, 0 to 4, is held in a one-element array so both button handlers and
        // render share it.
        final int[] page = {0};
        LinearLayout holder = column(a);
        // Height 0 with weight 1 makes the holder fill the space above the counter, so page height
        // changes don't move the buttons.
        holder.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        holder.setGravity(Gravity.CENTER);
        GameButton counter = text(a, "", 28, dark(a));
        d.content(holder);
        d.content(counter);
        // Both buttons start with null listeners and are wired after render exists, because their
        // handlers call it.
        GameButton prev = d.button(R.drawable.btn_gray_small, a.getString(R.string.prev), null);
        GameButton next = d.button(R.drawable.btn_green_small, a.getString(R.string.next), null);

        Runnable render = () -> {
            // Every render clears the holder and builds the page's views from scratch.
            holder.removeAllViews();
            // Page 4, and any value outside 0 to 3, falls to default: the booster overview.
            switch (page[0]) {
                case 0:
                    holder.addView(row(a,
                            image(a, R.drawable.tile_0_normal, 150, 150),
                            image(a, R.drawable.tile_0_normal, 150, 150),
                            image(a, R.drawable.tile_2_normal, 150, 150),
                            image(a, R.drawable.tile_0_normal, 150, 150)));
                    holder.addView(image(a, R.drawable.fx_hand, 120, 150));
                    holder.addView(text(a, a.getString(R.string.howto_1), 34, dark(a)));
                    break;
                case 1:
                    holder.addView(row(a,
                            image(a, R.drawable.tile_1_h, 170, 170),
                            label(a, a.getString(R.string.howto_2_striped), 28, dark(a), Gravity.START | Gravity.CENTER_VERTICAL)));
                    holder.addView(row(a,
                            image(a, R.drawable.tile_3_puff, 170, 170),
                            label(a, a.getString(R.string.howto_2_puff), 28, dark(a), Gravity.START | Gravity.CENTER_VERTICAL)));
                    holder.addView(row(a,
                            image(a, R.drawable.tile_rainbow, 170, 170),
                            label(a, a.getString(R.string.howto_2_rainbow), 28, dark(a), Gravity.START | Gravity.CENTER_VERTICAL)));
                    break;
                case 2:
                    holder.addView(row(a, image(a, R.drawable.tile_0_h, 140, 140),
                            text(a, "+", 50, 0), image(a, R.drawable.tile_2_v, 140, 140)));
                    // The first row is reset to full width, and the '+' between the images is
                    // given a width of Ui.px(a, 80) instead of the full width it got from text(),
                    // which would leave the images no room in the row. The second row's '+' gets
                    // the same width.
                    holder.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout) holder.getChildAt(0)).getChildAt(1).setLayoutParams(
                            new LinearLayout.LayoutParams(Ui.px(a, 80), LinearLayout.LayoutParams.WRAP_CONTENT));
                    holder.addView(row(a, image(a, R.drawable.tile_rainbow, 140, 140),
                            text(a, "+", 50, 0), image(a, R.drawable.tile_4_puff, 140, 140)));
                    ((LinearLayout) holder.getChildAt(1)).getChildAt(1).setLayoutParams(
                            new LinearLayout.LayoutParams(Ui.px(a, 80), LinearLayout.LayoutParams.WRAP_CONTENT));
                    holder.addView(text(a, a.getString(R.string.howto_3), 32, dark(a)));
                    break;
                case 3:
                    holder.addView(row(a, image(a, R.drawable.blk_icing_1, 110, 110),
                            label(a, a.getString(R.string.howto_4_icing), 26, dark(a), Gravity.START | Gravity.CENTER_VERTICAL)));
                    holder.addView(row(a, image(a, R.drawable.blk_crate_1, 110, 110),
                            label(a, a.getString(R.string.howto_4_crate), 26, dark(a), Gravity.START | Gravity.CENTER_VERTICAL)));
                    holder.addView(row(a, image(a, R.drawable.blk_syrup, 110, 110),
                            label(a, a.getString(R.string.howto_4_syrup), 26, dark(a), Gravity.START | Gravity.CENTER_VERTICAL)));
                    holder.addView(row(a, image(a, R.drawable.blk_lock, 110, 110),
                            label(a, a.getString(R.string.howto_4_lock), 26, dark(a), Gravity.START | Gravity.CENTER_VERTICAL)));
                    holder.addView(row(a, image(a, R.drawable.ing_cherry, 110, 110),
                            label(a, a.getString(R.string.howto_4_ingredient), 26, dark(a), Gravity.START | Gravity.CENTER_VERTICAL)));
                    break;
                default:
                    holder.addView(row(a, image(a, R.drawable.booster_hammer, 150, 150),
                            image(a, R.drawable.booster_rolling_pin, 150, 150),
                            image(a, R.drawable.booster_spoon, 150, 150),
                            image(a, R.drawable.booster_shuffle, 150, 150)));
                    holder.addView(row(a, image(a, R.drawable.booster_extra_moves, 150, 150),
                            image(a, R.drawable.booster_striped, 150, 150),
                            image(a, R.drawable.booster_rainbow, 150, 150)));
                    holder.addView(text(a, a.getString(R.string.howto_5), 32, dark(a)));
                    break;
            }
            // The counter shows page + 1 of a fixed 5.
            counter.setText(a.getString(R.string.howto_page, page[0] + 1, 5));
            // Prev is dimmed on the first page, and its handler ignores taps there.
            prev.setAlpha(page[0] == 0 ? 0.4f : 1f);
            // On the last page the right button reads OK.
            next.setText(page[0] == 4 ? R.string.ok : R.string.next);
        };
        prev.setOnClickListener(v -> {
            if (page[0] > 0) {
                page[0]--;
                render.run();
            }
        });
        next.setOnClickListener(v -> {
            // On the last page Next closes the dialog instead of moving forward.
            if (page[0] < 4) {
                page[0]++;
                render.run();
            } else {
                d.dismiss();
            }
        });
        render.run();
        d.show();
    }
}

/*
 * Tests the menu's dialogs as a player opens them from MenuActivity (J11, J13-J17) and the sound,
 * music and vibration settings (J21): shop purchases and the free-coins ad, the daily reward, the
 * lucky spin, achievements, settings, how to play, and the sounds each setting gates.
 */
package com.welrevik.bakeryblast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.ads.AdManager;
import com.welrevik.bakeryblast.audio.SoundManager;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.core.WheelMath;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The assertions take the preference state that ScreenTestBase provides as the starting point: the
 * daily test shows 500 coins (500 plus the first reward is displayed as "550"), and the spin test
 * shows five lives (one used, then 4 plus the life prize).
 */
public class DialogsTest extends ScreenTestBase {

    static MenuActivity menu() {
        return start(MenuActivity.class, null);
    }

    /**
     * The dialog is fetched right after the click, with no idling in between, so each menu button
     * must show its dialog during the click itself.
     */
    static Dialog open(MenuActivity m, int button) {
        m.findViewById(button).performClick();
        return dialog();
    }

    @Test
    public void shopSellsBoosterForCoins_refusedWithTooFew_freeCoinsForRewardedAd()
            throws Exception {
        MenuActivity m = menu();
        // The menu started the ads; their SDK answers from its own thread.
        for (int i = 0; i < 500 && !AdManager.get().isRewardedReady(); i++) {
            // Each round runs 10 ms of main-looper work and also sleeps 10 ms of real time, so the
            // SDK's own thread can answer and its callback can be delivered; 500 rounds cap the
            // wait near ten seconds.
            idle(10);
            Thread.sleep(10);
        }
        Dialog d = open(m, R.id.btn_shop);
        // The buy button is found from the row's layout: the hammer's name label sits two levels
        // below its row, and the button is the row's third child (index 2), so moving views inside
        // a shop row breaks this lookup.
        View name = find(d, str(R.string.booster_hammer));
        View buy = ((ViewGroup) name.getParent().getParent()).getChildAt(2);
        buy.performClick();
        // 500 coins minus the hammer's price leaves 200, so the price is 300; the hammer count
        // goes from 3 to 4, and the coin pill updates while the dialog is still open.
        assertEquals(200, prefs.coins());
        assertEquals(4, prefs.booster(0));
        assertEquals("200", text(m, R.id.coin_text));
        // With 200 coins left, a second purchase of the 300-coin hammer changes neither the coins
        // nor the count and only shows a toast.
        buy.performClick();
        assertEquals(200, prefs.coins());
        assertEquals(4, prefs.booster(0));
        assertTrue(ShadowToast.showedToast(str(R.string.not_enough_coins)));

        // The button label is built with the amount 100; one rewarded ad adds 100 coins (200 to
        // 300) and leaves four free-coin claims for today.
        tap(d, str(R.string.watch_ad_coins, 100));
        assertEquals(300, prefs.coins());
        assertEquals(4, prefs.freeCoinsLeftToday());
    }

    @Test
    public void dailyRewardClaimsOnceADayAndBuildsAStreak() {
        MenuActivity m = menu();
        tap(open(m, R.id.btn_daily), str(R.string.claim));
        // Claiming adds DAILY_REWARDS[0][0] to the starting 500; the pill reading "550" pins that
        // first reward at 50, and the menu's daily badge is hidden straight away.
        assertEquals(500 + GameConfig.DAILY_REWARDS[0][0], prefs.coins());
        assertEquals(1, prefs.dailyStreak());
        assertEquals(View.GONE, m.findViewById(R.id.badge_daily).getVisibility());
        assertEquals("550", text(m, R.id.coin_text));

        // On the same day the dialog offers no claim button; it is dismissed so that it does not
        // stay open under the next dialog.
        Dialog again = open(m, R.id.btn_daily);
        assertNull(find(again, str(R.string.claim)));
        assertNotNull(find(again, str(R.string.come_back_tomorrow)));
        again.dismiss();

        // Moving the shadow clock forward one day makes the reward claimable again, and the second
        // claim pays index 1 of the table on top of 550.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        tap(open(m, R.id.btn_daily), str(R.string.claim));
        assertEquals(550 + GameConfig.DAILY_REWARDS[1][0], prefs.coins());
        assertEquals(2, prefs.dailyStreak());
    }

    @Test
    public void freeSpinGrantsThePrizeOfTheSliceItLandsOn_onceADay() {
        prefs.useLife(); // room for a life prize
        MenuActivity m = menu();
        Dialog d = open(m, R.id.btn_spin);
        // The wheel is the first child of the dialog's content; the counts are captured before the
        // spin so that only the prize's change is measured.
        WheelView wheel = (WheelView) ((ViewGroup) d.findViewById(R.id.dialog_content)).getChildAt(0);
        int coins = prefs.coins(), hammers = prefs.booster(0), pins = prefs.booster(1);
        tap(d, str(R.string.free_spin));
        assertTrue(wheel.isSpinning());
        tap(d, str(R.string.free_spin)); // a second tap while it turns does nothing
        // Five seconds of looper time must cover the whole spin animation, or the prize is not
        // granted yet.
        idle(5000);
        assertFalse(wheel.isSpinning());
        // The private final angle is read by reflection and mapped to a slice with
        // WheelMath.sliceAt; each prize row holds coins in [0], a booster index in [1] (0 for
        // hammer, 1 for pin, anything else for neither) and lives in [2].
        float angle = get(wheel, "angle");
        int[] prize = GameConfig.WHEEL_PRIZES[WheelMath.sliceAt(angle, GameConfig.WHEEL_PRIZES.length)];
        assertEquals(coins + prize[0], prefs.coins());
        assertEquals(hammers + (prize[1] == 0 ? 1 : 0), prefs.booster(0));
        assertEquals(pins + (prize[1] == 1 ? 1 : 0), prefs.booster(1));
        // The expected lives are the 4 left by useLife plus any life prize; without the earlier
        // useLife, a life prize could not be seen at a full count of five.
        assertEquals(4 + prize[2], prefs.lives());
        // One spin is counted, the day's free spin is used up, and the spin button is removed from
        // the open dialog.
        assertEquals(1, prefs.stat("spins"));
        assertFalse(prefs.freeSpinAvailable());
        assertNull(find(d, str(R.string.free_spin)));
    }

    @Test
    public void reachedAchievementPaysItsCoinsOnce() {
        // One level won is enough to unlock achievement 0, whose claim raises the coins from 500
        // to 600.
        prefs.addStat("levels_won", 1);
        MenuActivity m = menu();
        tap(open(m, R.id.btn_achievements), str(R.string.claim));
        assertEquals(600, prefs.coins());
        tap(dialog(), str(R.string.ok)); // the reward pop-up
        m.getWindow().getDecorView().dispatchWindowFocusChanged(true); // as the system hands it back
        assertEquals("600", text(m, R.id.coin_text));
        assertTrue(prefs.achievementUnlocked(0));
        // Reopening the dialog shows no claim button for the claimed achievement, and the coins
        // stay at 600, so the reward is paid only once.
        assertNull(find(open(m, R.id.btn_achievements), str(R.string.claim)));
        assertEquals(600, prefs.coins());
    }

    @Test
    public void settingsTogglesWritePrefs_resetTipsShowsTipsAgain() {
        // A tip is marked as seen first so that the reset has something to clear.
        prefs.setTipSeen("swap");
        MenuActivity m = menu();
        // The banner view is captured before the dialog opens; it is hidden while the settings
        // dialog is showing and visible again once the dialog is closed.
        View banner = m.findViewById(R.id.banner_container);
        Dialog d = open(m, R.id.btn_settings);
        // One tap on each label turns its setting off, so all four settings start switched on.
        for (int s : new int[] {R.string.sound, R.string.music, R.string.vibration, R.string.hints})
            tap(d, str(s));
        assertFalse(prefs.sound() || prefs.music() || prefs.vibration() || prefs.hints());
        // A second tap on sound turns it back on, so each label toggles rather than only switching
        // off.
        tap(d, str(R.string.sound));
        assertTrue(prefs.sound());
        tap(d, str(R.string.reset_tips));
        assertFalse(prefs.tipSeen("swap"));
        assertTrue(ShadowToast.showedToast(str(R.string.tips_reset_done)));
        assertEquals(View.INVISIBLE, banner.getVisibility());
        d.findViewById(R.id.dialog_close).performClick();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void howToPlayPagesThroughFivePagesAndOkCloses() {
        Dialog d = open(menu(), R.id.btn_how_to_play);
        tap(d, str(R.string.prev)); // nothing before the first page
        assertNotNull(find(d, str(R.string.howto_page, 1, 5)));
        // Four taps on next move from page 1 to page 5 of 5.
        for (int i = 0; i < 4; i++) tap(d, str(R.string.next));
        assertNotNull(find(d, str(R.string.howto_page, 5, 5)));
        tap(d, str(R.string.prev));
        assertNotNull(find(d, str(R.string.howto_page, 4, 5)));
        // After stepping back to page 4, next returns to the last page, and ok is tapped from
        // there.
        tap(d, str(R.string.next));
        tap(d, str(R.string.ok));
        assertFalse(d.isShowing());
    }

    @Test
    public void soundsMusicAndVibrationFollowTheirSettings() {
        // Every media source is given a 500 ms duration with no preparation delay, so the shadowed
        // MediaPlayer can prepare and report that it is playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The activity is built through a controller instead of the start helper so that the test
        // can pause and resume it later; the idle lets start-up work that was posted afterwards
        // run.
        ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
        idle(50);
        MenuActivity m = c.get();
        SoundManager sm = SoundManager.get(m);
        // The music player and the sound pool are private fields of SoundManager and are read by
        // reflection.
        MediaPlayer music = get(sm, "music");
        assertTrue(music.isPlaying());
        ShadowSoundPool pool = shadowOf((SoundPool) get(sm, "pool"));
        Vibrator vibrator = m.getSystemService(Vibrator.class);
        // With vibration on, a 25 ms request reaches the system Vibrator.
        sm.vibrate(25);
        assertEquals(25, shadowOf(vibrator).getMilliseconds());

        Dialog d = open(m, R.id.btn_settings);
        // Opening the settings dialog played the button sound, because sound was still on at that
        // point.
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_button));
        // Sound, music and vibration are all switched off here.
        for (int s : new int[] {R.string.sound, R.string.music, R.string.vibration}) tap(d, str(s));
        d.dismiss();
        // Turning music off sets the player field to null, and a pause and resume of the activity
        // does not create a new player.
        assertNull(get(sm, "music"));
        c.pause().resume();
        assertNull(get(sm, "music"));
        // Clearing the sound pool's record of played sounds means the next check sees only the
        // sounds played after sound was turned off.
        pool.clearPlayed();
        open(m, R.id.btn_shop);
        assertFalse(pool.wasResourcePlayed(R.raw.sfx_button));
        // With vibration off, a 40 ms request does not reach the Vibrator, whose last recorded
        // duration is still 25.
        sm.vibrate(40);
        assertEquals(25, shadowOf(vibrator).getMilliseconds());
    }
}

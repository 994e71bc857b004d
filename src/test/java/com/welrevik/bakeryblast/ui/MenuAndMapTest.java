/*
 * Tests the main menu and the level map as a player uses them (J1, J2, J3, J10, J12, J18): the
 * menu's pills and Play, the map's nodes, the pre-level dialog into the level screen, lives and
 * their refill, the star chest, and the one-time episode card and rate-us prompt.
 */
package com.welrevik.bakeryblast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.core.Level;
import com.welrevik.bakeryblast.core.LevelLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Each test opens the menu or the map, acts on it by clicks or synthetic touches, and checks
 * prefs, labels, dialogs and the next activity started.
 */
public class MenuAndMapTest extends ScreenTestBase {

    static MapActivity map() {
        return start(MapActivity.class, null);
    }

    /** A finger down and up on a level's node. */
    static void tapNode(MapActivity a, int level) throws Exception {
        // nodeX is private and is called by reflection, while nodeY is public.
        MapView map = a.findViewById(R.id.map_view);
        Method nodeX = MapView.class.getDeclaredMethod("nodeX", int.class);
        nodeX.setAccessible(true);
        float x = (Float) nodeX.invoke(map, level), y = map.nodeY(level);
        // Down and up share one timestamp and the same point, so the map sees a tap on the node;
        // the idle lets the tap's handling run.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle(10);
    }

    /**
     * Counting every dialog shown so far tells whether a tap opened a new one.
     */
    static int shownDialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void menuFillsPillsAndBadgesFromPrefs_playOpensMap() {
        // 500 plus 1000 coins is shown with grouping as "1,500", and one used life leaves "4";
        // both badges show while the daily reward and the free spin are unclaimed.
        prefs.addCoins(1000);
        prefs.useLife();
        MenuActivity m = start(MenuActivity.class, null);
        assertEquals("1,500", text(m, R.id.coin_text));
        assertEquals("4", text(m, R.id.life_text));
        assertEquals(View.VISIBLE, m.findViewById(R.id.badge_daily).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.badge_spin).getVisibility());
        m.findViewById(R.id.btn_play).performClick();
        assertEquals(MapActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapHoldsEveryLevel_openNodeOpensPreLevel_lockedNodeDoesNothing() throws Exception {
        MapActivity a = map();
        MapView map = a.findViewById(R.id.map_view);
        // The node of level 150 has a positive y and level 1's node lies above the bottom of the
        // measured map, so both ends of the level range have positions on the map.
        assertTrue(map.nodeY(150) > 0);
        assertTrue(map.nodeY(1) < map.getMeasuredHeight());
        // The episode names are a private field of the activity, read by reflection.
        String[] names = get(a, "episodeNames");
        assertEquals(5, names.length);
        for (String n : names) assertFalse(n.isEmpty());

        int before = shownDialogs();
        // At the start only level 1 is open, so tapping level 2 shows no dialog.
        tapNode(a, 2);
        assertEquals(before, shownDialogs());
        tapNode(a, 1);
        assertEquals(str(R.string.level_n, 1), title(dialog()));
    }

    @Test
    public void preLevelShowsGoalsPlaySpendsALifeAndStartsLevel_noLivesOpensLivesDialog()
            throws Exception {
        MapActivity a = map();
        Level level = LevelLoader.load(a, 1);
        tapNode(a, 1);
        Dialog d = dialog();
        assertNotNull(find(d, Ui.num(level.goals.get(0).target)));
        assertNotNull(find(d, str(R.string.moves_n, level.moves)));
        // The pre-booster cards are the view that follows the choose-boosters label in the
        // dialog's content.
        TextView choose = find(d, str(R.string.choose_boosters));
        ViewGroup content = (ViewGroup) choose.getParent();
        ViewGroup cards = (ViewGroup) content.getChildAt(content.indexOfChild(choose) + 1);
        cards.getChildAt(0).performClick(); // the extra-moves pre-booster
        tap(d, str(R.string.play));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(1, i.getIntExtra(GameActivity.EXTRA_LEVEL, 0));
        // The intent carries the chosen extra-moves pre-booster and leaves striped off.
        assertTrue(i.getBooleanExtra(GameActivity.EXTRA_PRE_MOVES, false));
        assertFalse(i.getBooleanExtra(GameActivity.EXTRA_PRE_STRIPED, true));
        GameActivity g = start(GameActivity.class, i);
        // Starting the level spends a life, uses the single booster 4, and adds 5 moves to the
        // level's count.
        assertEquals(4, prefs.lives());
        assertEquals(0, prefs.booster(4));
        assertEquals(level.moves + 5, engine(g).moves());

        while (prefs.lives() > 0) prefs.useLife();
        // With no lives, play opens the lives dialog and starts no activity.
        tapNode(a, 1);
        tap(dialog(), str(R.string.play));
        assertEquals(str(R.string.lives_title), title(dialog()));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aLifeComesBackEvery30Minutes_refillCosts500Coins_refusedWithFewer() {
        // Two used lives leave 3, and the map shows the full 30:00 countdown to the next life.
        prefs.useLife();
        prefs.useLife();
        MapActivity a = map();
        assertEquals(str(R.string.lives_timer, 3, "30:00"), text(a, R.id.life_text));
        // After 30 minutes one life is back (4) and the next countdown has already started at 29
        // minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        idle(1000);
        assertEquals(4, prefs.lives());
        assertTrue(text(a, R.id.life_text).startsWith(str(R.string.lives_timer, 4, "29:")));

        // 500 minus 100 leaves 400 coins, too few for the 500-coin refill.
        prefs.addCoins(-100);
        a.findViewById(R.id.btn_lives).performClick();
        Dialog d = dialog();
        // The countdown text is the second child of the lives dialog's content.
        TextView timer = (TextView) ((ViewGroup) d.findViewById(R.id.dialog_content)).getChildAt(1);
        String shown = timer.getText().toString();
        assertEquals(str(R.string.next_life_in, Ui.countdown(prefs.nextLifeIn())), shown);
        idle(100); // a frame attaches the dialog's views
        idle(1000);
        assertFalse(shown.equals(timer.getText().toString())); // it counts down
        // The refill label must match exactly: the refill text, three spaces, then the price.
        String refill = str(R.string.refill_lives) + "   " + Ui.num(500);
        tap(d, refill);
        // With 400 coins the refill opens the shop and changes neither lives nor coins.
        assertEquals(str(R.string.shop_title), title(dialog()));
        dialog().dismiss();
        assertEquals(4, prefs.lives());
        assertEquals(400, prefs.coins());
        // With exactly 500 coins the refill fills lives to 5, leaves 0 coins, closes the dialog
        // and updates the map's pill.
        prefs.addCoins(100);
        tap(d, refill);
        assertEquals(5, prefs.lives());
        assertEquals(0, prefs.coins());
        assertFalse(d.isShowing());
        assertEquals("5", text(a, R.id.life_text));
    }

    @Test
    public void starChestOpensAt25StarsFor300CoinsAndTwoBoosters() {
        // At 24 of 25 stars the chest dialog offers no open button.
        prefs.addChestStars(24);
        MapActivity a = map();
        assertEquals("24 / 25", text(a, R.id.chest_text));
        a.findViewById(R.id.btn_chest).performClick();
        Dialog d = dialog();
        assertNull(find(d, str(R.string.open)));
        d.dismiss();

        prefs.addChestStars(1);
        // The booster total over all seven types is subtracted before opening and added after, so
        // what remains is the number gained: 2.
        int boosters = 0;
        for (int b = 0; b < 7; b++) boosters -= prefs.booster(b);
        a.findViewById(R.id.btn_chest).performClick();
        tap(dialog(), str(R.string.open));
        for (int b = 0; b < 7; b++) boosters += prefs.booster(b);
        assertEquals(2, boosters);
        // Opening pays 300 coins (500 to 800), resets the chest stars to 0 and updates the map's
        // label.
        assertEquals(800, prefs.coins());
        assertEquals(0, prefs.chestStars());
        assertEquals("0 / 25", text(a, R.id.chest_text));
    }

    @Test
    public void episodeCardThenRateUsShowOnceEach() {
        prefs.recordWin(30, 1, 100); // the frontier enters episode 2
        // The map is built through a controller so that it can be paused and resumed; the first
        // showing opens the episode-2 card with that episode's name.
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class).setup();
        idle(50);
        Dialog d = dialog();
        assertEquals(str(R.string.episode_unlocked, 2), title(d));
        String[] names = get(c.get(), "episodeNames");
        assertNotNull(find(d, str(R.string.episode_welcome, names[1])));
        d.dismiss();
        // The next resume shows the rate-us prompt.
        c.pause().resume();
        idle(50);
        d = dialog();
        assertEquals(str(R.string.rate_us), title(d));
        d.dismiss();
        // A third resume shows no new dialog, so each prompt appears only once.
        int shown = shownDialogs();
        c.pause().resume();
        idle(100);
        assertEquals(shown, shownDialogs());
    }
}

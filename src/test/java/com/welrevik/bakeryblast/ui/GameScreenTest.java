/*
 * Tests the level screen (J4-J9) as a player drives it: swaps by touching the board, the booster
 * bar, winning, running out of moves, pausing and the first-time tips. Boards are random per start,
 * so moves come from the engine's hint; where a test needs a quick outcome it sets the goal or the
 * moves left on the running engine first, and the outcome itself is reached by a real swap.
 */
package com.welrevik.bakeryblast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrevik.bakeryblast.R;
import com.welrevik.bakeryblast.config.GameConfig;
import com.welrevik.bakeryblast.core.Board;
import com.welrevik.bakeryblast.core.BoardEngine;
import com.welrevik.bakeryblast.core.HintFinder;
import com.welrevik.bakeryblast.core.Pos;
import com.welrevik.bakeryblast.core.Tile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/**
 * Each test starts a level screen, reaches the running BoardEngine through engine(g), changes its
 * goals or its moves where needed, and then acts through the view with swap, touch and drain
 * before checking prefs, dialogs and on-screen text.
 */
public class GameScreenTest extends ScreenTestBase {

    /**
     * The engine's own hint supplies a swap that is known to be valid on the current random board,
     * and the swap is performed as a touch on the view; a board with no hint would give a null
     * hint here.
     */
    static void hintSwap(GameActivity g) {
        HintFinder.Hint h = engine(g).hint();
        swap(g, h.a, h.b);
    }

    @Test
    public void touchSwapScoresAndUsesAMove_invalidSwapBouncesBackForFree() {
        GameActivity g = startGame(6);
        BoardEngine e = engine(g);
        Board b = e.board();
        // Level 6 is used with an unreachable first goal, so the valid swap below only scores and
        // uses a move.
        e.goals().get(0).target = Integer.MAX_VALUE; // so that one move cannot end the level
        int moves = e.moves();
        Pos bad = null, right = null;
        // The scan looks for the first horizontally adjacent pair of swappable cells whose swap
        // would make no match.
        for (int r = 0; r < b.rows && bad == null; r++)
            for (int c = 0; c + 1 < b.cols && bad == null; c++) {
                Pos p = new Pos(r, c), q = new Pos(r, c + 1);
                if (e.swappable(p) && e.swappable(q) && !HintFinder.validSwap(b, p, q)) {
                    bad = p;
                    right = q;
                }
            }
        // The tile ids are recorded so the test can show that a rejected swap returns both tiles
        // to their own cells.
        int idA = b.tile(bad).id, idB = b.tile(right).id;
        swap(g, bad, right);
        assertEquals(idA, b.tile(bad).id);
        assertEquals(idB, b.tile(right).id);
        // A swap that makes no match costs no move.
        assertEquals(moves, e.moves());

        hintSwap(g);
        // A valid swap uses exactly one move and scores, and the labels show the new move count
        // and the score formatted through Ui.num.
        assertEquals(moves - 1, e.moves());
        assertTrue(e.score() > 0);
        assertEquals(String.valueOf(moves - 1), text(g, R.id.moves_text));
        assertEquals(Ui.num(e.score()), text(g, R.id.score_text));
    }

    @Test
    public void hammerClearsATappedCell_holeCostsNothing_emptyBoosterOpensShop() {
        // Booster 2 is left at zero so that its slot later opens the shop instead of being used.
        prefs.addBooster(2, -1); // no spoon left
        GameActivity g = startGame(6);
        BoardEngine e = engine(g);
        Board b = e.board();
        ViewGroup bar = g.findViewById(R.id.booster_bar);
        // The first slot of the booster bar is the hammer (booster 0); tapping it puts the board
        // into HAMMER mode.
        bar.getChildAt(0).performClick();
        assertEquals(BoardView.Mode.HAMMER, board(g).mode());
        // The scan keeps the last cell the mask leaves out of the board, a hole with no tile.
        Pos hole = null;
        for (int r = 0; r < b.rows; r++)
            for (int c = 0; c < b.cols; c++) if (!b.at(r, c).exists) hole = new Pos(r, c);
        assertNotNull("level 6 has a hole in its mask", hole);
        touch(board(g), hole);
        drain(board(g));
        // Hammering a hole uses no hammer, so the count stays at 3 and the board stays in HAMMER
        // mode for the next touch.
        assertEquals(3, prefs.booster(0));

        // The tile's id at the board's centre is kept so that its removal can be checked anywhere
        // on the board after the refill.
        Pos p = new Pos(b.rows / 2, b.cols / 2);
        int hit = b.tile(p).id;
        touch(board(g), p);
        drain(board(g));
        // A hit on a real tile uses one hammer (3 to 2), returns the board to NORMAL mode and
        // updates the slot's count label.
        assertEquals(2, prefs.booster(0));
        assertEquals(BoardView.Mode.NORMAL, board(g).mode());
        assertEquals("2", ((TextView) bar.getChildAt(0).findViewById(R.id.booster_count)).getText());
        for (int r = 0; r < b.rows; r++)
            for (int c = 0; c < b.cols; c++)
                assertTrue(b.tile(r, c) == null || b.tile(r, c).id != hit);

        // The third slot holds booster 2, which was emptied at the start, so tapping it shows the
        // shop.
        bar.getChildAt(2).performClick();
        assertEquals(str(R.string.shop_title), title(dialog()));
    }

    @Test
    public void shuffleBoosterFadesInANewBoardAndPlayGoesOn() {
        GameActivity g = startGame(6);
        BoardEngine e = engine(g);
        e.goals().get(0).target = Integer.MAX_VALUE;
        int moves = e.moves(), left = prefs.booster(3);
        ((ViewGroup) g.findViewById(R.id.booster_bar)).getChildAt(3).performClick();
        drain(board(g));
        // A shuffle uses one shuffle booster (index 3); after the animation drains, the board is
        // idle and a hint swap is accepted and uses a move.
        assertEquals(left - 1, prefs.booster(3));
        assertFalse(board(g).isBusy());
        hintSwap(g);
        assertEquals(moves - 1, e.moves());
    }

    @Test
    public void ingredientDroppedOnAnExitLeavesTheBoardView() {
        // Level 20 contains an ingredient and an exit; the scan keeps the last ingredient and the
        // last exit cell that has an existing cell above it.
        GameActivity g = startGame(20);
        Board b = engine(g).board();
        Pos ing = null, exit = null;
        for (int r = 0; r < b.rows; r++)
            for (int c = 0; c < b.cols; c++) {
                if (b.tile(r, c) != null && b.tile(r, c).isIngredient()) ing = new Pos(r, c);
                if (b.at(r, c).exit && r > 0 && b.at(r - 1, c).exists) exit = new Pos(r, c);
            }
        // The ingredient is moved to just above the exit, and the view is set up anew from that.
        Pos above = new Pos(exit.r - 1, exit.c);
        Tile t = b.tile(ing);
        b.at(ing).tile = b.tile(above);
        b.at(above).tile = t;
        board(g).setEngine(engine(g));
        ((ViewGroup) g.findViewById(R.id.booster_bar)).getChildAt(0).performClick();
        // The hammer is used on the exit cell, so the tile there is cleared, the ingredient above
        // drops onto the exit and is collected, and the first goal's progress becomes 1.
        touch(board(g), exit);
        drain(board(g));
        assertEquals(1, engine(g).goals().get(0).progress);
        // The view's private sprite map is keyed by tile id, and the collected ingredient's id
        // must no longer appear in it.
        Map<Integer, ?> sprites = get(board(g), "sprites");
        assertFalse(sprites.containsKey(t.id));
    }

    @Test
    public void timedLevelShowsItsStartingTime() {
        // Level 11 is timed, and its moves label shows the starting time of one minute as "1:00"
        // instead of a move count.
        assertEquals("1:00", text(startGame(11), R.id.moves_text));
    }

    @Test
    public void winShowsDialogSavesProgressAndNextStartsTheNextLevel() {
        // The swap tip is marked as seen, so no tip dialog opens on level 1 and dialog() later
        // returns the win dialog.
        prefs.setTipSeen("swap");
        GameActivity g = startGame(1);
        // Starting the level spends a life, taking the count from 5 to 4.
        assertEquals(4, prefs.lives());
        BoardEngine e = engine(g);
        e.goals().get(0).target = 1; // the next match meets the goal
        hintSwap(g);
        assertEquals(BoardEngine.State.WON, e.state());
        // The win dialog appears only after a delay, which one second of looper time covers.
        idle(1000);
        Dialog d = dialog();
        assertEquals(str(R.string.level_complete), title(d));
        // The saved stars are at least 1 even when the engine reports 0, and the win pays twice
        // WIN_COINS for that star count; for example, 2 stars pay 2 * WIN_COINS[1].
        int stars = prefs.stars(1), coins = 2 * GameConfig.WIN_COINS[stars - 1];
        assertEquals(Math.max(1, e.stars()), stars);
        // The win unlocks level 2, adds the earned stars to the chest, and shows the coin reward
        // in the dialog as "+" and the formatted amount.
        assertEquals(2, prefs.maxLevel());
        assertEquals(stars, prefs.chestStars());
        assertEquals(500 + coins, prefs.coins());
        assertEquals(5, prefs.lives()); // a win gives its life back
        assertNotNull(find(d, "+" + Ui.num(coins)));

        // Next starts GameActivity for level 2 and finishes this screen.
        tap(d, str(R.string.next));
        Intent next = shadowOf(g).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra(GameActivity.EXTRA_LEVEL, 0));
        assertTrue(g.isFinishing());
    }

    @Test
    public void outOfMovesContinuesFor900Coins_tooFewCoinsOpensShop_giveUpAndRetrySpendALife() {
        // The extra 500 coins bring the total to 1000, enough for one 900-coin continue.
        prefs.addCoins(500);
        GameActivity g = startGame(6);
        BoardEngine e = engine(g);
        e.goals().get(0).target = Integer.MAX_VALUE;
        set(e, "moves", 1);
        // The moves were set to 1 by reflection, so the hint swap uses the last move and the
        // out-of-moves dialog opens.
        hintSwap(g);
        Dialog d = dialog();
        assertEquals(str(R.string.out_of_moves), title(d));
        // The buy button's text must match exactly: the extra-moves label for 5, three spaces,
        // then the formatted price.
        String buy = str(R.string.extra_moves, 5) + "   " + Ui.num(900);
        tap(d, buy);
        drain(board(g));
        // The continue costs 900 (1000 to 100), gives 5 moves and keeps the level in play.
        assertEquals(100, prefs.coins());
        assertEquals(5, e.moves());
        assertEquals(BoardEngine.State.PLAYING, e.state());
        assertEquals("5", text(g, R.id.moves_text));

        set(e, "moves", 1);
        hintSwap(g);
        d = dialog();
        // With 100 coins the same button opens the shop instead and takes no coins; the shop is
        // dismissed to return to the out-of-moves dialog.
        tap(d, buy);
        assertEquals(str(R.string.shop_title), title(dialog()));
        dialog().dismiss();
        assertEquals(100, prefs.coins());
        tap(d, str(R.string.give_up));
        Dialog failed = dialog();
        assertEquals(str(R.string.level_failed), title(failed));
        // Giving up costs no further life; the count is still the 4 left after the level started.
        assertEquals(4, prefs.lives());
        while (prefs.lives() > 0) prefs.useLife();
        // Retrying with no lives opens the lives dialog instead of starting the level.
        tap(failed, str(R.string.retry));
        Dialog lives = dialog();
        assertEquals(str(R.string.lives_title), title(lives));
        lives.findViewById(R.id.dialog_close).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        failed = shown.get(shown.size() - 2); // the failed dialog, under the lives dialog
        assertEquals(str(R.string.level_failed), title(failed));
        assertTrue(failed.isShowing());
        // Once lives are restored, retry starts level 6 again, and starting that screen spends a
        // life (4 to 3).
        prefs.addLives(4);
        tap(failed, str(R.string.retry));
        Intent retry = shadowOf(g).getNextStartedActivity();
        assertEquals(6, retry.getIntExtra(GameActivity.EXTRA_LEVEL, 0));
        start(GameActivity.class, retry);
        assertEquals(3, prefs.lives());
    }

    @Test
    public void backPausesResumeContinuesQuitAsksFirst() {
        GameActivity g = startGame(6);
        // A back press opens the pause dialog and sets the activity's private paused flag, which
        // resume clears.
        g.getOnBackPressedDispatcher().onBackPressed();
        Dialog d = dialog();
        assertEquals(str(R.string.pause), title(d));
        assertTrue((Boolean) get(g, "paused"));
        tap(d, str(R.string.resume));
        assertFalse((Boolean) get(g, "paused"));
        assertFalse(d.isShowing());

        // Quit asks for confirmation; no returns to the pause menu without finishing, and only yes
        // finishes the activity.
        g.findViewById(R.id.btn_pause).performClick();
        tap(dialog(), str(R.string.quit));
        tap(dialog(), str(R.string.no)); // changed mind: back to the pause menu
        assertEquals(str(R.string.pause), title(dialog()));
        assertFalse(g.isFinishing());
        tap(dialog(), str(R.string.quit));
        tap(dialog(), str(R.string.yes));
        assertTrue(g.isFinishing());
    }

    @Test
    public void tipShowsOnceAndHandTutorialGuidesTheFirstMove() {
        // Without the swap tip seen, level 1 opens with the tip and the board ignores input until
        // ok is tapped.
        GameActivity g = startGame(1);
        Dialog d = dialog();
        assertNotNull(find(d, str(R.string.tip_swap)));
        assertTrue((Boolean) get(board(g), "inputLocked"));
        tap(d, str(R.string.ok));
        assertFalse((Boolean) get(board(g), "inputLocked"));
        // After the tip closes, the hand tutorial appears within 100 ms and is hidden once the
        // first move is made.
        idle(100);
        View hand = g.findViewById(R.id.tutorial_hand);
        assertEquals(View.VISIBLE, hand.getVisibility());
        hintSwap(g);
        assertEquals(View.GONE, hand.getVisibility());

        // Starting level 1 a second time adds no dialog, so the tip shows only once.
        int shown = ShadowDialog.getShownDialogs().size();
        startGame(1);
        idle(100);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}

/*
 * Job tests for playing a level through BoardEngine the way GameActivity drives it: a swap (J4),
 * the in-game boosters (J5), a win with the baker's bonus (J6), running out of moves or time (J7)
 * and the bot playing a level by itself (J23).
 */
package com.welrevik.bakeryblast.core;

import static com.welrevik.bakeryblast.core.BoardEvent.Type.*;
import static com.welrevik.bakeryblast.core.TestLevels.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class EngineJobsTest {
    /**
     * Sums the values of MATCH and REMOVE events, which the tests compare with the engine's score
     * or use to split points before and after a bonus.
     */
    private static int points(List<BoardEvent> ev) {
        int n = 0;
        for (BoardEvent e : ev) if (e.type == MATCH || e.type == REMOVE) n += e.value;
        return n;
    }

    @Test
    public void j4ValidSwapMatchesScoresAndRefills() {
        BoardEngine e = start("", BASE);
        // Swapping (4,2) with (4,3) completes three in a row at (4,0) to (4,2), worth 60, and
        // spends one of the 20 moves.
        List<BoardEvent> ev = e.swap(p(4, 2), p(4, 3));
        assertEquals(SWAP, ev.get(0).type);
        BoardEvent m = first(ev, MATCH);
        assertEquals(Arrays.asList(p(4, 0), p(4, 1), p(4, 2)), m.cells);
        assertEquals(60, m.value);
        assertEquals(19, e.moves());
        // The score equals the MATCH and REMOVE values added up, so the move earns no points from
        // anywhere else.
        assertEquals(points(ev), e.score());
        // After the cascade and refill, every playable cell holds a tile again.
        for (Pos q : e.board().playableCells()) assertNotNull("empty " + q, e.board().tile(q));
    }

    @Test
    public void j4InvalidSwapBouncesBackForNoMove() {
        BoardEngine e = start("", BASE);
        // The Tile objects are kept so that assertSame can show the bounce-back puts the same
        // objects back, not new ones.
        Tile a = e.board().tile(0, 0), b = e.board().tile(0, 1);
        assertEquals(Arrays.asList(SWAP, SWAP_BACK), types(e.swap(p(0, 0), p(0, 1))));
        assertSame(a, e.board().tile(0, 0));
        assertSame(b, e.board().tile(0, 1));
        // A refused swap spends no move and scores nothing.
        assertEquals(20, e.moves());
        assertEquals(0, e.score());
    }

    @Test
    public void j5HammerAndRollingPinClearForNoMove() {
        BoardEngine e = start("", BASE);
        List<BoardEvent> ev = e.useHammer(p(2, 2));
        assertEquals("hammer", first(ev, BOOSTER_USED).kind);
        assertEquals(Collections.singletonList(p(2, 2)), first(ev, REMOVE).cells);
        // The hammer clears one cell, and that tile scores 60.
        assertEquals(60, first(ev, REMOVE).value);

        e = start("", BASE);
        ev = e.useRollingPin(p(2, 2));
        assertEquals("rolling_pin", first(ev, BOOSTER_USED).kind);
        HashSet<Pos> cross = new HashSet<>();
        // Row 2 and column 2 of the 5x5 board share (2,2), so the cross is 9 distinct cells, each
        // worth 60.
        for (int i = 0; i < 5; i++) { cross.add(p(2, i)); cross.add(p(i, 2)); }
        assertEquals(cross, new HashSet<>(first(ev, BLAST).cells));
        assertEquals(cross, new HashSet<>(first(ev, REMOVE).cells));
        assertEquals(9 * 60, first(ev, REMOVE).value);
        // A booster spends no move, unlike a swap.
        assertEquals(20, e.moves());
    }

    @Test
    public void j5SpoonSwapsTwoDistantCells() {
        BoardEngine e = start("", BASE);
        Tile t = e.board().tile(0, 0);
        List<BoardEvent> ev = e.useSpoon(p(0, 0), p(4, 2));
        assertEquals(Arrays.asList(BOOSTER_USED, SWAP), types(ev).subList(0, 2));
        assertEquals("spoon", ev.get(0).kind);
        // Colour 0 from (0,0) completes 0 0 0 0 on the bottom row; the striped tile forms there.
        assertEquals(Arrays.asList(p(4, 0), p(4, 1), p(4, 2), p(4, 3)), first(ev, MATCH).cells);
        // The spoon moves the same Tile object, and it becomes the striped tile at the target
        // cell.
        assertSame(t, e.board().tile(4, 2));
        assertEquals(Special.V_STRIPED, t.special);
        assertEquals(20, e.moves());
    }

    @Test
    public void j5ShuffleRecoloursInPlaceAndLeavesAMove() {
        BoardEngine e = start("", BASE);
        Board b = e.board();
        List<Tile> tiles = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        // Tiles and colours are recorded in playableCells order, so each cell can be checked for
        // keeping its Tile object while only its colour changes.
        for (Pos q : b.playableCells()) { tiles.add(b.tile(q)); colours.add(b.tile(q).color); }
        assertEquals(Arrays.asList(BOOSTER_USED, SHUFFLE), types(e.useShuffle()));
        List<Integer> after = new ArrayList<>();
        for (Pos q : b.playableCells()) { after.add(b.tile(q).color); assertSame(tiles.remove(0), b.tile(q)); }
        // The colours come out in a different order but, once sorted, as the same multiset, so a
        // shuffle recolours without adding or removing colours.
        assertNotEquals(colours, after);
        Collections.sort(colours);
        Collections.sort(after);
        assertEquals(colours, after);
        // After the shuffle no match is ready-made, yet a hint exists.
        assertTrue(MatchFinder.find(b, null, null).isEmpty());
        assertNotNull(e.hint());
        assertEquals(20, e.moves());
    }

    @Test
    public void j5RefusedTargetsGiveNoEvents() {
        // Ingredient at (0,0), a hole at (0,4), stone at (1,4); nothing spawns.
        BoardEngine e = still("\"mask\":[\"11110\",\"11111\",\"11111\",\"11111\",\"11111\"],"
                + "\"stone\":[\"00000\",\"00001\",\"00000\",\"00000\",\"00000\"]", "C1234", "12340", "23401", "34012", "00102");
        // The first hammer clears (0,1); nothing spawns here, so the cell is still empty for the
        // next call.
        assertFalse(e.useHammer(p(0, 1)).isEmpty());
        int score = e.score();
        assertTrue(e.useHammer(p(0, 1)).isEmpty()); // now empty
        assertTrue(e.useHammer(p(0, 0)).isEmpty()); // ingredient
        assertTrue(e.useHammer(p(0, 4)).isEmpty()); // hole
        assertTrue(e.useHammer(p(1, 4)).isEmpty()); // stone
        // The rolling pin is refused on stone, and the spoon on the same cell twice or onto stone.
        assertTrue(e.useRollingPin(p(1, 4)).isEmpty());
        assertTrue(e.useSpoon(p(2, 2), p(2, 2)).isEmpty());
        assertTrue(e.useSpoon(p(2, 2), p(1, 4)).isEmpty());
        // Refused boosters change nothing, the score included.
        assertEquals(score, e.score());
    }

    @Test
    public void j6WinConvertsLeftoverMovesIntoBakersBonus() {
        // Five moves, a score goal of 50 and star thresholds of 60, 100 and 1000000.
        BoardEngine e = start("\"moves\":5,\"goals\":[{\"type\":\"score\",\"count\":50}],"
                + "\"stars\":[60,100,1000000]", BASE);
        assertEquals(0, e.stars());
        List<BoardEvent> ev = e.swap(p(4, 2), p(4, 3));
        // The swap's 60 points meet the goal with 4 moves left, so the bonus starts with value 4
        // and turns 4 tiles striped.
        int bonus = types(ev).indexOf(BAKERS_BONUS_START);
        assertEquals(4, ev.get(bonus).value);
        List<BoardEvent> converted = all(ev, BAKERS_BONUS_CONVERT);
        assertEquals(4, converted.size());
        for (BoardEvent c : converted) assertTrue(c.special.isStriped());
        BoardEvent won = ev.get(ev.size() - 1);
        assertEquals(LEVEL_WON, won.type);
        assertEquals(e.score(), won.value);
        // Points scored before BAKERS_BONUS_START are the single match alone; the bonus raises the
        // total past 60.
        assertEquals(60, points(ev.subList(0, bonus)));
        assertTrue(won.value > 60);
        assertEquals(BoardEngine.State.WON, e.state());
        // The bonus uses up every remaining move.
        assertEquals(0, e.moves());
        // Two stars mean the final score reached 100 but not 1000000.
        assertEquals(2, e.stars());
    }

    @Test
    public void j7OutOfMovesLosesAndAddMovesReopens() {
        BoardEngine e = start("\"moves\":1", BASE);
        List<BoardEvent> ev = e.swap(p(4, 2), p(4, 3));
        assertEquals(LEVEL_LOST, ev.get(ev.size() - 1).type);
        assertEquals(e.score(), ev.get(ev.size() - 1).value);
        assertEquals(BoardEngine.State.LOST, e.state());
        // A hint is still found after the loss, but canSwap refuses it and swap returns no events
        // while the state is LOST.
        HintFinder.Hint h = e.hint();
        assertFalse(e.canSwap(h.a, h.b));
        assertTrue(e.swap(h.a, h.b).isEmpty());

        // addMoves emits one MOVES_CHANGED carrying the new count (5) and returns the engine to
        // PLAYING.
        ev = e.addMoves(5);
        assertEquals(Collections.singletonList(MOVES_CHANGED), types(ev));
        assertEquals(5, ev.get(0).value);
        assertEquals(BoardEngine.State.PLAYING, e.state());
        assertEquals(SWAP, e.swap(h.a, h.b).get(0).type);
        // The swap after reopening spends one of the 5 added moves, leaving 4.
        assertEquals(4, e.moves());
    }

    @Test
    public void j7TimedLevelEndsByGoalsWithoutBonus() {
        BoardEngine e = start("\"timeLimit\":60,\"moves\":1", BASE);
        e.swap(p(4, 2), p(4, 3));
        assertEquals(BoardEngine.State.PLAYING, e.state()); // moves do not end a timed level
        // Time-up with the goals unmet gives LEVEL_LOST and nothing else.
        assertEquals(Collections.singletonList(LEVEL_LOST), types(e.timeUp()));
        assertEquals(BoardEngine.State.LOST, e.state());

        e = start("\"timeLimit\":60,\"goals\":[{\"type\":\"score\",\"count\":50}]", BASE);
        List<BoardEvent> ev = e.swap(p(4, 2), p(4, 3));
        assertEquals(LEVEL_WON, ev.get(ev.size() - 1).type);
        assertFalse(types(ev).contains(BAKERS_BONUS_START));
        // A timed win keeps the remaining moves as they are (19): no bonus converts them.
        assertEquals(19, e.moves());

        // No crates on the board: the crate goal is met, so time-up wins, again with no bonus.
        e = start("\"timeLimit\":60,\"goals\":[{\"type\":\"crate\",\"count\":0}]", BASE);
        assertEquals(Collections.singletonList(LEVEL_WON), types(e.timeUp()));
        assertEquals(20, e.moves());
        assertEquals(0, e.score());
    }

    @Test
    public void j23BotPlaysALevelToTheEndWithValidMoves() {
        // A 6x6, 4-colour level with 10 moves and a 30000 target; SEED fixes the random board, so
        // each run plays the same game.
        BoardEngine e = new BoardEngine(parse("\"rows\":6,\"cols\":6,\"colors\":4,\"moves\":10,\"targetScore\":30000"), SEED);
        e.start();
        Bot bot = new Bot(3, 0.2f);
        int played = 0;
        while (e.state() == BoardEngine.State.PLAYING) {
            // The dump taken before choose must match the one after, so any trial moves the bot
            // makes are undone.
            String before = e.dump();
            Bot.Move m = bot.choose(e);
            assertEquals(before, e.dump()); // choosing leaves the board as it was
            assertTrue(e.canSwap(m.a, m.b));
            List<BoardEvent> ev = e.swap(m.a, m.b);
            assertFalse(types(ev).contains(SWAP_BACK));
            // Each MOVES_CHANGED carries the moves left: 9 after the first swap, and 10 minus the
            // swaps played in general.
            assertEquals(10 - ++played, first(ev, MOVES_CHANGED).value);
        }
        // A won level may end within 10 swaps; a level that ends any other way does so only once
        // all 10 are spent.
        assertTrue(e.state() == BoardEngine.State.WON ? played <= 10 : played == 10);
    }
}

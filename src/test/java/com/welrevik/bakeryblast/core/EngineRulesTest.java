/*
 * Tests of the board rules the play jobs rest on, each through BoardEngine on a fixed layout where
 * nothing spawns (so no random colour falls in): special creation, the hint's ranking, matched
 * specials firing, special combos, icing, crates, syrup, locks, stone, portals, ingredients at
 * exits, reshuffling a dead board and chain scoring.
 */
package com.welrevik.bakeryblast.core;

import static com.welrevik.bakeryblast.core.BoardEvent.Type.*;
import static com.welrevik.bakeryblast.core.TestLevels.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class EngineRulesTest {

    /**
     * All positions in rows r0 to r1 and columns c0 to c1 inclusive; for example, rect(3, 4, 0, 2)
     * is the 6 cells of a 2x3 block.
     */
    private static Set<Pos> rect(int r0, int r1, int c0, int c1) {
        Set<Pos> s = new HashSet<>();
        for (int r = r0; r <= r1; r++) for (int c = c0; c <= c1; c++) s.add(p(r, c));
        return s;
    }

    /**
     * Adds b into a and returns a, which is changed in place; callers pass fresh sets from rect.
     */
    private static Set<Pos> union(Set<Pos> a, Set<Pos> b) { a.addAll(b); return a; }

    /**
     * Playable cells whose tile has this colour. Empty cells are skipped, and a rainbow with
     * colour -1 never matches a colour of 0 or more.
     */
    private static Set<Pos> ofColour(Board b, int colour) {
        Set<Pos> s = new HashSet<>();
        for (Pos q : b.playableCells()) if (b.tile(q) != null && b.tile(q).color == colour) s.add(q);
        return s;
    }

    /** Gives cells a and b these specials, then swaps a onto b. */
    private static List<BoardEvent> combo(BoardEngine e, Pos a, Special sa, Pos b, Special sb) {
        // Each special is set on the existing tile in place; a rainbow also gets colour -1, the
        // same colour assertCreates expects on created rainbows.
        for (Object[] x : new Object[][]{{a, sa}, {b, sb}}) {
            Tile t = e.board().tile((Pos) x[0]);
            t.special = (Special) x[1];
            if (t.isRainbow()) t.color = -1;
        }
        // The combo fires through an ordinary swap, so it spends a move.
        return e.swap(a, b);
    }

    /** Swapping (3,1) down to (4,1) lines up four 0s on the bottom row; other moves make three. */
    private static final String[] FOUR = {"01234", "12340", "23401", "30412", "04003"};

    /**
     * Swaps a with b on a still board, then checks the first MATCH's points, the cell and kind in
     * SPECIAL_CREATED, that exactly one tile of that kind is left on the board, and that the
     * counter for that kind reads 1.
     */
    private static void assertCreates(Special s, Pos at, int points, Pos a, Pos b, String... tiles) {
        BoardEngine e = still("", tiles);
        List<BoardEvent> ev = e.swap(a, b);
        assertEquals(points, first(ev, MATCH).value);
        BoardEvent c = first(ev, SPECIAL_CREATED);
        assertEquals(at, c.a);
        assertEquals(s, c.special);
        int n = 0;
        for (Pos q : e.board().playableCells()) {
            Tile t = e.board().tile(q);
            if (t != null && t.special == s) { n++; if (s == Special.RAINBOW) assertEquals(-1, t.color); }
        }
        assertEquals(1, n);
        assertEquals(1, s == Special.RAINBOW ? e.rainbowsCreated : s == Special.PUFF ? e.puffCreated : e.stripedCreated);
    }

    @Test
    public void matchesCreateSpecialsAtTheSwappedCell() {
        // A horizontal 4 gives a vertical stripe, and the reverse; the middle would be (4,2) / (3,0).
        assertCreates(Special.V_STRIPED, p(4, 1), 120, p(3, 1), p(4, 1), FOUR);
        // The 4 moved left from (2,1) completes four 4s down column 0 (rows 1 to 4); a vertical
        // line gives a horizontal stripe at the swapped cell.
        assertCreates(Special.H_STRIPED, p(2, 0), 120, p(2, 1), p(2, 0), "12340", "43401", "24012", "40123", "41230");
        // The 3 moved down to (2,2) completes row 2 (columns 0 to 2) and column 2 (rows 2 to 4):
        // five cells in an L, which makes a puff at the corner.
        assertCreates(Special.PUFF, p(2, 2), 200, p(1, 2), p(2, 2), "01234", "12340", "33201", "40312", "01324");
        // The 1 moved down fills row 4 with five 1s; a straight five makes a rainbow.
        assertCreates(Special.RAINBOW, p(4, 2), 200, p(3, 2), p(4, 2), "01234", "12340", "23401", "34123", "11011");
    }

    @Test
    public void hintPrefersTheMoveThatMakesASpecial() {
        BoardEngine e = still("", FOUR);
        HintFinder.Hint h = e.hint();
        // FOUR allows only this one move that lines up four, so the hint picks it over the moves
        // that make three.
        assertEquals(Arrays.asList(p(3, 1), p(4, 1)), Arrays.asList(h.a, h.b));
        // Two specials side by side are a combo, which ranks above any match.
        e.board().tile(0, 0).special = Special.PUFF;
        e.board().tile(0, 1).special = Special.H_STRIPED;
        h = e.hint();
        assertEquals(Arrays.asList(p(0, 0), p(0, 1)), Arrays.asList(h.a, h.b));
    }

    @Test
    public void matchedSpecialsFire() {
        // A striped tile in a match clears its line: four more cells at 60 each.
        BoardEngine e = still("", BASE);
        e.board().tile(4, 1).special = Special.V_STRIPED;
        List<BoardEvent> ev = e.swap(p(4, 2), p(4, 3));
        assertEquals("v", first(ev, BLAST).kind);
        // Because (4,1) is in the match at (4,0) to (4,2), its vertical stripe clears all five
        // rows of column 1, its own cell included.
        assertEquals(rect(0, 4, 1, 1), new HashSet<>(first(ev, BLAST).cells));
        assertEquals(60 + 4 * 60, e.score());

        // A puff blasts its 3x3, is armed and blasts again on the next pass before it goes.
        e = still("", BASE);
        e.board().tile(4, 1).special = Special.PUFF;
        List<BoardEvent> blasts = all(e.swap(p(4, 2), p(4, 3)), BLAST);
        assertEquals(2, blasts.size());
        for (BoardEvent b : blasts) {
            assertEquals("puff", b.kind);
            // Both blasts are the 3x3 around (4,1), clipped at the bottom edge: rows 3 to 4,
            // columns 0 to 2.
            assertEquals(rect(3, 4, 0, 2), new HashSet<>(b.cells));
        }
        // Once the puff has gone, no special of any kind is left on the board.
        for (Pos q : e.board().playableCells()) assertFalse(e.board().tile(q) != null && e.board().tile(q).isSpecial());
    }

    @Test
    public void stripedAndPuffCombos() {
        // Each row gives the special for the first cell, the special for the second, the two
        // swapped cells, the expected blast kind and the cells it clears.
        Object[][] cases = {
            {Special.H_STRIPED, Special.V_STRIPED, p(2, 1), p(2, 2), "cross", union(rect(2, 2, 0, 4), rect(0, 4, 2, 2))},
            {Special.H_STRIPED, Special.PUFF, p(2, 1), p(2, 2), "big_cross", union(rect(1, 3, 0, 4), rect(0, 4, 1, 3))},
            // 5x5 around (1,1), clipped to the board.
            {Special.PUFF, Special.PUFF, p(1, 0), p(1, 1), "big_puff", rect(0, 3, 0, 3)},
        };
        for (Object[] c : cases) {
            BoardEngine e = still("", BASE);
            List<BoardEvent> ev = combo(e, (Pos) c[2], (Special) c[0], (Pos) c[3], (Special) c[1]);
            BoardEvent blast = first(ev, BLAST);
            assertEquals(c[4], blast.kind);
            assertEquals(c[5], new HashSet<>(blast.cells));
            BoardEvent removed = first(ev, REMOVE);
            assertEquals(c[5], new HashSet<>(removed.cells));
            // Every removed cell scores 60, so the REMOVE value is 60 times the number of cells.
            assertEquals(60 * removed.cells.size(), removed.value);
            // The combo is a swap, so the moves drop from 20 to 19.
            assertEquals(19, e.moves());
        }
    }

    @Test
    public void rainbowCombos() {
        // Rainbow + plain: every tile of the partner's colour goes, and counts for COLLECT.
        BoardEngine e = still("\"goals\":[{\"type\":\"collect\",\"color\":0,\"count\":50}]", BASE);
        Set<Pos> zeros = ofColour(e.board(), 0);
        BoardEvent blast = first(combo(e, p(2, 2), Special.RAINBOW, p(2, 3), Special.NONE), BLAST);
        assertEquals("rainbow", blast.kind);
        // The rainbow's own cell (2,2) is blasted too, although its colour is -1.
        zeros.add(p(2, 2));
        assertEquals(zeros, new HashSet<>(blast.cells));
        // Goal progress counts only the colour-0 tiles, which is the blast size less the rainbow's
        // cell.
        assertEquals(zeros.size() - 1, e.goals().get(0).progress);
        assertTrue(ofColour(e.board(), 0).isEmpty());

        // Rainbow + striped: every tile of that colour turns striped, then each one fires.
        e = still("", BASE);
        // n is counted before the combo; each colour-0 tile should get one SPECIAL_CREATED and
        // then one h or v blast.
        int n = ofColour(e.board(), 0).size();
        List<BoardEvent> ev = combo(e, p(2, 2), Special.RAINBOW, p(2, 3), Special.H_STRIPED);
        assertEquals("rainbow_striped", first(ev, BLAST).kind);
        assertEquals(n, all(ev, SPECIAL_CREATED).size());
        int stripes = 0;
        // Only line blasts are counted, so the combo's own rainbow_striped blast is left out.
        for (BoardEvent b : all(ev, BLAST)) if ("h".equals(b.kind) || "v".equals(b.kind)) stripes++;
        assertEquals(n, stripes);

        // Rainbow + rainbow: the whole board.
        e = still("", BASE);
        ev = combo(e, p(2, 2), Special.RAINBOW, p(2, 3), Special.RAINBOW);
        assertEquals("rainbow_rainbow", first(ev, BLAST).kind);
        assertEquals(rect(0, 4, 0, 4), new HashSet<>(first(ev, REMOVE).cells));
        // 25 cells at 60 each; nothing spawns to fill them, so every cell stays empty.
        assertEquals(25 * 60, e.score());
        for (Pos q : e.board().playableCells()) assertNull(e.board().tile(q));
    }

    @Test
    public void icingLosesOneLayerPerClearAndCountsForItsGoal() {
        // One layer at (0,4), two at (4,0) and one at (4,1) make 4 layers in all, which is the
        // target that count 0 becomes.
        BoardEngine e = still("\"icing\":[\"00001\",\"00000\",\"00000\",\"00000\",\"21000\"],"
                + "\"goals\":[{\"type\":\"icing\",\"count\":0}]", BASE);
        Goal g = e.goals().get(0);
        assertEquals(4, g.target); // count 0 means every layer on the board
        // The match at (4,0) to (4,2) hits (4,0) and (4,1) once each; each event's value is the
        // layers left there, 1 and 0.
        List<BoardEvent> hits = all(e.swap(p(4, 2), p(4, 3)), ICING_HIT);
        assertEquals(2, hits.size());
        assertEquals(p(4, 0), hits.get(0).a);
        assertEquals(1, hits.get(0).value);
        assertEquals(p(4, 1), hits.get(1).a);
        assertEquals(0, hits.get(1).value);
        assertEquals(1, e.board().at(4, 0).icing);
        // Progress counts layers removed (2), not cells cleared; the layer at (0,4) is untouched.
        assertEquals(2, g.progress);
        // Each icing layer removed scores 1000 on top of the 60 for the match.
        assertEquals(60 + 2 * 1000, e.score());
    }

    @Test
    public void cratesLoseOneLayerPerAdjacentClearAndCountForTheirGoal() {
        BoardEngine e = still("\"crate\":[\"00002\",\"01300\",\"00000\",\"00000\",\"00000\"],"
                + "\"goals\":[{\"type\":\"crate\",\"count\":0}]", "0100.", "2..34", "34120", "40231", "12304");
        Goal g = e.goals().get(0);
        // Crate layers of 2 at (0,4), 1 at (1,1) and 3 at (1,2) add up to 6.
        assertEquals(6, g.target);
        assertTrue(e.swap(p(0, 3), p(0, 4)).isEmpty()); // a crate cannot be swapped
        List<BoardEvent> hits = all(e.swap(p(0, 0), p(0, 1)), CRATE_HIT);
        assertEquals(3, hits.size());
        // The 0s at (0,1) to (0,3) touch the crates at (1,1), (1,2) and (0,4); each loses one
        // layer, going from 1 to 0, 3 to 2 and 2 to 1.
        assertEquals(Arrays.asList(p(1, 1), p(1, 2), p(0, 4)), Arrays.asList(hits.get(0).a, hits.get(1).a, hits.get(2).a));
        assertEquals(Arrays.asList(0, 2, 1), Arrays.asList(e.board().at(1, 1).crate, e.board().at(1, 2).crate, e.board().at(0, 4).crate));
        assertEquals(3, g.progress);
        // Each crate layer removed scores 500.
        assertEquals(60 + 3 * 500, e.score());

        // A crate next to two cleared cells (row 2 and column 2) loses one layer per clear.
        e = still("\"crate\":[\"00000\",\"02000\",\"00000\",\"00000\",\"00000\"]", BASE);
        assertEquals(1, all(e.useRollingPin(p(2, 2)), CRATE_HIT).size());
        // (1,1) lies next to both (2,1) and (1,2), yet the one rolling-pin clear hits it once,
        // taking it from 2 layers to 1.
        assertEquals(1, e.board().at(1, 1).crate);
    }

    @Test
    public void syrupSpreadsOnlyAfterAMoveThatHitNone() {
        BoardEngine e = still("\"syrup\":[\"00001\",\"00000\",\"00000\",\"00000\",\"00000\"]", BASE);
        Pos s = first(e.swap(p(4, 2), p(4, 3)), SYRUP_SPREAD).a;
        // With no syrup hit, the move ends with syrup spreading to a neighbour of (0,4); either
        // neighbour is accepted, since the code does not fix which.
        assertTrue(s + " is not next to (0,4)", s.equals(p(0, 3)) || s.equals(p(1, 4)));
        assertTrue(e.board().at(s).syrup);
        // The cell the syrup spreads onto loses its tile.
        assertNull(e.board().tile(s));

        e = still("\"syrup\":[\"00001\",\"00000\",\"00000\",\"10000\",\"00000\"]", BASE);
        List<BoardEvent> ev = e.swap(p(4, 2), p(4, 3));
        // The syrup at (3,0) sits next to the match at (4,0); hitting it clears it, scores 500 and
        // stops any spread this move.
        assertEquals(p(3, 0), first(ev, SYRUP_HIT).a);
        assertTrue(all(ev, SYRUP_SPREAD).isEmpty());
        assertFalse(e.board().at(3, 0).syrup);
        assertEquals(60 + 500, e.score());
    }

    @Test
    public void lockPopsInsteadOfClearingAndCannotBeSwapped() {
        // Locks at (3,2) and (4,0).
        BoardEngine e = still("\"lock\":[\"00000\",\"00000\",\"00000\",\"00100\",\"10000\"]", BASE);
        assertTrue(e.swap(p(3, 2), p(4, 2)).isEmpty()); // would line up 0 0 0 0
        Tile locked = e.board().tile(4, 0);
        List<BoardEvent> ev = e.swap(p(4, 2), p(4, 3));
        assertEquals(Arrays.asList(p(4, 0), p(4, 1), p(4, 2)), first(ev, MATCH).cells);
        assertEquals(p(4, 0), first(ev, LOCK_BROKEN).a);
        // The locked tile at (4,0) belongs to the MATCH but not to REMOVE: it stays on the board
        // with only its lock broken.
        assertEquals(Arrays.asList(p(4, 1), p(4, 2)), first(ev, REMOVE).cells);
        assertSame(locked, e.board().tile(4, 0));
        assertFalse(locked.locked);
    }

    @Test
    public void stoneCannotBeSwappedAndHoldsTheTilesAboveIt() {
        BoardEngine e = still("\"stone\":[\"00000\",\"00000\",\"10000\",\"00000\",\"00000\"]", BASE);
        // Stone fills (2,0), so the swap is refused with no events.
        assertTrue(e.swap(p(2, 0), p(2, 1)).isEmpty());
        Tile above = e.board().tile(1, 0);
        // The hammer empties (3,0) below the stone; the tile at (1,0) cannot fall through, and
        // (2,0) stays empty.
        e.useHammer(p(3, 0));
        assertSame(above, e.board().tile(1, 0));
        assertNull(e.board().tile(2, 0));
        assertNotNull(e.board().tile(3, 0)); // refilled by a diagonal slide past the stone
    }

    @Test
    public void tilesFallThroughAPortal() {
        // (2,0) is a hole in the mask, and the portal carries tiles across it from (1,0) to (3,0).
        BoardEngine e = still("\"mask\":[\"11111\",\"11111\",\"01111\",\"11111\",\"11111\"],"
                + "\"portals\":[{\"in\":[1,0],\"out\":[3,0]}]", BASE);
        Tile t = e.board().tile(1, 0);
        int through = 0;
        // The hammer at (4,0) opens a gap in column 0. Each FALL_STEP move is checked for the tile
        // from (1,0) going through the portal to (3,0), which must happen exactly once.
        for (BoardEvent f : all(e.useHammer(p(4, 0)), FALL_STEP))
            for (BoardEvent.Move m : f.moves)
                if (m.tile == t && m.throughPortal && m.from.equals(p(1, 0)) && m.to.equals(p(3, 0))) through++;
        assertEquals(1, through);
        assertSame(t, e.board().tile(3, 0));
    }

    @Test
    public void ingredientReachingAnExitIsCollected() {
        BoardEngine e = still("\"goals\":[{\"type\":\"ingredient\",\"count\":2}]", "01234", "12340", "23401", "34C12", "00102");
        // The match below the ingredient at (3,2) lets it fall to (4,2), where it is collected.
        BoardEvent c = first(e.swap(p(4, 2), p(4, 3)), INGREDIENT_COLLECTED);
        assertEquals(p(4, 2), c.a);
        assertTrue(c.tile.isIngredient());
        assertEquals(1, e.goals().get(0).progress);
        // A collected ingredient scores 10000 on top of the 60 for the match.
        assertEquals(60 + 10000, e.score());
        assertEquals(0, e.board().countIngredients());
        // One of the two ingredients the goal asks for does not win, so play goes on.
        assertEquals(BoardEngine.State.PLAYING, e.state());
    }

    @Test
    public void deadBoardIsReshuffledUntilAMoveExists() {
        // BASE already has a move, so start emits nothing.
        assertTrue(new BoardEngine(level("", BASE), SEED).start().isEmpty());
        // Each colour runs along a diagonal, so no swap makes a match; start reshuffles once and
        // emits SHUFFLE.
        BoardEngine e = new BoardEngine(level("", "01234", "12340", "23401", "34012", "40123"), SEED);
        assertEquals(Arrays.asList(SHUFFLE), types(e.start()));
        assertNotNull(e.hint());
        // The reshuffle keeps five tiles of each of the five colours.
        for (int c = 0; c < 5; c++) assertEquals(5, ofColour(e.board(), c).size());

        // Clearing the top row leaves no move: the move ends with a reshuffle.
        e = still("\"colors\":4", "1131", "2002", "2121", "1330");
        List<BoardEvent> ev = e.swap(p(0, 2), p(0, 3));
        // The SHUFFLE is the move's last event, after the cascade.
        assertEquals(SHUFFLE, ev.get(ev.size() - 1).type);
        assertNotNull(e.hint());
        // The reshuffled board has a move and no match ready-made.
        assertTrue(MatchFinder.find(e.board(), null, null).isEmpty());
    }

    @Test
    public void cascadeScoresWithChainMultiplier() {
        // The first match drops 2 2 beside the 2 at (4,3): a second match on pass 2 scores double.
        BoardEngine e = still("", "01234", "12340", "23401", "12204", "01123");
        List<BoardEvent> m = all(e.swap(p(3, 0), p(4, 0)), MATCH);
        assertEquals(2, m.size());
        assertEquals(Arrays.asList(p(4, 1), p(4, 2), p(4, 3)), m.get(1).cells);
        assertEquals(Arrays.asList(1, 2), Arrays.asList(m.get(0).chain, m.get(1).chain));
        // Both matches are three cells worth 60 before the multiplier; chain 2 doubles the second
        // to 120.
        assertEquals(Arrays.asList(60, 120), Arrays.asList(m.get(0).value, m.get(1).value));
        assertEquals(180, e.score());
        // maxChain records the deepest cascade reached, here 2.
        assertEquals(2, e.maxChain);
    }
}

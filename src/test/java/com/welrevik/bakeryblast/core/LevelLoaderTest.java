/*
 * Job test for level files (J22): LevelLoader.parse reads every key with its defaults, rejects a
 * bad level with a clear message, and toJson writes a level that parses back to the same level.
 */
package com.welrevik.bakeryblast.core;

import static com.welrevik.bakeryblast.core.TestLevels.parse;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LevelLoaderTest {
    /**
     * Sets every key that parse reads, on a 3x4 board with two goals and one portal.
     */
    static final String FULL = "\"id\":7,\"episode\":2,\"rows\":3,\"cols\":4,\"colors\":4,\"moves\":15,"
            + "\"timeLimit\":90,\"mask\":[\"1111\",\"1101\",\"1111\"],\"icing\":[\"0012\",\"0000\",\"1000\"],"
            + "\"crate\":[\"0000\",\"3000\",\"0000\"],\"syrup\":[\"0000\",\"0001\",\"0000\"],"
            + "\"lock\":[\"0100\",\"0000\",\"0000\"],\"stone\":[\"0000\",\"0000\",\"0010\"],"
            + "\"tiles\":[\"01R.\",\"..C.\",\"E...\"],\"spawners\":[\"1111\",\"0000\",\"0000\"],"
            + "\"exits\":[\"0000\",\"0000\",\"1111\"],\"portals\":[{\"in\":[0,2],\"out\":[2,2]}],"
            + "\"goals\":[{\"type\":\"collect\",\"color\":3,\"count\":12},{\"type\":\"ingredient\",\"count\":2}],"
            + "\"spawn\":{\"ingredientEvery\":3,\"maxIngredientsOnBoard\":1},\"tutorial\":\"swap\","
            + "\"stars\":[100,200,300]";

    @Test
    public void parsesEveryKeyAndDefaults() {
        Level l = parse(FULL);
        assertEquals(7, l.id);
        assertEquals(2, l.episode);
        assertEquals(3, l.rows);
        assertEquals(4, l.cols);
        assertEquals(4, l.colors);
        assertEquals(15, l.moves);
        // timeLimit 90 makes the level timed.
        assertTrue(l.timed());
        assertArrayEquals(new String[]{"1111", "1101", "1111"}, l.mask);
        assertArrayEquals(new String[]{"01R.", "..C.", "E..."}, l.tiles);
        // A portal is stored as in-row, in-column, out-row, out-column: [0,2] and [2,2] give {0,
        // 2, 2, 2}.
        assertArrayEquals(new int[]{0, 2, 2, 2}, l.portals.get(0));
        assertEquals(Goal.Type.COLLECT, l.goals.get(0).type);
        assertEquals(3, l.goals.get(0).color);
        assertEquals(12, l.goals.get(0).target);
        assertEquals(2, l.ingredientGoalTotal());
        // spawn.ingredientEvery and spawn.maxIngredientsOnBoard end up in these two top-level
        // fields.
        assertEquals(3, l.ingredientEvery);
        assertEquals(1, l.ingredientMaxOnBoard);
        assertArrayEquals(new int[]{100, 200, 300}, l.stars);
        assertEquals("swap", l.tutorial);

        // Keys left out take defaults: 9 rows, and no mask or tutorial. colors 8 reads back as 6,
        // and targetScore alone gives a single score goal of 2500.
        Level d = parse("\"colors\":8,\"targetScore\":2500");
        assertEquals(9, d.rows);
        assertEquals(6, d.colors);
        assertNull(d.mask);
        assertNull(d.tutorial);
        assertEquals(1, d.goals.size());
        assertEquals(Goal.Type.SCORE, d.goals.get(0).type);
        assertEquals(2500, d.goals.get(0).target);
    }

    @Test
    public void rejectsABadLevelWithItsMessage() {
        // Each pair is a level body and the exact message its IllegalArgumentException must carry.
        String[][] cases = {
            {"\"rows\":10", "Board must be 3..9 x 3..9"},
            {"\"cols\":2", "Board must be 3..9 x 3..9"},
            {"\"rows\":3,\"cols\":3,\"mask\":[\"111\",\"111\"]", "Grid must have 3 rows"},
            {"\"rows\":3,\"cols\":3,\"tiles\":[\"012\",\"01\",\"012\"]", "Grid row must have 3 chars"},
            {"\"colors\":4,\"goals\":[{\"type\":\"collect\",\"color\":4,\"count\":5}]", "Collect goal colour out of range"},
            {"\"goals\":[{\"type\":\"collect\",\"count\":5}]", "Collect goal colour out of range"},
            {"\"goals\":[{\"type\":\"score\"}]", "Score goal needs a target"},
            {"\"goals\":[{\"type\":\"moves\",\"count\":5}]", "Unknown goal type: moves"},
        };
        for (String[] c : cases) {
            try {
                parse(c[0]);
                // fail throws an AssertionError, which the catch below does not take, so a level
                // that is accepted fails the test.
                fail("accepted " + c[0]);
            } catch (IllegalArgumentException e) {
                // c[0] is the assertion message, naming which body produced the wrong message.
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }

    @Test
    public void toJsonParsesBackToTheSameLevel() throws Exception {
        // Round-trips the full level and a plain 5x6 level that relies on defaults.
        for (String body : new String[]{FULL, "\"rows\":5,\"cols\":6"}) {
            Level a = parse(body);
            // toJson's result is turned into text with toString and parsed again.
            Level b = LevelLoader.parse(LevelLoader.toJson(a).toString());
            // Levels are compared through describe's text, so every parsed field is checked, nulls
            // included.
            assertEquals(describe(a), describe(b));
        }
    }

    /** Every field parse fills, written without going through toJson. */
    private static String describe(Level l) {
        StringBuilder sb = new StringBuilder();
        sb.append(l.id).append(' ').append(l.episode).append(' ').append(l.rows).append('x').append(l.cols)
          .append(' ').append(l.colors).append(' ').append(l.moves).append(' ').append(l.timeLimit);
        for (String[] g : new String[][]{l.mask, l.icing, l.crate, l.syrup, l.lock, l.stone, l.tiles,
                l.spawners, l.exits}) sb.append(' ').append(Arrays.toString(g));
        for (int[] p : l.portals) sb.append(' ').append(Arrays.toString(p));
        // Each goal is written as type, colour, a slash, then target.
        for (Goal g : l.goals) sb.append(' ').append(g.type).append(g.color).append('/').append(g.target);
        return sb.append(' ').append(l.ingredientEvery).append(' ').append(l.ingredientMaxOnBoard)
          .append(' ').append(Arrays.toString(l.stars)).append(' ').append(l.tutorial).toString();
    }
}

/*
 * Checks the shipped level set in the app's assets: every numbered level loads through
 * LevelLoader.load, sits in its episode, has ascending star thresholds and starts with a move
 * available; the episode names file lists five episodes; and the bot wins level 1 within its moves.
 */
package com.welrevik.bakeryblast.core;

import static org.junit.Assert.*;

import android.content.Context;

import com.welrevik.bakeryblast.config.GameConfig;

import java.io.InputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelSetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void everyLevelLoadsAndStartsWithAMove() throws Exception {
        for (int n = 1; n <= GameConfig.LEVEL_COUNT; n++) {
            Level lv = LevelLoader.load(ctx, n);
            assertEquals(n, lv.id);
            assertEquals("level " + n, (n - 1) / 30 + 1, lv.episode);
            assertTrue("stars of level " + n, lv.stars[0] < lv.stars[1] && lv.stars[1] < lv.stars[2]);
            BoardEngine e = new BoardEngine(lv, n);
            e.start();
            assertTrue("no move on level " + n, HintFinder.anyMove(e.board()));
        }
        try (InputStream in = ctx.getAssets().open("levels/episodes.json")) {
            JSONArray eps = new JSONArray(LevelLoader.readAll(in));
            assertEquals(5, eps.length());
            for (int i = 0; i < eps.length(); i++) assertFalse(eps.getJSONObject(i).getString("name").isEmpty());
        }
    }

    @Test
    public void botWinsLevelOneWithinItsMoves() {
        Level lv = LevelLoader.load(ctx, 1);
        BoardEngine e = new BoardEngine(lv, 11);
        e.start();
        Bot bot = new Bot(11, 0f);
        while (e.state() == BoardEngine.State.PLAYING) {
            Bot.Move m = bot.choose(e);
            assertNotNull(m);
            e.swap(m.a, m.b);
        }
        assertEquals(BoardEngine.State.WON, e.state());
        assertTrue(e.stars() >= 1);
    }
}

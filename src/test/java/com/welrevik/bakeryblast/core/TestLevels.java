/*
 * Shared helpers for the core tests: builds a level from a small JSON string through
 * LevelLoader.parse (with a full `tiles` layout when a case needs a known board), starts a seeded
 * BoardEngine on it as GameActivity does, and picks events out of the lists the engine returns.
 */
package com.welrevik.bakeryblast.core;

import java.util.ArrayList;
import java.util.List;

final class TestLevels {
    static final long SEED = 7;
    /** 5x5 with no standing match; swapping (4,2) and (4,3) lines up 0 0 0 on the bottom row. */
    static final String[] BASE = {"01234", "12340", "23401", "34012", "00102"};

    private TestLevels() {}

    /** Parses a level object; {@code body} is the JSON members without the braces. */
    static Level parse(String body) {
        try {
            return LevelLoader.parse("{" + body + "}");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A level sized by its layout, unreachable score goal unless {@code extra} gives goals. */
    static Level level(String extra, String... tiles) {
        return parse("\"rows\":" + tiles.length + ",\"cols\":" + tiles[0].length()
                + ",\"targetScore\":999999,\"tiles\":" + grid(tiles) + (extra.isEmpty() ? "" : "," + extra));
    }

    static BoardEngine start(String extra, String... tiles) {
        BoardEngine e = new BoardEngine(level(extra, tiles), SEED);
        e.start();
        return e;
    }

    /** Like start, but no cell spawns: cleared cells stay empty, so no random colour falls in. */
    static BoardEngine still(String extra, String... tiles) {
        String[] none = new String[tiles.length];
        for (int i = 0; i < none.length; i++) none[i] = tiles[0].replaceAll(".", "0");
        return start("\"spawners\":" + grid(none) + (extra.isEmpty() ? "" : "," + extra), tiles);
    }

    static String grid(String... rows) {
        StringBuilder sb = new StringBuilder("[");
        for (String r : rows) sb.append(sb.length() > 1 ? ",\"" : "\"").append(r).append('"');
        return sb.append(']').toString();
    }

    static Pos p(int r, int c) { return new Pos(r, c); }

    static List<BoardEvent> all(List<BoardEvent> ev, BoardEvent.Type t) {
        List<BoardEvent> l = new ArrayList<>();
        for (BoardEvent e : ev) if (e.type == t) l.add(e);
        return l;
    }

    static BoardEvent first(List<BoardEvent> ev, BoardEvent.Type t) {
        List<BoardEvent> l = all(ev, t);
        if (l.isEmpty()) throw new AssertionError("no " + t + " in " + ev);
        return l.get(0);
    }

    static List<BoardEvent.Type> types(List<BoardEvent> ev) {
        List<BoardEvent.Type> l = new ArrayList<>();
        for (BoardEvent e : ev) l.add(e.type);
        return l;
    }
}

/*
 * Loads a level from a numbered asset under levels/, parses its JSON into a Level, checks it, and
 * can also write a Level back out as JSON. load opens the asset named by assetName, readAll drains
 * it into a UTF-8 string, and parse fills the Level field by field with defaults for missing keys,
 * then calls validate to reject bad board sizes, mis-sized grids and bad goals. toJson writes the
 * same keys parse reads, so absent grids stay absent and portals and goals keep their layout after
 * a round trip. In load, I/O and JSON syntax errors become an IllegalStateException that names the
 * level number.
 */
package com.welrevik.bakeryblast.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static JSON level format:
 * <pre>
 * {
 *   "id": 7, "episode": 1, "cols": 9, "rows": 9, "colors": 5,
 *   "moves": 22, "timeLimit": 0,
 *   "goals": [{"type":"score","count":5000},
 *             {"type":"collect","color":2,"count":18}],
 *   "mask":    [...],
 *   "icing":   [...],
 *   "crate":   [...],
 *   "syrup":   [...],
 *   "lock":    [...],
 *   "stone":   [...],
 *   "tiles":   [...],
 *   "spawners":[...],
 *   "exits":   [...],
 *   "portals": [{"in":[r,c],"out":[r,c]}],
 *   "spawn":   {"ingredientEvery":4, "maxIngredientsOnBoard":1},
 *   "tutorial": "Match 3 cupcakes to clear the icing",
 *   "stars": [4000, 9000, 15000]
 * }
 * </pre>
 * Each grid is a JSON array of {@code rows} strings, each {@code cols} chars long.
 * Without goals, a score goal using "targetScore" (default 1000) is added.
 */
public final class LevelLoader {

    private LevelLoader() {}

    /**
     * Zero-pads to three digits, so level 7 maps to levels/level_007.json and level 1234 to
     * levels/level_1234.json; Locale.US keeps the digits ASCII whatever the device locale.
     */
    public static String assetName(int levelNumber) {
        return String.format(Locale.US, "levels/level_%03d.json", levelNumber);
    }

    public static Level load(Context ctx, int levelNumber) {
        // try-with-resources closes the asset stream even when reading or parsing throws.
        try (InputStream in = ctx.getAssets().open(assetName(levelNumber))) {
            return parse(readAll(in));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load level " + levelNumber, e);
        }
    }

    /**
     * Decodes the whole byte buffer at once after reading to the end, so a multi-byte UTF-8
     * character split across two 4 KB chunks still decodes correctly. The stream is left open; the
     * caller owns it.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A missing key never throws because every scalar has a default, but a key with the wrong
     * shape does, such as a portal without "in" or a goal without "type".
     */
    public static Level parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Level lv = new Level();
        lv.id = o.optInt("id", 0);
        lv.episode = o.optInt("episode", 1);
        // Columns and rows default to 9 and are not clamped; validate rejects anything outside
        // 3..9.
        lv.cols = o.optInt("cols", 9);
        lv.rows = o.optInt("rows", 9);
        // Clamps the colour count to 3..6, so "colors": 2 becomes 3 and 8 becomes 6; validate
        // checks collect goals against this clamped value.
        lv.colors = Math.max(3, Math.min(6, o.optInt("colors", 5)));
        lv.moves = o.optInt("moves", 20);
        lv.timeLimit = o.optInt("timeLimit", 0);

        // Each grid is null when its key is missing or not an array; validate skips null grids and
        // toJson omits them.
        lv.mask = grid(o, "mask");
        lv.icing = grid(o, "icing");
        lv.crate = grid(o, "crate");
        lv.syrup = grid(o, "syrup");
        lv.lock = grid(o, "lock");
        lv.stone = grid(o, "stone");
        lv.tiles = grid(o, "tiles");
        lv.spawners = grid(o, "spawners");
        lv.exits = grid(o, "exits");
        // isNull covers both a missing key and an explicit JSON null, so either case leaves
        // tutorial null rather than the text "null".
        lv.tutorial = o.isNull("tutorial") ? null : o.optString("tutorial", null);

        JSONArray portals = o.optJSONArray("portals");
        if (portals != null) {
            for (int i = 0; i < portals.length(); i++) {
                JSONObject p = portals.getJSONObject(i);
                JSONArray in = p.getJSONArray("in");
                JSONArray out = p.getJSONArray("out");
                // Each portal is flattened to {inRow, inCol, outRow, outCol}; toJson splits it
                // back in the same order.
                lv.portals.add(new int[]{in.getInt(0), in.getInt(1), out.getInt(0), out.getInt(1)});
            }
        }

        JSONArray goals = o.optJSONArray("goals");
        if (goals != null) {
            for (int i = 0; i < goals.length(); i++) {
                JSONObject g = goals.getJSONObject(i);
                Goal.Type t = Goal.parseType(g.getString("type"));
                // color defaults to -1 and count to 0, so a score goal without count and a collect
                // goal without color are both rejected by validate.
                lv.goals.add(new Goal(t, g.optInt("color", -1), g.optInt("count", 0)));
            }
        }
        // Runs when goals is missing or is an empty array; for example, no goals and
        // "targetScore": 2500 give a single SCORE goal of 2500.
        if (lv.goals.isEmpty()) {
            lv.goals.add(new Goal(Goal.Type.SCORE, -1, o.optInt("targetScore", 1000)));
        }

        JSONObject spawn = o.optJSONObject("spawn");
        if (spawn != null) {
            // Missing sub-keys keep the values the Level already holds.
            lv.ingredientEvery = spawn.optInt("ingredientEvery", lv.ingredientEvery);
            lv.ingredientMaxOnBoard = spawn.optInt("maxIngredientsOnBoard", lv.ingredientMaxOnBoard);
        }
        JSONArray stars = o.optJSONArray("stars");
        // A stars array of any length other than three is ignored, and lv.stars keeps the value
        // Level starts with.
        if (stars != null && stars.length() == 3) {
            lv.stars = new int[]{stars.getInt(0), stars.getInt(1), stars.getInt(2)};
        }
        // Runs last, so the checks see the final values after defaults and clamping.
        validate(lv);
        return lv;
    }

    private static String[] grid(JSONObject o, String key) throws JSONException {
        JSONArray a = o.optJSONArray(key);
        if (a == null) return null;
        String[] g = new String[a.length()];
        for (int i = 0; i < a.length(); i++) g[i] = a.getString(i);
        return g;
    }

    /**
     * Throws IllegalArgumentException on the first problem. Each present grid must have exactly
     * rows strings of exactly cols characters; for example, cols 9 and rows 7 need 7 strings of 9
     * chars. Only COLLECT and SCORE goals are checked.
     */
    private static void validate(Level lv) {
        if (lv.cols < 3 || lv.cols > 9 || lv.rows < 3 || lv.rows > 9) {
            throw new IllegalArgumentException("Board must be 3..9 x 3..9");
        }
        String[][] grids = {lv.mask, lv.icing, lv.crate, lv.syrup, lv.lock, lv.stone,
                lv.tiles, lv.spawners, lv.exits};
        for (String[] g : grids) {
            if (g == null) continue;
            if (g.length != lv.rows) throw new IllegalArgumentException("Grid must have " + lv.rows + " rows");
            for (String row : g) {
                if (row.length() != lv.cols) {
                    throw new IllegalArgumentException("Grid row must have " + lv.cols + " chars");
                }
            }
        }
        for (Goal g : lv.goals) {
            // Colour is an index below the clamped count: with colors 5, valid collect colours are
            // 0..4.
            if (g.type == Goal.Type.COLLECT && (g.color < 0 || g.color >= lv.colors)) {
                throw new IllegalArgumentException("Collect goal colour out of range");
            }
            if (g.type == Goal.Type.SCORE && g.target <= 0) {
                throw new IllegalArgumentException("Score goal needs a target");
            }
        }
    }

    /** Serialise a level. */
    public static JSONObject toJson(Level lv) throws JSONException {
        // Writes every key parse reads except targetScore, which is not needed because the
        // fallback score goal is already stored in goals.
        JSONObject o = new JSONObject();
        o.put("id", lv.id).put("episode", lv.episode).put("cols", lv.cols).put("rows", lv.rows)
         .put("colors", lv.colors).put("moves", lv.moves).put("timeLimit", lv.timeLimit);
        putGrid(o, "mask", lv.mask);
        putGrid(o, "icing", lv.icing);
        putGrid(o, "crate", lv.crate);
        putGrid(o, "syrup", lv.syrup);
        putGrid(o, "lock", lv.lock);
        putGrid(o, "stone", lv.stone);
        putGrid(o, "tiles", lv.tiles);
        putGrid(o, "spawners", lv.spawners);
        putGrid(o, "exits", lv.exits);
        JSONArray portals = new JSONArray();
        for (int[] p : lv.portals) {
            portals.put(new JSONObject()
                    .put("in", new JSONArray().put(p[0]).put(p[1]))
                    .put("out", new JSONArray().put(p[2]).put(p[3])));
        }
        // portals, goals, spawn and stars are always written, even when empty.
        o.put("portals", portals);
        JSONArray goals = new JSONArray();
        for (Goal g : lv.goals) {
            // The goal type is written as its lowercased enum name, for example SCORE as "score",
            // and count holds the goal's target.
            JSONObject go = new JSONObject().put("type", g.type.name().toLowerCase(Locale.US))
                    .put("count", g.target);
            // Colour -1 means none, so the key is left out and parse's default of -1 restores it.
            if (g.color >= 0) go.put("color", g.color);
            goals.put(go);
        }
        o.put("goals", goals);
        o.put("spawn", new JSONObject().put("ingredientEvery", lv.ingredientEvery)
                .put("maxIngredientsOnBoard", lv.ingredientMaxOnBoard));
        o.put("stars", new JSONArray().put(lv.stars[0]).put(lv.stars[1]).put(lv.stars[2]));
        // Written only when set, so parse reads an absent tutorial back as null.
        if (lv.tutorial != null) o.put("tutorial", lv.tutorial);
        return o;
    }

    /**
     * Leaves out the key entirely for a null grid, so an absent layer stays absent after a round
     * trip.
     */
    private static void putGrid(JSONObject o, String key, String[] g) throws JSONException {
        if (g == null) return;
        JSONArray a = new JSONArray();
        for (String row : g) a.put(row);
        o.put(key, a);
    }
}

/*
 * Recolours the plain tiles of a board in place until no match stands and a legal move exists.
 * shuffle gathers the unlocked tiles that are neither special nor ingredients, then tries up to
 * 120 random permutations of their colours and checks each with MatchFinder and HintFinder. If
 * none succeeds, it gives each cell a colour from pickNoMatchColor, and if there is still no move,
 * plantMove forces a near-match pattern.
 */
package com.welrevik.bakeryblast.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Re-colours the tiles in place (positions never change) until the board has
 * no existing 3-match and contains at least one legal swap.
 */
public final class Shuffler {

    private Shuffler() {}

    /** @return true if the board has a legal move afterwards */
    public static boolean shuffle(Board b, Rng rng, int colors) {
        // cells and colored stay index-aligned, so shuffling colored moves colours between
        // positions while keeping how many tiles have each colour.
        List<Pos> cells = new ArrayList<>();
        List<Integer> colored = new ArrayList<>();
        for (int r = 0; r < b.rows; r++) {
            for (int c = 0; c < b.cols; c++) {
                Cell cell = b.at(r, c);
                if (!cell.playable() || cell.tile == null) continue;
                Tile t = cell.tile;
                if (t.isSpecial() || t.isIngredient() || t.locked) continue;
                cells.add(new Pos(r, c));
                colored.add(t.color);
            }
        }
        // With fewer than three plain tiles nothing is recoloured; the result only reports whether
        // a move already exists.
        if (cells.size() < 3) return HintFinder.anyMove(b);
        for (int attempt = 0; attempt < 120; attempt++) {
            rng.shuffle(colored);
            for (int i = 0; i < cells.size(); i++) b.at(cells.get(i)).tile.color = colored.get(i);
            if (MatchFinder.find(b, null, null).isEmpty() && HintFinder.anyMove(b)) return true;
        }
        // Fallback: recolour without matches, then plant a known move if needed.
        for (Pos p : cells) b.at(p).tile.color = pickNoMatchColor(b, p, rng, colors);
        if (HintFinder.anyMove(b)) return true;
        return plantMove(b, cells, rng, colors);
    }

    /** A colour for {@code p} that forms no match with already-set neighbours. */
    public static int pickNoMatchColor(Board b, Pos p, Rng rng, int colors) {
        List<Integer> options = new ArrayList<>();
        for (int col = 0; col < colors; col++) {
            if (same(b, p.r, p.c - 1, col) && same(b, p.r, p.c - 2, col)) continue;
            if (same(b, p.r, p.c + 1, col) && same(b, p.r, p.c + 2, col)) continue;
            if (same(b, p.r, p.c - 1, col) && same(b, p.r, p.c + 1, col)) continue;
            if (same(b, p.r - 1, p.c, col) && same(b, p.r - 2, p.c, col)) continue;
            if (same(b, p.r + 1, p.c, col) && same(b, p.r + 2, p.c, col)) continue;
            if (same(b, p.r - 1, p.c, col) && same(b, p.r + 1, p.c, col)) continue;
            options.add(col);
        }
        if (options.isEmpty()) return rng.nextInt(colors);
        return rng.pick(options);
    }

    /**
     * Compares colour only, so a special tile of that colour counts as the same; empty and
     * non-matchable cells never match.
     */
    private static boolean same(Board b, int r, int c, int color) {
        Tile t = b.tile(r, c);
        return t != null && t.matchable() && t.color == color;
    }

    /** Plants an XX.X pattern: swapping the gap with the last tile makes a row of three. */
    private static boolean plantMove(Board b, List<Pos> cells, Rng rng, int colors) {
        // For each plain tile p, it gives q (c+1) and s (c+3) the colour of p and makes the gap t
        // (c+2) differ, producing col col other col. Swapping t with s then lines up three. It
        // returns as soon as a move exists and no match stands; else it puts the three colours back.
        for (Pos p : cells) {
            Pos q = new Pos(p.r, p.c + 1);
            Pos s = new Pos(p.r, p.c + 3);
            Pos t = new Pos(p.r, p.c + 2);
            if (!isPlain(b, q) || !isPlain(b, s) || !isPlain(b, t)) continue;
            if (!HintFinder.swappable(b, s) || !HintFinder.swappable(b, t)) continue;
            int col = b.at(p).tile.color;
            int qc = b.at(q).tile.color, sc = b.at(s).tile.color, tc = b.at(t).tile.color;
            b.at(q).tile.color = col;
            b.at(s).tile.color = col;
            // The colour wraps around, so col 4 of 5 colours becomes 0.
            if (b.at(t).tile.color == col) b.at(t).tile.color = (col + 1) % colors;
            if (MatchFinder.find(b, null, null).isEmpty() && HintFinder.anyMove(b)) return true;
            b.at(q).tile.color = qc;
            b.at(s).tile.color = sc;
            b.at(t).tile.color = tc;
        }
        return HintFinder.anyMove(b);
    }

    private static boolean isPlain(Board b, Pos p) {
        // Checked first so that at() is only called on positions on the board.
        if (!b.in(p)) return false;
        Tile t = b.at(p).tile;
        return b.at(p).playable() && t != null && !t.isSpecial() && !t.isIngredient() && !t.locked;
    }
}

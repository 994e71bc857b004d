/*
 * Decides which swaps are legal and ranks them. validSwap requires adjacency and swappable tiles
 * and accepts special combos outright. Otherwise it swaps the tiles, asks MatchFinder for a match
 * at either end, and swaps back, leaving the board as it was. anyMove stops at the first legal
 * swap, for dead-board checks, while find scores every legal swap through evaluate and keeps the
 * best.
 */
package com.welrevik.bakeryblast.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Hint and dead-board detection. Trial swaps are made on the given board and undone.
 */
public final class HintFinder {
    private HintFinder() {}

    public static boolean swappable(Board b, Pos p) {
        if (!b.in(p)) return false;
        Cell c = b.at(p);
        // Rejects cells that are out of range, missing, stone, crated, under syrup, empty or
        // holding a locked tile.
        return c.playable() && !c.blocked() && c.tile != null && !c.tile.locked;
    }

    /** Two specials, or a rainbow with a matchable or special tile, make an instant combo. */
    public static boolean isSpecialCombo(Tile a, Tile b) {
        if (a == null || b == null) return false;
        // A rainbow pairs with anything matchable or special; two plain tiles never form a combo.
        if (a.isRainbow()) return b.matchable() || b.isSpecial();
        if (b.isRainbow()) return a.matchable() || a.isSpecial();
        return a.isSpecial() && b.isSpecial();
    }

    /** Whether the player may swap a and b now. */
    public static boolean validSwap(Board board, Pos a, Pos b) {
        if (!a.adjacent(b) || !swappable(board, a) || !swappable(board, b)) return false;
        Tile ta = board.at(a).tile, tb = board.at(b).tile;
        // Combos skip the trial swap, so they are valid even without a line of three.
        if (isSpecialCombo(ta, tb)) return true;
        swap(board, a, b);
        boolean ok = MatchFinder.hasMatchAt(board, a) || MatchFinder.hasMatchAt(board, b);
        swap(board, a, b);
        return ok;
    }

    /**
     * Package-private so that Bot can run the same trial swaps; calling it twice restores the
     * board.
     */
    static void swap(Board board, Pos a, Pos b) {
        Tile t = board.at(a).tile;
        board.at(a).tile = board.at(b).tile;
        board.at(b).tile = t;
    }

    public static boolean anyMove(Board board) {
        for (int r = 0; r < board.rows; r++)
            for (int c = 0; c < board.cols; c++) {
                Pos p = new Pos(r, c);
                if (!swappable(board, p)) continue;
                if (c + 1 < board.cols && validSwap(board, p, new Pos(r, c + 1))) return true;
                if (r + 1 < board.rows && validSwap(board, p, new Pos(r + 1, c))) return true;
            }
        return false;
    }

    public static final class Hint {
        public final Pos a, b;
        public final Set<Pos> cells;
        public final int quality;
        Hint(Pos a, Pos b, Set<Pos> cells, int quality) {
            this.a = a; this.b = b; this.cells = cells; this.quality = quality;
        }
    }

    /** Best hint on the board, preferring special combos and special creation over plain matches. */
    public static Hint find(Board board) {
        Hint best = null;
        for (int r = 0; r < board.rows; r++)
            for (int c = 0; c < board.cols; c++) {
                Pos p = new Pos(r, c);
                if (!swappable(board, p)) continue;
                for (Pos q : new Pos[]{new Pos(r, c + 1), new Pos(r + 1, c)}) {
                    if (!board.in(q) || !validSwap(board, p, q)) continue;
                    Hint h = evaluate(board, p, q);
                    // Strict comparison keeps the first hint in row-major order when qualities
                    // tie.
                    if (best == null || h.quality > best.quality) best = h;
                }
            }
        return best;
    }

    private static Hint evaluate(Board board, Pos a, Pos b) {
        Tile ta = board.at(a).tile, tb = board.at(b).tile;
        Set<Pos> cells = new LinkedHashSet<>();
        cells.add(a);
        cells.add(b);
        // Quality 100 outranks ordinary matches: a 3-match scores 3, and a 5-match that forms a
        // special scores 10.
        if (isSpecialCombo(ta, tb)) return new Hint(a, b, cells, 100);
        swap(board, a, b);
        List<MatchFinder.Match> matches = MatchFinder.find(board, b, a);
        // The board is restored before the matches are read, so the hint depends only on the
        // returned Match objects.
        swap(board, a, b);
        int quality = 0;
        for (MatchFinder.Match m : matches) {
            // The LinkedHashSet keeps the swap pair first and drops duplicates where matches
            // overlap.
            cells.addAll(m.cells);
            quality += m.cells.size() + (m.special != Special.NONE ? 5 : 0);
        }
        return new Hint(a, b, cells, quality);
    }
}

/*
 * Scans the board for straight runs of three or more same-colour matchable tiles, joins crossing
 * runs into a single match with union-find, and decides which special tile each match earns and
 * where it appears. find collects horizontal and then vertical runs, unions each
 * horizontal/vertical pair that shares a cell, groups runs by root into Match objects, then
 * classifies each group and calls pickSpecialPos. hasMatchAt is a separate check that looks only
 * along the row and column through one cell. The board is only read, never changed.
 */
package com.welrevik.bakeryblast.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds horizontal and vertical runs of 3+ equal-colour tiles and classifies
 * the resulting clears into matches (two crossing runs merge into ONE match,
 * so an L/T shape counts as a single combo and yields a "puff" bomb).
 *
 * <p>Special classification priority: rainbow (a run of 5+), then puff
 * (runs in both directions), then striped (straight 4), else none.</p>
 */
public final class MatchFinder {

    private MatchFinder() {}

    /**
     * One group of connected runs: its distinct cells in insertion order, the colour of its first
     * run, its longest single run, and the special it earns with a target cell, which is null when
     * there is no special or every candidate cell is locked.
     */
    public static final class Match {
        public final Set<Pos> cells = new LinkedHashSet<>();
        public int color;
        public Special special = Special.NONE;
        public Pos specialPos;        // where the special tile should be created
        public int longestRun;
    }

    /**
     * A maximal straight line of at least three equal-colour cells, listed left to right or top to
     * bottom.
     */
    private static final class Run {
        final boolean horizontal;
        final int color;
        final List<Pos> cells = new ArrayList<>();
        int group = -1;
        Run(boolean horizontal, int color) {
            this.horizontal = horizontal;
            this.color = color;
        }
    }

    /**
     * Out-of-play cells, empty cells, colourless tiles and ingredients all break a run.
     */
    private static boolean matchable(Board b, int r, int c) {
        if (!b.playable(r, c)) return false;
        Tile t = b.cells[r][c].tile;
        return t != null && t.matchable();
    }

    /**
     * Only valid after matchable returned true for the same cell, because it dereferences the
     * tile.
     */
    private static int colorAt(Board b, int r, int c) {
        return b.cells[r][c].tile.color;
    }

    /**
     * Scan the whole board. {@code prefA} / {@code prefB} are preferred cells
     * for placing special tiles, if they belong to the match and are not locked.
     */
    public static List<Match> find(Board b, Pos prefA, Pos prefB) {
        List<Run> runs = new ArrayList<>();

        // Horizontal runs.
        for (int r = 0; r < b.rows; r++) {
            // Each pass either skips one non-matchable cell or consumes a whole same-colour
            // stretch, so c always advances. For the colours 1 1 1 2 2, it finds one run at 0..2
            // and drops the pair of 2s.
            int c = 0;
            while (c < b.cols) {
                if (!matchable(b, r, c)) { c++; continue; }
                int color = colorAt(b, r, c);
                int start = c;
                while (c < b.cols && matchable(b, r, c) && colorAt(b, r, c) == color) c++;
                if (c - start >= 3) {
                    Run run = new Run(true, color);
                    for (int k = start; k < c; k++) run.cells.add(new Pos(r, k));
                    runs.add(run);
                }
            }
        }
        // Vertical runs.
        for (int c = 0; c < b.cols; c++) {
            int r = 0;
            while (r < b.rows) {
                if (!matchable(b, r, c)) { r++; continue; }
                int color = colorAt(b, r, c);
                int start = r;
                while (r < b.rows && matchable(b, r, c) && colorAt(b, r, c) == color) r++;
                if (r - start >= 3) {
                    Run run = new Run(false, color);
                    for (int k = start; k < r; k++) run.cells.add(new Pos(k, c));
                    runs.add(run);
                }
            }
        }

        // Merge crossing runs that share a cell.
        int[] parent = new int[runs.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        for (int i = 0; i < runs.size(); i++) {
            for (int j = i + 1; j < runs.size(); j++) {
                // Two runs in the same direction never share a cell, because each run is maximal,
                // so only horizontal/vertical pairs are tested.
                if (runs.get(i).horizontal == runs.get(j).horizontal) continue;
                if (shares(runs.get(i), runs.get(j))) union(parent, i, j);
            }
        }

        List<Match> matches = new ArrayList<>();
        List<Integer> roots = new ArrayList<>();
        for (int i = 0; i < runs.size(); i++) {
            // roots and matches stay index-aligned, so roots.get(k) is the root of matches.get(k);
            // the classification loop relies on this.
            int root = findRoot(parent, i);
            int idx = roots.indexOf(root);
            Match m;
            if (idx < 0) {
                roots.add(root);
                m = new Match();
                m.color = runs.get(i).color;
                matches.add(m);
            } else {
                m = matches.get(idx);
            }
            // The set drops the shared corner, so an L made of two 3-runs has 5 cells while
            // longestRun stays 3.
            m.cells.addAll(runs.get(i).cells);
            m.longestRun = Math.max(m.longestRun, runs.get(i).cells.size());
        }

        // Classify specials and pick spawn positions.
        for (int i = 0; i < matches.size(); i++) {
            Match m = matches.get(i);
            boolean h = false, v = false;
            Run longest = null;
            for (int k = 0; k < runs.size(); k++) {
                if (findRoot(parent, k) != roots.get(i)) continue;
                Run run = runs.get(k);
                if (run.horizontal) h = true; else v = true;
                if (longest == null || run.cells.size() > longest.cells.size()) longest = run;
            }
            // The first matching rule wins: a T made of a 5-run and a 3-run is RAINBOW, an L or
            // cross of shorter runs is PUFF, a single 4-run is striped, and a single 3-run stays
            // NONE.
            if (m.longestRun >= 5) {
                m.special = Special.RAINBOW;
            } else if (h && v) {
                m.special = Special.PUFF;
            } else if (m.longestRun == 4) {
                // The stripe runs across the line: a horizontal 4-run gives V_STRIPED and a
                // vertical one gives H_STRIPED.
                m.special = longest.horizontal ? Special.V_STRIPED : Special.H_STRIPED;
            }
            if (m.special != Special.NONE) {
                m.specialPos = pickSpecialPos(b, m, runs, parent, roots.get(i), prefA, prefB, h && v);
            }
        }
        return matches;
    }

    /**
     * Tries prefA and then prefB if they are in the match and unlocked. For a corner match it then
     * tries the first unlocked cell shared by a horizontal and a vertical run of the group.
     * Otherwise it takes the middle of the longest run, falling back to that run's first unlocked
     * cell, and returns null if all of these are locked.
     */
    private static Pos pickSpecialPos(Board b, Match m, List<Run> runs, int[] parent,
                                      int root, Pos prefA, Pos prefB, boolean corner) {
        Pos[] prefs = {prefA, prefB};
        for (Pos p : prefs) {
            if (p != null && m.cells.contains(p) && !b.at(p).tile.locked) return p;
        }
        if (corner) {
            for (int i = 0; i < runs.size(); i++) {
                if (findRoot(parent, i) != root || !runs.get(i).horizontal) continue;
                for (int j = 0; j < runs.size(); j++) {
                    if (findRoot(parent, j) != root || runs.get(j).horizontal) continue;
                    for (Pos p : runs.get(i).cells) {
                        if (runs.get(j).cells.contains(p) && !b.at(p).tile.locked) return p;
                    }
                }
            }
        }
        Run longest = null;
        for (int i = 0; i < runs.size(); i++) {
            if (findRoot(parent, i) != root) continue;
            // On ties the earlier run wins, and horizontal runs come before vertical ones in the
            // list.
            if (longest == null || runs.get(i).cells.size() > longest.cells.size()) longest = runs.get(i);
        }
        if (longest != null) {
            // size/2 gives the exact centre of a 5-run (index 2) and the third cell of a 4-run
            // (index 2).
            Pos mid = longest.cells.get(longest.cells.size() / 2);
            if (!b.at(mid).tile.locked) return mid;
            for (Pos p : longest.cells) if (!b.at(p).tile.locked) return p;
        }
        return null;
    }

    private static boolean shares(Run a, Run b) {
        for (Pos p : a.cells) if (b.cells.contains(p)) return true;
        return false;
    }

    /**
     * Uses path halving: each step re-points a node at its grandparent, which shortens later
     * lookups.
     */
    private static int findRoot(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        // Attaches a's root under b's root, with no ranking.
        parent[findRoot(parent, a)] = findRoot(parent, b);
    }

    /** True if the tile at {@code p} is part of any match. */
    public static boolean hasMatchAt(Board b, Pos p) {
        // Counts the cell itself plus equal neighbours outward until a break, separately for the
        // row and the column. For example, the row 2 2 [2] 2 with p at the bracket gives n = 4.
        if (!matchable(b, p.r, p.c)) return false;
        int color = colorAt(b, p.r, p.c);
        int n = 1;
        for (int c = p.c - 1; c >= 0 && matchable(b, p.r, c) && colorAt(b, p.r, c) == color; c--) n++;
        for (int c = p.c + 1; c < b.cols && matchable(b, p.r, c) && colorAt(b, p.r, c) == color; c++) n++;
        if (n >= 3) return true;
        n = 1;
        for (int r = p.r - 1; r >= 0 && matchable(b, r, p.c) && colorAt(b, r, p.c) == color; r--) n++;
        for (int r = p.r + 1; r < b.rows && matchable(b, r, p.c) && colorAt(b, r, p.c) == color; r++) n++;
        return n >= 3;
    }
}

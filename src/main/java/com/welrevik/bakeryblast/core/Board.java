/*
 * Builds and queries the game grid of Cell objects. The Level constructor fills obstacles from the
 * level's per-cell character maps, then applies portals, then marks spawners and exits. That order
 * matters because the derived spawner flag looks up portal targets through isPortalExit. Gravity
 * code walks the grid through sourceAbove and below, and both give a portal link priority over the
 * plain vertical step. The counting methods scan every cell to report goal progress, and copy
 * produces an independent grid for trial play.
 */
package com.welrevik.bakeryblast.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The playing grid. Coordinates: r = row (0 top), c = column (0 left).
 */
public final class Board {
    public final int rows, cols;
    public final Cell[][] cells;

    /**
     * Every slot gets its own fresh Cell, so no slot is ever null; the Level constructor and copy
     * rely on this before overwriting fields or whole cells.
     */
    public Board(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.cells = new Cell[rows][cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) cells[r][c] = new Cell();
    }

    /** Builds the initial state from a level. */
    public Board(Level l) {
        this(l.rows, l.cols);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Cell cc = cells[r][c];
                // A missing mask or a short row falls back to '1', so cells are present by
                // default; only an explicit character other than '1' removes a cell.
                cc.exists = l.at(l.mask, r, c, '1') == '1';
                if (!cc.exists) continue;
                cc.stone = l.at(l.stone, r, c, '0') == '1';
                // Stone cells keep zero icing, no crate and no syrup.
                if (cc.stone) continue;
                cc.icing = digit(l.at(l.icing, r, c, '0'), 2);
                // digit clamps the value: a '5' in the crate map gives 3 hits, and a letter gives
                // 0.
                cc.crate = digit(l.at(l.crate, r, c, '0'), 3);
                // Syrup from the map is dropped on any cell that also has a crate.
                cc.syrup = cc.crate == 0 && l.at(l.syrup, r, c, '0') == '1';
            }
        }
        for (int[] p : l.portals) {
            // A portal with either endpoint outside the grid is ignored rather than throwing.
            if (!in(p[0], p[1]) || !in(p[2], p[3])) continue;
            cells[p[0]][p[1]].portalOut = new Pos(p[2], p[3]);
        }
        // Spawners / exits: explicit maps win, otherwise derive them (top/bottom edges,
        // portal mouths).
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Cell cc = cells[r][c];
                if (!cc.playable()) continue;
                // Short-circuit evaluation keeps r - 1 from being read on row 0.
                boolean topGap = (r == 0) || !cells[r - 1][c].exists;
                cc.spawner = l.spawners != null ? l.at(l.spawners, r, c, '0') == '1'
                        : (topGap || isPortalExit(r, c));
                boolean bottomGap = (r == rows - 1) || !cells[r + 1][c].exists;
                cc.exit = l.exits != null ? l.at(l.exits, r, c, '0') == '1'
                        : (bottomGap && cc.portalOut == null);
            }
        }
    }

    /**
     * Scans the whole grid on every call.
     */
    private boolean isPortalExit(int r, int c) {
        for (Cell[] row : cells)
            for (Cell cc : row)
                if (cc.portalOut != null && cc.portalOut.r == r && cc.portalOut.c == c) return true;
        return false;
    }

    private static int digit(char ch, int max) {
        // A non-digit character counts as 0, and the result is capped at max.
        int v = ch >= '0' && ch <= '9' ? ch - '0' : 0;
        return Math.min(max, v);
    }

    public boolean in(int r, int c) { return r >= 0 && c >= 0 && r < rows && c < cols; }
    public boolean in(Pos p) { return in(p.r, p.c); }

    /**
     * No bounds check here; callers must test in first, unlike tile, which returns null when out
     * of range.
     */
    public Cell at(int r, int c) { return cells[r][c]; }
    public Cell at(Pos p) { return cells[p.r][p.c]; }
    public Tile tile(Pos p) { return in(p) ? cells[p.r][p.c].tile : null; }
    public Tile tile(int r, int c) { return in(r, c) ? cells[r][c].tile : null; }
    public boolean playable(int r, int c) { return in(r, c) && cells[r][c].playable(); }

    /**
     * Cell that feeds tiles INTO (r,c) during gravity: the portal mouth that exits here
     * takes priority, otherwise the cell directly above.
     */
    public Pos sourceAbove(int r, int c) {
        // When several portals target the same cell, the first one in row-major order is returned.
        for (int rr = 0; rr < rows; rr++)
            for (int cc = 0; cc < cols; cc++) {
                Pos out = cells[rr][cc].portalOut;
                if (out != null && out.r == r && out.c == c) return new Pos(rr, cc);
            }
        if (r == 0) return null;
        Cell up = cells[r - 1][c];
        if (!up.exists || up.portalOut != null) return null; // a portal mouth feeds its exit instead
        return new Pos(r - 1, c);
    }

    /** Forward gravity destination: the portal exit if this cell has one, else (r+1,c). */
    public Pos below(int r, int c) {
        Cell cc = cells[r][c];
        // The stored portal target is returned as is, without looking at the cell directly below.
        if (cc.portalOut != null) return cc.portalOut;
        if (r + 1 < rows && cells[r + 1][c].exists) return new Pos(r + 1, c);
        // Returns null on the bottom row or above a missing cell, so gravity stops there.
        return null;
    }

    /** Cells that exist and are not stone. */
    public List<Pos> playableCells() {
        List<Pos> l = new ArrayList<>();
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) if (cells[r][c].playable()) l.add(new Pos(r, c));
        return l;
    }

    public List<Pos> neighbors(Pos p) {
        List<Pos> l = new ArrayList<>(4);
        int[][] d = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        // Stone cells count as neighbours, since only exists is checked.
        for (int[] k : d)
            if (in(p.r + k[0], p.c + k[1]) && cells[p.r + k[0]][p.c + k[1]].exists)
                l.add(new Pos(p.r + k[0], p.c + k[1]));
        return l;
    }

    public int countIcing() {
        int n = 0;
        // Sums layers, not cells: icing 2 on one cell and 1 on another gives 3.
        for (Cell[] row : cells) for (Cell cc : row) n += cc.icing;
        return n;
    }

    public int countCrates() {
        int n = 0;
        for (Cell[] row : cells) for (Cell cc : row) n += cc.crate;
        return n;
    }

    public boolean hasSyrup() {
        for (Cell[] row : cells) for (Cell cc : row) if (cc.syrup) return true;
        return false;
    }

    public int countIngredients() {
        int n = 0;
        for (Cell[] row : cells)
            for (Cell cc : row)
                if (cc.tile != null && cc.tile.isIngredient()) n++;
        return n;
    }

    public Board copy() {
        // Each Cell is copied along with its tile, so trial changes on the copy leave this board's
        // tiles untouched.
        Board b = new Board(rows, cols);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) b.cells[r][c] = cells[r][c].copy();
        return b;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Cell cc = cells[r][c];
                // Precedence follows the chain: '.' missing, '#' stone, 'X' plus remaining hits
                // for crates, '~' syrup, '_' empty, otherwise the tile's own text.
                String s = !cc.exists ? "." : cc.stone ? "#"
                        : cc.crate > 0 ? "X" + cc.crate : cc.syrup ? "~"
                        : cc.tile == null ? "_" : cc.tile.toString();
                // Each cell is padded to width 4 so the columns line up.
                sb.append(String.format("%-4s", s));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}

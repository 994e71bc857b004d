/*
 * An immutable cell coordinate on the board: r is the row (0 at the top) and c the column (0 at the
 * left). Value equality lets positions serve as keys in sets and maps, adjacent accepts only the
 * four orthogonal neighbours, and toString prints the short form that BoardEvent uses.
 */
package com.welrevik.bakeryblast.core;

/** Board cell coordinate. */
public final class Pos {
    public final int r, c;

    public Pos(int r, int c) {
        this.r = r;
        this.c = c;
    }

    /** One step up, down, left or right; diagonals and the same cell are not adjacent. */
    public boolean adjacent(Pos o) {
        return Math.abs(r - o.r) + Math.abs(c - o.c) == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pos)) return false;
        Pos p = (Pos) o;
        return p.r == r && p.c == c;
    }

    @Override
    public int hashCode() { return r * 31 + c; }

    @Override
    public String toString() { return "(" + r + "," + c + ")"; }
}

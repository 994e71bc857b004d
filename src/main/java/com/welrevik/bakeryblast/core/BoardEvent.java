/*
 * Describes one engine occurrence as a mutable bag of data: a Type plus optional positions, cell
 * lists, tile moves and numbers. Fields that an event does not use stay at null, -1 or zero. The
 * factory methods set the common fields, and the value and kind setters return the same instance
 * so calls can be chained.
 */
package com.welrevik.bakeryblast.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Record of something that happened inside the engine. Plain data only.
 */
public final class BoardEvent {
    public enum Type {
        SWAP, SWAP_BACK, MATCH, SPECIAL_CREATED, BLAST, REMOVE,
        ICING_HIT, CRATE_HIT, SYRUP_HIT, SYRUP_SPREAD, LOCK_BROKEN,
        INGREDIENT_COLLECTED, FALL_STEP, SHUFFLE, SCORE, MOVES_CHANGED,
        BAKERS_BONUS_START, BAKERS_BONUS_CONVERT, BOOSTER_USED, LEVEL_WON, LEVEL_LOST
    }

    public final Type type;
    public Pos a, b;                 // endpoints / target
    public List<Pos> cells;          // affected cells
    /**
     * -1 means no colour is recorded.
     */
    public int color = -1;
    public Special special = Special.NONE;
    public int value;
    public int chain;
    public Tile tile;
    public String kind;
    public List<Move> moves;         // tile movements

    /**
     * One tile movement, such as a gravity step; throughPortal is set when the step followed a
     * portal link rather than a straight drop.
     */
    public static final class Move {
        public final Pos from, to;
        public final Tile tile;
        public final boolean throughPortal;
        public Move(Pos from, Pos to, Tile tile, boolean throughPortal) {
            this.from = from; this.to = to; this.tile = tile; this.throughPortal = throughPortal;
        }
    }

    public BoardEvent(Type type) { this.type = type; }

    public static BoardEvent of(Type t, Pos a) {
        BoardEvent e = new BoardEvent(t); e.a = a; return e;
    }

    public static BoardEvent of(Type t, Pos a, Pos b) {
        BoardEvent e = new BoardEvent(t); e.a = a; e.b = b; return e;
    }

    public static BoardEvent cells(Type t, Iterable<Pos> cells) {
        BoardEvent e = new BoardEvent(t);
        // Copies into a new list, so later changes to the caller's collection do not alter the
        // event.
        e.cells = new ArrayList<>();
        for (Pos p : cells) e.cells.add(p);
        return e;
    }

    public BoardEvent value(int v) { this.value = v; return this; }
    public BoardEvent kind(String k) { this.kind = k; return this; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.name());
        if (a != null) sb.append(' ').append(a);
        if (b != null) sb.append("->").append(b);
        if (cells != null) sb.append(' ').append(cells);
        // A zero value is omitted, so a genuine score of zero does not print.
        if (value != 0) sb.append(" v=").append(value);
        if (kind != null) sb.append(" ").append(kind);
        return sb.toString();
    }
}

/*
 * Tracks one level objective as a target and a progress counter; color is read for COLLECT goals,
 * and copy gives each play session its own counters.
 */
package com.welrevik.bakeryblast.core;

public final class Goal {
    public enum Type { SCORE, ICING, COLLECT, INGREDIENT, CRATE }

    public final Type type;
    public final int color;
    public int target;
    public int progress;

    public Goal(Type type, int color, int target) {
        this.type = type;
        this.color = color;
        this.target = target;
    }

    /**
     * A target of 0 counts as done from the start.
     */
    public boolean done() { return progress >= target; }
    /**
     * Clamped at zero: target 10 with progress 12 gives 0.
     */
    public int remaining() { return Math.max(0, target - progress); }

    public Goal copy() { Goal g = new Goal(type, color, target); g.progress = progress; return g; }

    /** Parses a goal type from its name. */
    public static Type parseType(String s) {
        // Names must match these lowercase spellings exactly; anything else throws.
        switch (s) {
            case "score": return Type.SCORE;
            case "icing": return Type.ICING;
            case "collect": return Type.COLLECT;
            case "ingredient": return Type.INGREDIENT;
            case "crate": return Type.CRATE;
            default: throw new IllegalArgumentException("Unknown goal type: " + s);
        }
    }
}

/*
 * Holds one level's data as public fields. Board reads the per-cell character maps through at.
 * copyGoals hands each play session copied Goal objects, so the level's own goals keep their
 * starting progress.
 */
package com.welrevik.bakeryblast.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Level definition. Per-cell maps are string arrays, one row per string; the mask
 * marks existing cells with '1'. Spawners/exits derive from the mask unless given.
 */
public final class Level {
    public int id;
    public int episode = 1;
    public int cols = 9, rows = 9;
    public int colors = 5;
    public String[] mask;
    public String[] spawners, exits;        // optional explicit maps; null = derive
    /**
     * Board reads only digit characters from these maps and treats anything else as 0.
     */
    public String[] icing, crate, syrup, stone, lock; // per-cell digit maps; null = default
    /**
     * Optional starting layout: a digit fixes a tile colour, 'R' places a rainbow and 'C'/'E' an
     * ingredient; any other character leaves the cell to the random fill.
     */
    public String[] tiles;
    public int moves = 20;
    public int timeLimit;                    // >0 makes this a timed level
    public List<int[]> portals = new ArrayList<>(); // {fromR, fromC, toR, toC} (directed)
    public List<Goal> goals = new ArrayList<>();
    public int ingredientEvery = 5;
    public int ingredientMaxOnBoard = 2;
    public int[] stars = {1000, 2000, 3000};
    public String tutorial;

    public boolean timed() { return timeLimit > 0; }

    /**
     * Sums the targets of all INGREDIENT goals: two goals of 2 and 3 give 5.
     */
    public int ingredientGoalTotal() {
        int n = 0;
        for (Goal g : goals) if (g.type == Goal.Type.INGREDIENT) n += g.target;
        return n;
    }

    public boolean hasGoal(Goal.Type t) {
        for (Goal g : goals) if (g.type == t) return true;
        return false;
    }

    /** Reads the (r,c) char from a map, falling back to {@code def}. */
    public char at(String[] map, int r, int c, char def) {
        // Short maps or short rows fall back to def, so a map only needs to cover the cells that
        // differ from the default.
        if (map == null || r >= map.length || c >= map[r].length()) return def;
        return map[r].charAt(c);
    }

    /** Deep-copied goals. */
    public List<Goal> copyGoals() {
        List<Goal> l = new ArrayList<>();
        for (Goal g : goals) l.add(g.copy());
        return l;
    }
}

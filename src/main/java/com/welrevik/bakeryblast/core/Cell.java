/*
 * Holds one grid cell's state. playable means a non-stone cell inside the mask, while blocked also
 * rules out crate and syrup cells. copy clones the tile but shares the portal target reference.
 */
package com.welrevik.bakeryblast.core;

/**
 * One grid cell with its tile and obstacles.
 */
public final class Cell {
    public boolean exists;       // part of the playable mask
    public Tile tile;            // null = empty
    public int icing;            // 0..2
    public int crate;            // 0..3 hits remaining
    public boolean syrup;
    public boolean stone;
    public Pos portalOut;        // gravity redirect target
    public boolean spawner;      // refills via spawn-from-top
    public boolean exit;         // ingredients are collected here

    public boolean blocked() {
        return !exists || stone || crate > 0 || syrup;
    }

    public boolean playable() { return exists && !stone; }

    /**
     * A locked tile counts as not movable even though the cell is occupied.
     */
    public boolean hasMovableTile() {
        return tile != null && !tile.locked;
    }

    public Cell copy() {
        Cell c = new Cell();
        c.exists = exists;
        c.tile = tile == null ? null : tile.copy();
        c.icing = icing;
        c.crate = crate;
        c.syrup = syrup;
        c.stone = stone;
        c.portalOut = portalOut;
        c.spawner = spawner;
        c.exit = exit;
        return c;
    }
}

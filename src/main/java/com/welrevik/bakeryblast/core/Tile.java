/*
 * Holds the mutable state of one board piece: its colour, special kind, lock, ingredient and puff
 * flag, plus a unique id taken from a static counter at construction. The rainbow and ingredient
 * factories use colour -1, which matchable then excludes from colour matches. copy duplicates
 * every field but gets a fresh id, so a copy is a separate instance. toString gives short codes
 * such as 3h or 2wL.
 */
package com.welrevik.bakeryblast.core;

/** One piece of candy sitting in a cell. */
public final class Tile {

    public static final int INGREDIENT_NONE = 0;
    public static final int INGREDIENT_CHERRY = 1;
    public static final int INGREDIENT_EGG = 2;

    /**
     * Shared by all tiles; every construction, including copy, takes the next value.
     */
    private static int nextId = 1;

    /** Unique identity of this tile instance. */
    public final int id = nextId++;

    /** Colour index, or -1 for non-colour tiles (rainbow, ingredient). */
    public int color;
    public Special special = Special.NONE;
    public boolean locked;
    /** Ingredient payload. When != 0 the tile is an ingredient, not a candy. */
    public int ingredient = INGREDIENT_NONE;
    public boolean puffArmed;

    public Tile(int color) {
        this.color = color;
    }

    public static Tile rainbow() {
        Tile t = new Tile(-1);
        t.special = Special.RAINBOW;
        return t;
    }

    public static Tile ingredient(int kind) {
        Tile t = new Tile(-1);
        t.ingredient = kind;
        return t;
    }

    public boolean isRainbow() {
        return special == Special.RAINBOW;
    }

    public boolean isIngredient() {
        return ingredient != INGREDIENT_NONE;
    }

    public boolean isSpecial() {
        return special != Special.NONE;
    }

    /** True when this tile can take part in a 3-in-a-row match by colour. */
    public boolean matchable() {
        // Rainbow tiles and ingredients never match by colour, but striped and puff tiles that
        // have a colour still do.
        return color >= 0 && !isIngredient();
    }

    public Tile copy() {
        Tile t = new Tile(color);
        t.special = special;
        t.locked = locked;
        t.ingredient = ingredient;
        t.puffArmed = puffArmed;
        return t;
    }

    @Override
    public String toString() {
        // Any ingredient kind other than cherry prints as E.
        if (isIngredient()) return ingredient == INGREDIENT_CHERRY ? "C" : "E";
        if (isRainbow()) return "R";
        String s = String.valueOf(color);
        switch (special) {
            case H_STRIPED: s += "h"; break;
            case V_STRIPED: s += "v"; break;
            case PUFF: s += "w"; break;
            default: break;
        }
        // For example, a locked puff of colour 2 prints as 2wL.
        return locked ? s + "L" : s;
    }
}

/*
 * Special tile kinds a match can earn; NONE marks ordinary tiles.
 */
package com.welrevik.bakeryblast.core;

public enum Special {
    NONE,
    H_STRIPED,
    V_STRIPED,
    PUFF,
    RAINBOW;

    public boolean isStriped() {
        return this == H_STRIPED || this == V_STRIPED;
    }
}

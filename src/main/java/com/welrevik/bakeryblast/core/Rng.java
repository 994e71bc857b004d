/*
 * The engine's single seeded random source. Every draw goes through one java.util.Random, so the
 * same seed and the same sequence of calls always give the same results.
 */
package com.welrevik.bakeryblast.core;

import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Deterministic random numbers for a given seed. */
public final class Rng {
    private final Random random;

    public Rng(long seed) {
        random = new Random(seed);
    }

    /** Uniform in 0..bound-1. */
    public int nextInt(int bound) { return random.nextInt(bound); }

    /** True with probability p: 0 never, 1 always. */
    public boolean chance(float p) { return random.nextFloat() < p; }

    /** A uniformly chosen element of a non-empty list. */
    public <T> T pick(List<T> list) { return list.get(random.nextInt(list.size())); }

    /** Shuffles the list in place. */
    public <T> void shuffle(List<T> list) { Collections.shuffle(list, random); }
}

/*
 * Angle helpers for the spin wheel: travel computes the forward rotation that lands a chosen slice
 * under the pointer, and sliceAt reads back which slice a rotation shows. Both use degrees
 * normalised to 0..360 by norm.
 */
package com.welrevik.bakeryblast.core;

/** Pure angle math for the spin wheel. */
public final class WheelMath {

    private WheelMath() {}

    /**
     * Total rotation in degrees for a wheel currently parked at
     * {@code startAngle} (degrees, any range) so that {@code slice} ends up
     * under the pointer, offset by {@code jitterDeg}, with {@code turns} extra
     * full spins. Slice {@code i} is centred under the pointer at rotation
     * {@code -i*sliceDeg}.
     */
    public static float travel(float startAngle, int slice, int sliceCount, int turns, float jitterDeg) {
        float sliceDeg = 360f / sliceCount;
        float start = norm(startAngle);
        float end = norm(-slice * sliceDeg + jitterDeg);
        // Example with 8 slices (45° each), start 30, slice 2, jitter 0 and 3 turns: end =
        // norm(-90) = 270, norm(270 - 30) = 240, so the total is 1080 + 240 = 1320.
        return turns * 360f + norm(end - start);
    }

    /** Slice index currently under the pointer for a given wheel rotation. */
    public static int sliceAt(float angle, int sliceCount) {
        float sliceDeg = 360f / sliceCount;
        // Rounding near a full circle can give sliceCount itself, and the modulo folds that back
        // to 0; for example, angle 270 with 8 slices gives norm(-270) = 90, which is slice 2.
        return (Math.round(norm(-angle) / sliceDeg)) % sliceCount;
    }

    private static float norm(float a) {
        // Java % keeps the sign of the dividend, so -90 % 360 is -90; adding 360 and taking %
        // again gives 270.
        return (a % 360f + 360f) % 360f;
    }
}

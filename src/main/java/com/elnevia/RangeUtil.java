/*
 * Static range builder; INSTANCE is its single object.
 */
package com.elnevia;

/**
 * Stands in for the Kotlin runtime's range helpers (RangesKt): builds int ranges for loops.
 */
public final class RangeUtil {
    public static final RangeUtil INSTANCE = new RangeUtil();

    private RangeUtil() {
    }

    /**
     * The ints from "from" up to but not including "to", step 1; empty when to <= from.
     */
    public static IntStepRange until(int from, int to) {
        // Example: until(0, 5) is 0..4, while until(5, 5) has last 4 below first 5, so isEmpty is
        // true.
        return new IntStepRange(from, to - 1, 1);
    }
}

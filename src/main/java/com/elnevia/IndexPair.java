/*
 * Immutable two-int holder without equals or hashCode, so two pairs with the same values are still
 * different objects.
 */
package com.elnevia;

/**
 * Two ints ordered by IndexPairComparator: primary first, then secondary.
 */
public final class IndexPair {
    public final int primary;
    public final int secondary;

    public IndexPair(int primary, int secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}

/*
 * Built only through of, with both members final, so a pair used as a map key keeps its hash as
 * long as its members do.
 */
package com.garsavex.helpers;

import java.io.Serializable;

/**
 * An immutable pair of two values. Pairs are compared by both values, so they can serve as map
 * keys, and they are serializable, so they can be kept in saved instance state.
 */
public final class TwPair<A, B> implements Serializable {
    public final A first;
    public final B second;

    private TwPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> TwPair<A, B> of(A first, B second) {
        return new TwPair<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TwPair)) {
            return false;
        }
        TwPair<?, ?> other = (TwPair<?, ?>) o;
        // Null-safe equality per member: two pairs with null firsts and equal seconds are equal.
        return (first == null ? other.first == null : first.equals(other.first))
                && (second == null ? other.second == null : second.equals(other.second));
    }

    @Override
    public int hashCode() {
        // Example: of(null, null) hashes to 0, and a first with hash 2 and a second with hash 5
        // give 31*2+5 = 67.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}

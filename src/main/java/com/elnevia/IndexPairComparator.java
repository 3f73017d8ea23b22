/*
 * Orders IndexPair values by primary, then by secondary, both ascending: (1, 5) sorts before (2,
 * 0), and (1, 3) before (1, 4). Arguments of another type raise ClassCastException.
 */
package com.elnevia;

import java.util.Comparator;

public final class IndexPairComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        IndexPair first = (IndexPair) a;
        IndexPair second = (IndexPair) b;
        int byPrimary = Integer.valueOf(first.primary).compareTo(second.primary);
        return byPrimary == 0 ? Integer.valueOf(first.secondary).compareTo(second.secondary) : byPrimary;
    }
}

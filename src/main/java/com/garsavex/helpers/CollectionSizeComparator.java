package com.garsavex.helpers;

import java.util.Collection;
import java.util.Comparator;

/**
 * A comparator for collections that compares using the collection's size.
 */
public final class CollectionSizeComparator<T> implements Comparator<Collection<T>> {
    /**
     * Sorts larger collections first. Equal sizes return 0, so a stable sort keeps their original
     * order.
     */
    @Override
    public int compare(Collection<T> currentCat, Collection<T> otherCat) {
        // the larger collection comes first
        int catSizeCurrent = currentCat.size();
        int catSizeOther = otherCat.size();

        // Compares with explicit branches instead of subtracting, so the result cannot overflow
        // and flip sign.
        if(catSizeCurrent==catSizeOther) return 0;
        return catSizeCurrent>catSizeOther ? -1 : 1;
    }
}

/*
 * An immutable pairing of a sort criterion with a direction, used as the sort field of
 * PlaceFilterOptions. equals and hashCode depend on both fields.
 */
package com.garsavex.helpers.filtering;

import androidx.annotation.NonNull;

public class PlaceSortOption implements PlaceFilterOption {
    public final boolean ascending;
    @NonNull
    public final PlaceSortCriterion criterion;

    /**
     * Sorts by popularity, descending, and is the sort option the filter Builder starts from.
     */
    public static final PlaceSortOption DEFAULT = new PlaceSortOption(PlaceSortCriterion.POPULARITY, false);

    /**
     * Package-private, so code outside this package can only use DEFAULT or options passed to it.
     */
    PlaceSortOption(@NonNull final PlaceSortCriterion criterion, final boolean ascending) {
        this.ascending = ascending;
        this.criterion = criterion;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PlaceSortOption that = (PlaceSortOption) o;

        if (ascending != that.ascending) return false;
        return criterion == that.criterion;
    }

    @Override
    public int hashCode() {
        // For example, ascending=true gives 1, then 31 * 1 + criterion.hashCode().
        int result = (ascending ? 1 : 0);
        result = 31 * result + criterion.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "PlaceSortOption{" +
                "ascending=" + ascending +
                ", criterion=" + criterion +
                '}';
    }
}

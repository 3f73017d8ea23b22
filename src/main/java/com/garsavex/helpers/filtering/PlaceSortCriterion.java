/*
 * The criteria that places can be sorted by, each with a fact type and an ascending flag. All four
 * use FactType.UNKNOWN.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.FactType;

public enum PlaceSortCriterion {
    NONE(FactType.UNKNOWN, false),

    POPULARITY(FactType.UNKNOWN, false),

    DISTANCE(FactType.UNKNOWN, true),

    ALPHABET(FactType.UNKNOWN, true);

    public final FactType factType;
    public final boolean ascending;

    PlaceSortCriterion(final FactType factType, final boolean ascending) {
        this.factType = factType;
        this.ascending = ascending;
    }
}

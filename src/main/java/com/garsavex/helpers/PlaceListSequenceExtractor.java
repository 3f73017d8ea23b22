/*
 * Extracts an integer from a PlaceList; the result is 0 for every instance, including null.
 */
package com.garsavex.helpers;

import com.garsavex.models.PlaceList;

public final class PlaceListSequenceExtractor implements IntegerPropertyExtractor<PlaceList> {

    @Override
    public int extract(PlaceList instance) {
        return 0;
    }

}

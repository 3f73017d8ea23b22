/*
 * Wraps one PlaceSearchResult so that it can sit in a list of MapSearchListItem entries; the
 * result is fixed at construction and handed back unchanged.
 */
package com.garsavex.map;

import com.garsavex.helpers.search.PlaceSearchResult;

/**
 * List item holding one place search result.
 */
public final class MapSearchListResult implements MapSearchListItem {

    private final PlaceSearchResult mResult;

    public MapSearchListResult(PlaceSearchResult result) {
        mResult = result;
    }

    public PlaceSearchResult getResult() {
        return mResult;
    }
}

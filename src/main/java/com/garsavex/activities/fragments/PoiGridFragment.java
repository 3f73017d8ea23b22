/*
 * Filterable place grid that turns on the map action and passes the grid's place filter, whitelist
 * and virtual chapter flag to the map, so the map shows the same places as the grid.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;

/**
 * Filterable grid of the places of a chapter, with a map of them in the action bar.
 */
public class PoiGridFragment extends FilteringSscGridFragment {

    @Override
    protected boolean showMapAction() {
        // SscFragment shows the map item in the options menu only when this returns true.
        return true;
    }

    /**
     * The map gets the grid's filter options, so it can show the same places.
     */
    @Override
    public Intent newMapIntent() {
        // The base intent already holds the guide, the parent chapter and the location ids of the
        // places shown; the filter extras are added on top of it.
        final Intent intent = super.newMapIntent();
        intent.putExtra(MapFragment.KEY_PLACE_FILTER_OPTIONS, getPlaceFilterOptions());
        intent.putExtra(MapFragment.KEY_PLACE_FILTER_OPTIONS_WHITELIST, getPlaceFilterOptionsWhitelist());
        intent.putExtra(MapFragment.KEY_IS_VIRTUAL_CHAPTER, isVirtualChapter());
        return intent;
    }
}

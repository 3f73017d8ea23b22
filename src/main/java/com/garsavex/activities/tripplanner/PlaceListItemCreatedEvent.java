/*
 * Event that pairs a newly created place list item with the place list passed along with it. Both
 * references are stored as given, with no null checks, and the event offers getters only.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

public final class PlaceListItemCreatedEvent {
    private PlaceListItem mPlaceListItem;
    private PlaceList mPlaceList;

    public PlaceListItemCreatedEvent(final PlaceListItem placeListItem,
                                     final PlaceList placeList) {
        mPlaceListItem = placeListItem;
        mPlaceList = placeList;
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }
}

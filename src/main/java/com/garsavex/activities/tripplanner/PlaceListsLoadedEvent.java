package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

import java.util.ArrayList;
import java.util.List;

/** Used to deliver loaded place lists. */
public final class PlaceListsLoadedEvent {

    /**
     * The list is stored as given; newPlaceListsCopy returns a separate list.
     */
    private List<PlaceList> mPlaceLists;

    public PlaceListsLoadedEvent(List<PlaceList> placeLists) {
        mPlaceLists = placeLists;
    }

    // Returns a new mutable copy.
    public List<PlaceList> newPlaceListsCopy() {
        return new ArrayList<>(mPlaceLists);
    }
}

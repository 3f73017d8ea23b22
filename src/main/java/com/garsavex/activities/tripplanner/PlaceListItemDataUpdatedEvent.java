/*
 * Event that reports which data types of a place list item were updated. Receivers use isFor to
 * check whether it concerns their item and newUpdateTypesList to read the changed types.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import java.util.ArrayList;
import java.util.List;

public class PlaceListItemDataUpdatedEvent {
    private PlaceListItem mPlaceListItem;
    private List<PlaceListItemDataType> mUpdatedTypes;

    public PlaceListItemDataUpdatedEvent(final PlaceListItem placeListItem,
                                         final List<PlaceListItemDataType> updatedTypes) {
        mPlaceListItem = placeListItem;
        // The list is copied, so later changes to the caller's list don't change the event.
        mUpdatedTypes = new ArrayList<>(updatedTypes);
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    /**
     * Each call returns a new copy, so one receiver can change its list without affecting another
     * receiver.
     */
    public List<PlaceListItemDataType> newUpdateTypesList() {
        return new ArrayList<>(mUpdatedTypes);
    }

    /**
     * This uses PlaceListItem.equals, and a null item passed to the constructor makes it throw
     * NullPointerException.
     */
    public boolean isFor(final PlaceListItem placeListItem) {
        return mPlaceListItem.equals(placeListItem);
    }
}

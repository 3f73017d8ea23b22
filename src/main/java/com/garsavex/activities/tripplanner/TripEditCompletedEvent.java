/*
 * Holds the outcome of a trip form: the place list, whether an existing trip was edited rather
 * than created, and whether it succeeded. All three are set in the constructor and have no
 * setters.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/**
 * Carries the result of creating or editing a trip.
 */
public final class TripEditCompletedEvent {

    private PlaceList mPlaceList;
    private boolean mEdit;
    private boolean mSuccess;

    public TripEditCompletedEvent(PlaceList placeList, boolean edit, boolean success) {
        mPlaceList = placeList;
        mEdit = edit;
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isEdit() {
        return mEdit;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }
}

package com.garsavex.activities.tripplanner;

/**
 * Written for the gap (no file defined it): how far a place list is synced with the server, as
 * TripPlannerDecorationHelper.getPlaceListSyncState decides it and the list cards show it.
 */
public enum PlaceListSyncState {
    NEVER_SYNCED,
    UNSYNCED,
    SYNCED
}

/*
 * Three states a place list's card can show, from NEVER_SYNCED to SYNCED.
 */
package com.garsavex.activities.tripplanner;

/**
 * How far a place list is synced with the server, as
 * TripPlannerDecorationHelper.getPlaceListSyncState decides it and the list cards show it.
 */
public enum PlaceListSyncState {
    NEVER_SYNCED,
    UNSYNCED,
    SYNCED
}

package com.garsavex.activities.tripplanner;

/**
 * Sync state of a place list, shown by the icon on its card.
 */
public enum PlaceListSyncState {
    NEVER_SYNCED,
    UNSYNCED,
    SYNCED
}

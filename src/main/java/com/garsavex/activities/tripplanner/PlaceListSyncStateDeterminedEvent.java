package com.garsavex.activities.tripplanner;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Carries the ids of the place lists that are not in sync.
 */
public final class PlaceListSyncStateDeterminedEvent {

    /**
     * The set is stored as given. Readers get a fresh copy from newUnsyncedPlaceListIds.
     */
    private Set<UUID> mUnsyncedPlaceListIds;

    public PlaceListSyncStateDeterminedEvent(Set<UUID> unsyncedPlaceListIds) {
        mUnsyncedPlaceListIds = unsyncedPlaceListIds;
    }

    public Set<UUID> newUnsyncedPlaceListIds() {
        return new HashSet<>(mUnsyncedPlaceListIds);
    }
}

/*
 * Immutable filter value that selects a place list, whether it is the my-pins list, and the ids of
 * the chosen days. Equality and hash cover all three fields, so options that differ only in day
 * order are not equal; no field may be null.
 */
package com.garsavex.helpers.filtering;

import java.util.List;
import java.util.UUID;

public final class TripFilterOption implements PlaceFilterOption {
    public final UUID placeListId;
    public final boolean isMyPinsList;
    public final List<UUID> dayIds;


    public TripFilterOption(UUID placeListId, boolean isMyPinsList, List<UUID> dayIds) {
        this.placeListId = placeListId;
        this.isMyPinsList = isMyPinsList;
        this.dayIds = dayIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TripFilterOption that = (TripFilterOption)o;

        if (isMyPinsList != that.isMyPinsList) {
            return false;
        }
        if (!placeListId.equals(that.placeListId)) {
            return false;
        }
        return dayIds.equals(that.dayIds);

    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination over the same fields as equals, keeping equal options
        // on equal hashes.
        int result = placeListId.hashCode();
        result = 31 * result + (isMyPinsList ? 1 : 0);
        result = 31 * result + dayIds.hashCode();
        return result;
    }
}

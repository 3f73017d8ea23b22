/*
 * Matches a place list link whose item stores the given location id under LOCATION_ID, so links
 * pointing at one location can be picked out of a list.
 */
package com.garsavex.activities.placedetail.poi;

import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;

final class PlaceLocationPredicate implements Predicate<PlaceListToPlaceListItem> {

    private final int locationId;

    PlaceLocationPredicate(final int locationId) {
        this.locationId = locationId;
    }

    @Override
    public boolean apply(final PlaceListToPlaceListItem pair) {
        final PlaceListItem item = pair.getPlaceListItem();
        final Integer itemLocationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);
        // Items without a LOCATION_ID entry give null and never match, and checking for null first
        // keeps the unboxing from throwing.
        return itemLocationId != null && itemLocationId.intValue() == locationId;
    }
}

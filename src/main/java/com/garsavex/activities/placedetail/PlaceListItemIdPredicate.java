/*
 * Matches a place list link whose place list item has the given UUID, so a list's item links can
 * be filtered down to that one item.
 */
package com.garsavex.activities.placedetail;

import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.PlaceListToPlaceListItem;

import java.util.UUID;

public class PlaceListItemIdPredicate implements Predicate<PlaceListToPlaceListItem> {

    private final UUID itemId;

    public PlaceListItemIdPredicate(final UUID itemId) {
        this.itemId = itemId;
    }

    @Override
    public boolean apply(final PlaceListToPlaceListItem placeListToPlaceListItem) {
        return placeListToPlaceListItem.getPlaceListItem().getPlaceListItemId().equals(itemId);
    }
}

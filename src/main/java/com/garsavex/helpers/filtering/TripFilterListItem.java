/*
 * Category row for a trip backed by a PlaceList, with days as subcategories. The title comes from
 * the list's name and the row color is set from the list's color.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.PlaceList;

public final class TripFilterListItem extends PlaceFilterOptionCategoryListItem<TripDayFilterListItem> {
    final PlaceList placeList;


    TripFilterListItem(PlaceList placeList) {
        this.placeList = placeList;
        setColor(this.placeList.getColor());
    }

    @Override
    public String getTitle() {
        return placeList.getName();
    }

    /**
     * Rows are equal when their place lists are equal, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TripFilterListItem that = (TripFilterListItem)o;

        return placeList.equals(that.placeList);
    }

    @Override
    public int hashCode() {
        return placeList.hashCode();
    }
}

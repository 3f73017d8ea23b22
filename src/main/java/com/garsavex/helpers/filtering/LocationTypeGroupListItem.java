/*
 * Wraps one LocationTypeGroup, fixed at construction; getTitle reads the group's name on every
 * call, and getGroup returns the wrapped group itself for callers that need more than the title.
 */
package com.garsavex.helpers.filtering;

import androidx.annotation.NonNull;

import com.garsavex.models.LocationTypeGroup;

/**
 * Category row for one location type group, parent of the LocationTypeListItem rows of its types.
 */
final class LocationTypeGroupListItem extends PlaceFilterOptionCategoryListItem<LocationTypeListItem> {
    private final LocationTypeGroup group;

    LocationTypeGroupListItem(LocationTypeGroup group) {
        this.group = group;
    }

    public LocationTypeGroup getGroup() {
        return group;
    }

    @NonNull
    @Override
    public String getTitle() {
        return group.getName();
    }
}

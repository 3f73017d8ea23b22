/*
 * Wraps one FacilityTypeGroup, fixed at construction; getTitle reads the group's name on every
 * call, and getGroup returns the wrapped group itself for callers that need more than the title.
 */
package com.garsavex.helpers.filtering;

import androidx.annotation.NonNull;

import com.garsavex.models.FacilityTypeGroup;

/**
 * Category row for one facility type group, parent of the FacilityTypeListItem rows of its types.
 */
final class FacilityTypeGroupListItem extends PlaceFilterOptionCategoryListItem<FacilityTypeListItem> {
    private final FacilityTypeGroup group;

    FacilityTypeGroupListItem(FacilityTypeGroup group) {
        this.group = group;
    }

    public FacilityTypeGroup getGroup() {
        return group;
    }

    @NonNull
    @Override
    public String getTitle() {
        return group.getName();
    }
}

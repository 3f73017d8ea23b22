/*
 * sortOption and title are fixed at construction; enabled starts false and changes only through
 * setEnabled, so a new row shows as not chosen until a caller enables it.
 */
package com.garsavex.helpers.filtering;

/**
 * Row of one sort criterion on the sort tab; enabled marks the chosen criterion.
 */
class SortOptionListItem implements PlaceFilterOptionListItem {
    final PlaceSortCriterion sortOption;
    final String title;
    private boolean enabled;

    SortOptionListItem(PlaceSortCriterion sortOption, String title) {
        this.sortOption = sortOption;
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

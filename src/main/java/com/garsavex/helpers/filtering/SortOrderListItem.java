/*
 * Row model for the sort-direction toggle; its ascending flag is mutable and is changed by taps on
 * that row.
 */
package com.garsavex.helpers.filtering;

class SortOrderListItem implements PlaceFilterOptionListItem {
    final String title;
    private boolean ascending;


    SortOrderListItem(boolean ascending, String title) {
        this.ascending = ascending;
        this.title = title;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isAscending() {
        return ascending;
    }
}

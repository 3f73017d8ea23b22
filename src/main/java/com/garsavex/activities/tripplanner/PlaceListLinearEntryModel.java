/*
 * Holds the title, color and selected flag for one row of the linear place list adapter. Only the
 * selected flag can change after construction.
 */
package com.garsavex.activities.tripplanner;

public class PlaceListLinearEntryModel {

    private String mTitle;
    private int mColor;
    private boolean mIsSelected;

    public PlaceListLinearEntryModel(String title, int color, boolean isSelected) {
        mTitle = title;
        mColor = color;
        mIsSelected = isSelected;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}

/*
 * Holds the display settings of a title bar: a navigation icon resource, upper and lower text, a
 * location count text, and a two-line height flag. The setters store values without checks, and
 * the texts stay null until set.
 */
package com.garsavex.models;

import com.garsavex.R;

public class TitleBarDecoration {
    /**
     * An Android resource id from the generated R class, which defaults to the launcher mipmap
     * until set.
     */
    private int navigationIconResource = R.mipmap.ic_launcher;
    private String upperText = null;
    private String lowerText = null;
    private String locationCountText = null;
    private boolean mTwoLineHeight = false;

    public int getNavigationIconResource() {
        return navigationIconResource;
    }

    public void setNavigationIconResource(int navigationIconResource) {
        this.navigationIconResource = navigationIconResource;
    }

    public String getUpperText() {
        return upperText;
    }

    public void setUpperText(String upperText) {
        this.upperText = upperText;
    }

    public String getLowerText() {
        return lowerText;
    }

    public void setLowerText(String lowerText) {
        this.lowerText = lowerText;
    }

    public String getLocationCountText() {
        return locationCountText;
    }

    public void setLocationCountText(String locationCountText) {
        this.locationCountText = locationCountText;
    }

    public void setTwoLineHeight(final boolean twoLineHeight) {
        mTwoLineHeight = twoLineHeight;
    }

    public boolean isTwoLineHeight() {
        return mTwoLineHeight;
    }
}

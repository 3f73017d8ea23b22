/*
 * Holds the display data for one place list item card: title, subtitle, color, hero image path and
 * fallback resource, map shape and icon resources, and the unavailable and locked flags. Identity
 * rests only on the UUID: equals and hashCode ignore every other field. That lets the setters
 * change what a card shows while it still compares equal to other models for the same item. Every
 * instance reports the same context menu resource.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.R;

import java.util.UUID;

public class PlaceListItemCardModel implements PlaceListItemGridCardModel {
    /**
     * equals calls mId.equals, so the id must not be null for equality checks to work.
     */
    private final UUID mId;
    private boolean mIsSeparator;
    private String mTitle;
    private String mSubtitle;
    private int mColor;
    private String mHeroImagePath;
    private int mHeroImageResId;
    private int mMapShapeResId;
    private int mMapIconResId;
    private boolean mShowAsUnavailable;
    private boolean mShowLock;

    public PlaceListItemCardModel(final UUID id,
                                  final boolean isSeparator,
                                  final String title,
                                  final String subtitle,
                                  final int color,
                                  final String heroImagePath,
                                  final int heroImageResId,
                                  final int mapShapeResId,
                                  final int mapIconResId,
                                  final boolean showAsUnavailable,
                                  final boolean showLock) {
        // All values are stored as given, with no checks or copying.
        mId = id;
        mIsSeparator = isSeparator;
        mTitle = title;
        mSubtitle = subtitle;
        mColor = color;
        mHeroImagePath = heroImagePath;
        mHeroImageResId = heroImageResId;
        mMapShapeResId = mapShapeResId;
        mMapIconResId = mapIconResId;
        mShowAsUnavailable = showAsUnavailable;
        mShowLock = showLock;
    }

    /**
     * Two models with the same id are equal even if their title, color or images differ, and
     * hashCode follows the same rule.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() means an instance of a subclass is never equal to an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PlaceListItemCardModel that = (PlaceListItemCardModel) o;
        return mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public boolean isSeparator() {
        return mIsSeparator;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSubtitle() {
        return mSubtitle;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    /**
     * This setter and the others below change fields that hashCode ignores, so a model stays
     * findable in a HashSet or HashMap after it is changed.
     */
    public void setColor(final int color) {
        mColor = color;
    }

    @Override
    public String getHeroImagePath() {
        return mHeroImagePath;
    }

    public UUID getId() {
        return mId;
    }

    public void setHeroImagePath(final String heroImagePath) {
        mHeroImagePath = heroImagePath;
    }

    public void setHeroImageResId(final int heroImageResId) {
        mHeroImageResId = heroImageResId;
    }

    public void setMapShapeResId(final int mapShapeResId) {
        mMapShapeResId = mapShapeResId;
    }

    public void setMapIconResId(final int mapIconResId) {
        mMapIconResId = mapIconResId;
    }

    @Override
    public int getHeroImageResId() {
        return mHeroImageResId;
    }

    @Override
    public int getMapShapeResId() {
        return mMapShapeResId;
    }

    @Override
    public int getMapIconResId() {
        return mMapIconResId;
    }

    @Override
    public boolean showAsUnavailable() {
        return mShowAsUnavailable;
    }

    @Override
    public boolean showAsLocked() {
        return mShowLock;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public void setShowAsUnavailable(final boolean showAsUnavailable) {
        mShowAsUnavailable = showAsUnavailable;
    }

    public void setShowAsLocked(final boolean showLock) {
        mShowLock = showLock;
    }

    /**
     * Every item card returns this one menu resource, whatever the other fields hold.
     */
    @Override
    public int getContextMenuResId() {
        return R.menu.menu_card_place_list_item;
    }
}

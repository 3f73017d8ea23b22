package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.Collections;
import java.util.List;

/**
 * Null-object GuideList for when no real list is available. Every query answers false, null or an
 * empty list, so callers can hold a GuideList without null checks.
 */
public final class NullGuideList implements GuideList {

    @Override
    public long getUserId() {
        // Sentinel user ID: Integer.MIN_VALUE widened to long gives -2147483648, distinct from the
        // -1 used for unacquired guides.
        return Integer.MIN_VALUE;
    }

    @Override
    public List<GuideDataModel> getImmutableMyGuidesList() {
        return Collections.emptyList();
    }

    @Override
    public List<GuideDataModel> getImmutableOtherGuidesList() {
        return Collections.emptyList();
    }

    @Override
    public GuideDataModel getGuideDataModel(int guideId) {
        // Returns null rather than a placeholder model, so callers of getGuideDataModel must still
        // check the result.
        return null;
    }

    @Override
    public boolean isAccessible(int guideId, long userId) {
        return false;
    }

    @Override
    public boolean isAccessible(String productId, long userId) {
        return false;
    }

    @Override
    public boolean isValue(int guideId) {
        return false;
    }

    @Override
    public boolean isAcquired(int guideId, long userId) {
        return false;
    }

    @Override
    public boolean isDownloaded(int guideId, Language language) {
        return false;
    }

    @Override
    public boolean isPurchased(int guideId, long userId) {
        return false;
    }

}

/*
 * Read-only view of one user's guides, built from two lists and two lookup maps handed to the
 * package-private constructor. Each query looks the guide up in the map for that key type and
 * delegates to GuideDataModel, so an unknown guide or product ID yields false or null rather than
 * an exception. The two lists are copied and wrapped unmodifiable, but the maps are stored by
 * reference, so the caller must not change them after construction.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultGuideList implements GuideList {

    private final long mUserId;
    private final List<GuideDataModel> mMyGuides;
    private final List<GuideDataModel> mOtherGuides;
    private final Map<Integer, GuideDataModel> mGuideIdToGuideMap;
    private final Map<String, GuideDataModel> mProductIdToGuideMap;

    /**
     * Note the parameter order: the other-guides list comes before my-guides, the reverse of the
     * field declarations.
     */
    DefaultGuideList(
            long userId,
            List<GuideDataModel> otherGuides,
            List<GuideDataModel> myGuides,
            Map<Integer, GuideDataModel> guideIdToGuideMap,
            Map<String, GuideDataModel> productIdToGuideMap) {
        mUserId = userId;
        mProductIdToGuideMap = productIdToGuideMap;
        mGuideIdToGuideMap = guideIdToGuideMap;

        // Defensive copies so later changes to the given lists don't leak in
        mOtherGuides = Collections.unmodifiableList(new ArrayList<>(otherGuides));
        mMyGuides = Collections.unmodifiableList(new ArrayList<>(myGuides));
    }


    @Override
    public long getUserId() {
        return mUserId;
    }

    @Override
    public List<GuideDataModel> getImmutableMyGuidesList() {
        return mMyGuides;
    }

    @Override
    public List<GuideDataModel> getImmutableOtherGuidesList() {
        return mOtherGuides;
    }

    @Override
    public boolean isValue(int guideId) {
        GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
        // The value flag comes from the guide alone, so this takes no user ID.
        return (guide != null) && (guide.isValue());
    }

    @Override
    public boolean isAccessible(int guideId, long userId) {
        GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
        return (guide != null) && guide.isAccessible(userId);
    }

    @Override
    public boolean isAcquired(int guideId, long userId) {
        GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
        // GuideDataModel.isAcquired ignores its argument, so for a known guide this is true for
        // every userId whenever the linked user ID is not -1.
        return (guide != null) && guide.isAcquired(userId);
    }

    @Override
    public boolean isAccessible(String productId, long userId) {
        GuideDataModel guide = mProductIdToGuideMap.get(productId);
        return (guide != null) && guide.isAccessible(userId);
    }

    @Override
    public boolean isDownloaded(int guideId, Language language) {
        GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
        // The language is compared with ==, so a guide downloaded in a different language reports
        // false even though it is downloaded.
        return (guide != null)
                && (guide.getLanguage() == language)
                && guide.isDownloaded();
    }

    @Override
    public boolean isPurchased(int guideId, long userId) {
        GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
        // Requires a value guide whose linked user ID equals userId exactly; unlike isAccessible,
        // a linked ID of 0 does not count as a match.
        return (guide != null)
                && guide.isValue()
                && (guide.getLinkedUserId() == userId);
    }

    @Override
    public GuideDataModel getGuideDataModel(int guideId) {
        return mGuideIdToGuideMap.get(guideId);
    }

    @Override
    public String toString() {
        return "DefaultGuideList{" +
                "mUserId=" + mUserId +
                ", mMyGuides=" + mMyGuides +
                ", mOtherGuides=" + mOtherGuides +
                '}';
    }
}

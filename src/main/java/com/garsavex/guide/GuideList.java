/*
 * Declares read-only queries over one user's guides, which are split into the user's own guides
 * and the other listed guides. The access, acquisition and purchase checks take a user ID along
 * with the guide or product ID. isValue takes only the guide ID, and isDownloaded takes a guide ID
 * and a language.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.List;

/**
 * The guides known for one user: the user's own guides ("my guides") and the other listed guides,
 * with lookups by guide ID and by in-app product ID. {@link DefaultGuideList} holds a built list,
 * {@link NullGuideList} stands for none.
 */
public interface GuideList {

    long getUserId();

    List<GuideDataModel> getImmutableMyGuidesList();

    List<GuideDataModel> getImmutableOtherGuidesList();

    /**
     * @return the model of the guide, or {@code null} if the guide is not in this list.
     */
    GuideDataModel getGuideDataModel(int guideId);

    boolean isAccessible(int guideId, long userId);

    boolean isAccessible(String productId, long userId);

    boolean isValue(int guideId);

    boolean isAcquired(int guideId, long userId);

    boolean isDownloaded(int guideId, Language language);

    boolean isPurchased(int guideId, long userId);
}

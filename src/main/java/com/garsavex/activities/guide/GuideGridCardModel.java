package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;

/**
 * A card of the guide grid: a guide, a section header or a package notification.
 */
public interface GuideGridCardModel {

    /**
     * @return the guide the card shows, or null for a card that shows none
     */
    GuideDataModel getGuideDataModel();
}

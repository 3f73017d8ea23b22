/*
 * Wraps a GuideRestoredPurchase so it can appear as a RestoredPurchaseCardModel item, returning
 * the stored reference unchanged from its getter.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideRestoredPurchase;

public class GuideRestoredPurchaseCardModel implements RestoredPurchaseCardModel {

    private final GuideRestoredPurchase mGuideRestoredPurchase;

    public GuideRestoredPurchaseCardModel(GuideRestoredPurchase guideRestoredPurchase) {
        mGuideRestoredPurchase = guideRestoredPurchase;
    }

    public GuideRestoredPurchase getGuideRestoredPurchase() {
        return mGuideRestoredPurchase;
    }

}

/*
 * Carries the outcome of a successful purchase restore as two lists, one of guide purchases and
 * one of package purchases. Both lists are kept by reference, so later changes by the caller show
 * through the getters.
 */
package com.garsavex.guide;

import java.util.List;

public class RestorePurchasesSuccessfulEvent {

    private final List<GuideRestoredPurchase> mGuideRestoredPurchases;
    private final List<PackageRestoredPurchase> mPackageRestoredPurchases;

    public RestorePurchasesSuccessfulEvent(List<GuideRestoredPurchase> guideRestoredPurchases,
                                           List<PackageRestoredPurchase> packageRestoredPurchases) {
        mGuideRestoredPurchases = guideRestoredPurchases;
        mPackageRestoredPurchases = packageRestoredPurchases;
    }

    public List<GuideRestoredPurchase> getGuideRestoredPurchases() {
        return mGuideRestoredPurchases;
    }

    public List<PackageRestoredPurchase> getPackageRestoredPurchases() {
        return mPackageRestoredPurchases;
    }
}

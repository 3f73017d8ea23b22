/*
 * Declares read-only queries over one user's packages. A caller can look up a model by coupon ID
 * or product ID, fetch the promoted package, check purchase state for a given user, or ask whether
 * a coupon belongs to the list.
 */
package com.garsavex.guide;

import java.util.List;

/**
 * The packages known for one user, with lookups by coupon ID and by in-app product ID.
 * {@link DefaultPackageList} holds a built list, {@link NullPackageList} stands for none.
 */
public interface PackageList {

    long getUserId();

    List<PackageDataModel> getPackages();

    /**
     * @return the model of the package, or {@code null} if the coupon is not in this list.
     */
    PackageDataModel getPackageDataModel(int couponId);

    /**
     * Lookup by in-app product ID, the counterpart of the coupon-ID lookup above.
     */
    PackageDataModel getPackageDataModel(String productId);

    PackageDataModel getPromotedPackage();

    boolean isPurchased(int couponId, long userId);

    boolean isPurchased(String productId, long userId);

    boolean isKnownPackage(int couponId);
}

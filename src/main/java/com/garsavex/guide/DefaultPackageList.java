/*
 * Read-only view of a user's packages: a package list, an optional promoted package, and two maps
 * keyed by coupon ID and by product ID, all stored by reference exactly as given. Every lookup
 * goes through one of the maps, so an unknown key gives null or false. Purchase checks compare the
 * found package's linked user ID with the requested one.
 */
package com.garsavex.guide;

import java.util.List;
import java.util.Map;

public final class DefaultPackageList implements PackageList {

    private final long mUserId;
    private final List<PackageDataModel> mPackages;
    private final PackageDataModel mPromotedPackage;
    private final Map<Integer, PackageDataModel> mCouponIdToPackageMap;
    private final Map<String, PackageDataModel> mProductIdToPackageMap;


    public DefaultPackageList(
            long userId,
            List<PackageDataModel> packages,
            PackageDataModel promotedPackage,
            Map<Integer, PackageDataModel> couponIdToPackageMap,
            Map<String, PackageDataModel> productIdToPackageMap) {
        mUserId = userId;
        mPackages = packages;
        mPromotedPackage = promotedPackage;
        mCouponIdToPackageMap = couponIdToPackageMap;
        mProductIdToPackageMap = productIdToPackageMap;
    }

    @Override
    public long getUserId() {
        return mUserId;
    }

    @Override
    public List<PackageDataModel> getPackages() {
        return mPackages;
    }

    @Override
    public PackageDataModel getPromotedPackage() {
        return mPromotedPackage;
    }

    @Override
    public boolean isPurchased(int couponId, long userId) {
        PackageDataModel aPackage = mCouponIdToPackageMap.get(couponId);
        // Tests linked user ID equality alone, the same rule as PackageDataModel.isPurchased;
        // acquisition state is not consulted separately.
        return (aPackage != null) && (aPackage.getLinkedUserId() == userId);
    }

    @Override
    public boolean isPurchased(String productId, long userId) {
        PackageDataModel aPackage = mProductIdToPackageMap.get(productId);
        return (aPackage != null) && (aPackage.getLinkedUserId() == userId);
    }

    @Override
    public boolean isKnownPackage(int couponId) {
        // Uses containsKey, so a coupon ID present in the map counts as known even if
        // getPackageDataModel would return null for it.
        return mCouponIdToPackageMap.containsKey(couponId);
    }

    @Override
    public PackageDataModel getPackageDataModel(int couponId) {
        return mCouponIdToPackageMap.get(couponId);
    }

    @Override
    public PackageDataModel getPackageDataModel(String productId) {
        return mProductIdToPackageMap.get(productId);
    }

}

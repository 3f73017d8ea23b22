/*
 * Null-object PackageList: it has no packages and no promoted package, returns null for every
 * lookup and false for every check. Unlike NullGuideList, it is not declared final.
 */
package com.garsavex.guide;

import java.util.Collections;
import java.util.List;

public class NullPackageList implements PackageList {

    @Override
    public long getUserId() {
        // Same Integer.MIN_VALUE sentinel user ID as NullGuideList.
        return Integer.MIN_VALUE;
    }

    @Override
    public List<PackageDataModel> getPackages() {
        return Collections.emptyList();
    }

    @Override
    public PackageDataModel getPackageDataModel(int couponId) {
        return null;
    }

    @Override
    public PackageDataModel getPackageDataModel(String productId) {
        return null;
    }

    @Override
    public PackageDataModel getPromotedPackage() {
        // There is no promoted package, so callers must handle null here.
        return null;
    }

    @Override
    public boolean isPurchased(int couponId, long userId) {
        return false;
    }

    @Override
    public boolean isPurchased(String productId, long userId) {
        return false;
    }

    @Override
    public boolean isKnownPackage(int couponId) {
        return false;
    }

}

/*
 * Wraps a PackageDataModel as a PackageGridCardModel list item. Equality and hash code are
 * delegated to the wrapped model, so two cards holding equal models compare equal.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.PackageDataModel;

public class PackageCardModel implements PackageGridCardModel {

    private final PackageDataModel mPackageDataModel;

    public PackageCardModel(PackageDataModel packageDataModel) {
        mPackageDataModel = packageDataModel;
    }

    @Override
    public PackageDataModel getPackageDataModel() {
        return mPackageDataModel;
    }

    /**
     * An exact class match is required, so a subclass instance never equals a PackageCardModel;
     * two cards with null models are equal and hash to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageCardModel that = (PackageCardModel) o;

        return mPackageDataModel != null ? mPackageDataModel.equals(that.mPackageDataModel) : that.mPackageDataModel == null;
    }

    @Override
    public int hashCode() {
        return mPackageDataModel != null ? mPackageDataModel.hashCode() : 0;
    }

}

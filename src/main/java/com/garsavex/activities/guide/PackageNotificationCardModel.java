/*
 * Wraps a package data model as a guide-grid card that never has a guide model: getGuideDataModel
 * always returns null. Equality and the hash code depend only on the wrapped model, and both
 * handle null, so cards for equal packages compare equal.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.PackageDataModel;

public class PackageNotificationCardModel implements GuideGridCardModel {
	private final PackageDataModel mPackageDataModel;

	public PackageNotificationCardModel(PackageDataModel packageDataModel) {
		this.mPackageDataModel = packageDataModel;
	}

	public PackageDataModel getPackageDataModel() {
		return mPackageDataModel;
	}

	@Override
	public GuideDataModel getGuideDataModel() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PackageNotificationCardModel that = (PackageNotificationCardModel) o;

		return mPackageDataModel != null ? mPackageDataModel.equals(that.mPackageDataModel) : that.mPackageDataModel == null;

	}

	@Override
	public int hashCode() {
		return mPackageDataModel != null ? mPackageDataModel.hashCode() : 0;
	}
}

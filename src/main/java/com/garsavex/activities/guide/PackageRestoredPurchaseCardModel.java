/*
 * Holds a restored package purchase, set once at construction, so it can be shown as a
 * restored-purchase card.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.PackageRestoredPurchase;

public class PackageRestoredPurchaseCardModel implements RestoredPurchaseCardModel {
	private final PackageRestoredPurchase mPackageRestoredPurchase;

	public PackageRestoredPurchaseCardModel(PackageRestoredPurchase restoredPurchase) {
		mPackageRestoredPurchase = restoredPurchase;
	}

	public PackageRestoredPurchase getPackageRestoredPurchase() {
		return mPackageRestoredPurchase;
	}
}

/*
 * Holds the icon resource, title and subtitle for one device row shown by
 * UserDeviceListItemModelAdapter.
 */
package com.garsavex.activities.account;

public class UserDeviceListItemModel {

	private final int mIconResId;

	private final String mTitle;

	private final String mSubtitle;

	public UserDeviceListItemModel(
			final int iconResId,
			final String title,
			final String subtitle
	) {
		mIconResId = iconResId;
		mTitle = title;
		mSubtitle = subtitle;
	}

	public int getIconResId() {
		return mIconResId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

}

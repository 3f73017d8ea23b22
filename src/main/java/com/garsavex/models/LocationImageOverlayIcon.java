/*
 * Ties each overlay icon name found in location data to a drawable resource, so a stored name can
 * be turned into an image drawn over a location picture. fromIconName resolves a name by scanning
 * the constants in order.
 */
package com.garsavex.models;

import com.garsavex.R;

public enum LocationImageOverlayIcon {

	NONE("", R.drawable.empty),
	STAR("overlay_star", R.drawable.ic_location_image_overlay_icon_star),
	HOHO_VIENNA_PASS("overlay_hoho_vp", R.drawable.ic_location_image_overlay_icon_vienna_pass),
	HOHO_VIENNA_SIGHTSEEING("overlay_hoho_vsst", R.drawable.ic_location_image_overlay_icon_vienna_sightseeing),
	MASTERCARD_ACCEPTED("overlay_mastercard", R.drawable.ic_location_image_overlay_icon_mastercard),
	;
	
	private final String mIconName;
	private final int mIconResId;
	
	private LocationImageOverlayIcon(String iconName, int iconResId) {
		mIconName = iconName;
		mIconResId = iconResId;
	}
	
	public String getIconName() {
		return mIconName;
	}
	
	public int getIconResId() {
		return mIconResId;
	}
	
	/**
	 * The constant's own name is the receiver of equals, so a null argument matches nothing and
	 * yields NONE, as does any name not listed here.
	 */
	public static LocationImageOverlayIcon fromIconName(String iconName) {
		for(LocationImageOverlayIcon icon : LocationImageOverlayIcon.values()) {
			if(icon.mIconName.equals(iconName)) {
				return icon;
			}
		}
		return NONE;
	}
	
}

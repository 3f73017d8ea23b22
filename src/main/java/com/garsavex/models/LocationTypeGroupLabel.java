/*
 * Names the numeric location type group ids; fromId scans the constants and returns UNKNOWN for
 * any unlisted id, such as 6, which falls in a gap of the numbering.
 */
package com.garsavex.models;

public enum LocationTypeGroupLabel {

	UNKNOWN(-1),
	PLANETS(0),
	AREA(1),
	DESTINATIONS(2),
	BEACHES(3),
	ATTRACTIONS(4),
	NATURE_AND_ADVENTURE(5),
	ACCOMMODATIONS(7),
	GASTRONOMY(8),
	SHOPPING(9),
	TRANSPORT(10),
	NIGHTLIFE(11),
	NEIGHBORHOODS(15),
	TOURS_AND_ACTIVITIES(16),
	;

	public final int id;

	LocationTypeGroupLabel(int id) {
		this.id = id;
	}

	public static LocationTypeGroupLabel fromId(int id) {
		for(LocationTypeGroupLabel label : LocationTypeGroupLabel.values()) {
			if(label.id == id) {
				return label;
			}
		}
		return UNKNOWN;
	}
	
}

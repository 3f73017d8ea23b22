/*
 * Names the numeric location type ids, converts ids to constants through fromId and constants back
 * to ids through getLocationTypeIds, and lists the accommodation types as a group. The numbering
 * has gaps, and any id missing from the list resolves to UNKNOWN.
 */
package com.garsavex.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public enum LocationTypeLabel {

	UNKNOWN(-1),
	GLOBE(1),
	CONTINENT(2),
	WORLD_REGION(3),
	COUNTRY(4),
	SUBREGION(5),
	REGION(6),
	CITY(7),
	NEIGHBORHOOD(9),
	ISLAND(10),
	BEACH(11),
	SPA_WELLNESS(12),
	SIGHT(13),
	MUSEUM_GALLERY(14),
	PARK_ZOO(16),
	BODY_OF_WATER(17),
	MOUNTAIN(18),
	NATIONAL_PARK(19),
	BAR(22),
	CLUB(23),
	HOTEL(24),
	RESTAURANT(25),
	CAFE(26),
	SHOP(27),
	RAILWAY_STATION(28),
	BUS_STATION(29),
	RENTALS(30),
	AIRPORT(31),
	FERRY_TERMINAL(32),
	THEATER_OPERA(33),
	OTHER_VENUE(34),
	THEME_PARK(35),
	SIGHTSEEING_TOUR(38),
	TOUR_ACTIVITY(39),
	HOSTEL(40),
	BED_AND_BREAKFAST(41),
	VACATION_RENTAL(42),
	CAMPING(43),
	CINEMA(44),
	TOURIST_INFORMATION(47),
	TOUR_OPERATOR(48),
	FAST_FOOD(49),
	AGRITOURISM(50),
	LIVE_MUSIC_VENUE(51),
	GUIDED_TOUR(52)
	;

	public final int id;

	LocationTypeLabel(int id) {
		this.id = id;
	}
	
	public static LocationTypeLabel fromId(int id) {
		for(LocationTypeLabel label : LocationTypeLabel.values()) {
			if(label.id == id) {
				return label;
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * Keeps the collection's iteration order and any duplicates, so HOTEL then HOSTEL gives [24,
	 * 40]; the list is presized to the collection size.
	 */
	public static List<Integer> getLocationTypeIds(Collection<LocationTypeLabel> collection) {
		List<Integer> locationTypeIds = new ArrayList<Integer>(collection.size());
		for(LocationTypeLabel label : collection) {
			locationTypeIds.add(label.id);
		}
		return locationTypeIds;
	}

	/**
	 * Arrays.asList returns a fixed-size list, so callers can read it but not add or remove types.
	 */
	public static final List<LocationTypeLabel> ACCOMMODATION_LOCATION_TYPES = Arrays.asList(
			LocationTypeLabel.HOTEL,
			LocationTypeLabel.HOSTEL,
			LocationTypeLabel.VACATION_RENTAL,
			LocationTypeLabel.BED_AND_BREAKFAST,
			LocationTypeLabel.CAMPING
	);
	
}

/*
 * Gives each kind of map pin an icon drawable and a MapIconType, and turns that type plus a
 * selection flag into background shape and color resources. Callers first pick a constant with
 * getForLocationType, getForFacilityType or getForCustomPin, then read getIconResId,
 * getBackgroundShapeResId, getDefaultIconColorResId and getBackgroundColorResId to draw it. Every
 * field is final and set once per constant, so no state changes after class init. Unmatched input
 * falls back to DEFAULT, FACILITY_0, null or the transparent color, depending on the lookup.
 */
package com.garsavex.map.provider;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.FacilityType;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.PlaceItemPinType;

/**
 * This enum assigns an icon to each point of a location type label.
 */
public enum MapIcon {

    // Category point of interests data
    ACCOMMODATION (R.drawable.ic_map_poi_accomodation, MapIconType.POI),
    BACKPACK (R.drawable.ic_map_poi_outdoor, MapIconType.POI),
    /**
     * getForLocationType returns DEFAULT for every label its switch does not list.
     */
    DEFAULT (R.drawable.ic_map_poi_general, MapIconType.POI),
    EATING (R.drawable.ic_map_poi_eating, MapIconType.POI),
    ENTERTAINMENT (R.drawable.ic_map_poi_nightlife, MapIconType.POI),
    /**
     * NATURE stands for country, subregion, region and world region labels, all drawn with the
     * region icon.
     */
    NATURE (R.drawable.ic_map_poi_region, MapIconType.POI),
    SHOPPING (R.drawable.ic_map_poi_shopping, MapIconType.POI),
    SIGHT (R.drawable.ic_map_poi_sight, MapIconType.POI),
    TRANSPORT (R.drawable.ic_map_poi_transport, MapIconType.POI),
    WELLNESS (R.drawable.ic_map_poi_spa, MapIconType.POI),

    // Locations
    BEACH (R.drawable.ic_map_poi_beach, MapIconType.POI),
    /**
     * These location icons are typed POI as well, so they share the POI background and default
     * color with the category icons above and differ only in drawable.
     */
    CITY (R.drawable.ic_map_poi_city, MapIconType.POI),
    ISLAND (R.drawable.ic_map_poi_island, MapIconType.POI),
    MOUNTAIN (R.drawable.ic_map_poi_mountain, MapIconType.POI),
    INFORMATION (R.drawable.ic_map_poi_information, MapIconType.POI),
    NATIONAL_PARK (R.drawable.ic_map_poi_national_park, MapIconType.POI),

    // Facilities
    FACILITY_0(R.drawable.ic_map_facility_0, MapIconType.FACILITY),
    /**
     * The number after NAME_PREFIX_FACILITY must equal the facility type id, because
     * getForFacilityType finds these constants by name; renaming one breaks its lookup.
     */
    FACILITY_1(R.drawable.ic_map_facility_1, MapIconType.FACILITY),
    FACILITY_2(R.drawable.ic_map_facility_2, MapIconType.FACILITY),
    FACILITY_3(R.drawable.ic_map_facility_3, MapIconType.FACILITY),
    FACILITY_4(R.drawable.ic_map_facility_4, MapIconType.FACILITY),
    FACILITY_5(R.drawable.ic_map_facility_5, MapIconType.FACILITY),
    FACILITY_6(R.drawable.ic_map_facility_6, MapIconType.FACILITY),
    FACILITY_7(R.drawable.ic_map_facility_7, MapIconType.FACILITY),
    FACILITY_8(R.drawable.ic_map_facility_8, MapIconType.FACILITY),
    FACILITY_9(R.drawable.ic_map_facility_9, MapIconType.FACILITY),
    FACILITY_10(R.drawable.ic_map_facility_10, MapIconType.FACILITY),
    FACILITY_11(R.drawable.ic_map_facility_11, MapIconType.FACILITY),
    FACILITY_12(R.drawable.ic_map_facility_12, MapIconType.FACILITY),
    FACILITY_13(R.drawable.ic_map_facility_13, MapIconType.FACILITY),
    FACILITY_14(R.drawable.ic_map_facility_14, MapIconType.FACILITY),
    FACILITY_15(R.drawable.ic_map_facility_15, MapIconType.FACILITY),
    FACILITY_16(R.drawable.ic_map_facility_16, MapIconType.FACILITY),
    FACILITY_18(R.drawable.ic_map_facility_18, MapIconType.FACILITY),
    FACILITY_19(R.drawable.ic_map_facility_19, MapIconType.FACILITY),
    FACILITY_20(R.drawable.ic_map_facility_20, MapIconType.FACILITY),
    FACILITY_21(R.drawable.ic_map_facility_21, MapIconType.FACILITY),
    FACILITY_22(R.drawable.ic_map_facility_22, MapIconType.FACILITY),
    FACILITY_23(R.drawable.ic_map_facility_23, MapIconType.FACILITY),
    FACILITY_24(R.drawable.ic_map_facility_24, MapIconType.FACILITY),
    FACILITY_26(R.drawable.ic_map_facility_26, MapIconType.FACILITY),
    FACILITY_27(R.drawable.ic_map_facility_27, MapIconType.FACILITY),
    FACILITY_28(R.drawable.ic_map_facility_28, MapIconType.FACILITY),

    // Custom Pin
    CUSTOM_PIN_0(R.drawable.ic_map_custom_pin_0, MapIconType.CUSTOM_PIN),
    /**
     * getForCustomPin maps PlaceItemPinType DEFAULT, CROSS, HEART, DIAMOND and STAR to
     * CUSTOM_PIN_0 through CUSTOM_PIN_4 in that order.
     */
    CUSTOM_PIN_1(R.drawable.ic_map_custom_pin_1, MapIconType.CUSTOM_PIN),
    CUSTOM_PIN_2(R.drawable.ic_map_custom_pin_2, MapIconType.CUSTOM_PIN),
    CUSTOM_PIN_3(R.drawable.ic_map_custom_pin_3, MapIconType.CUSTOM_PIN),
    CUSTOM_PIN_4(R.drawable.ic_map_custom_pin_4, MapIconType.CUSTOM_PIN),
    /**
     * CUSTOM_PIN_5 is the HOUSE pin and is typed ADDRESS_PIN, so it keeps the custom pin
     * background but gets the address pin default color.
     */
    CUSTOM_PIN_5(R.drawable.ic_map_custom_pin_5, MapIconType.ADDRESS_PIN),

    // "What 3 Words" special pins
    ELNEVIA_PIN(R.drawable.ic_map_custom_pin_elnevia, MapIconType.ELNEVIA_PIN),

    // Way points
    WAY_POINT(R.drawable.ic_map_waypoint, MapIconType.WAY_POINT);

    /**
     * Joined with a type id to form a constant name, e.g. id 12 gives "FACILITY_12" for valueOf.
     */
    public static final String NAME_PREFIX_FACILITY = "FACILITY_";

    // The {@link MapIconType} defines the icon's background shape and default color.
    private final MapIconType mMapIconType;
    // Drawable resource of the icon itself.
    private final int mIconResId;

    /**
     * Every constant passes a non-null MapIconType here, so the switches on getMapIconType never
     * see null.
     */
    MapIcon(int iconResId, MapIconType mapIconType) {
        mIconResId = iconResId;
        mMapIconType = mapIconType;
    }


    public int getIconResId() {
        return mIconResId;
    }

    public MapIconType getMapIconType() {
        return mMapIconType;
    }

    /**
     * The shape is chosen by type alone. ADDRESS_PIN, CUSTOM_PIN and ELNEVIA_PIN share one
     * background and differ only in color.
     */
    public int getBackgroundShapeResId() {
        int shapeId;
        // All six MapIconType values have a case, so the default branch is reached only if a new
        // type is added.
        switch(getMapIconType()) {
            case POI:
                shapeId = R.drawable.ic_map_poi_background;
                break;
            case ADDRESS_PIN:
            case CUSTOM_PIN:
            case ELNEVIA_PIN:
                shapeId = R.drawable.ic_map_custom_pin_background;
                break;
            case FACILITY:
                shapeId = R.drawable.ic_map_facility_background;
                break;
            case WAY_POINT:
                shapeId = R.drawable.ic_map_waypoint_background;
                break;
            default:
                // The transparent color resource is returned in place of a shape, so an unknown
                // type draws no background rather than failing.
                shapeId = android.R.color.transparent;
        }

        return shapeId;
    }

    /**
     * Uses this constant's own type; e.g. FACILITY_3 unselected yields pin_default_facility.
     */
    public int getDefaultIconColorResId(boolean isSelected) {
        return getDefaultIconColorResId(isSelected, this.getMapIconType());
    }

    public static int getDefaultIconColorResId(boolean isSelected, MapIconType mapIconType) {
        // Selection is checked before the type, so any selected icon gets the highlighted color
        // whatever its type.
        if (isSelected) {
            return R.color.pin_default_highlighted;
        }
        // A null mapIconType throws NullPointerException here, since Java switches on enums cannot
        // take null.
        switch (mapIconType) {
            case POI:
                return R.color.pin_default_poi;
            case ADDRESS_PIN:
                return R.color.pin_default_unsaved_address_pin;
            case CUSTOM_PIN:
                return R.color.pin_default_unsaved_custom_pin;
            case ELNEVIA_PIN:
                return R.color.elnevia_red;
            case FACILITY:
                return R.color.pin_default_facility;
            case WAY_POINT:
                return R.color.pin_default_way_point;
            default:
                // Logged as an error and answered with transparent, reached only for a type
                // without a case above.
                TwLog.e(MapIcon.class, "Can't find color for icon type: " + mapIconType);
                return android.R.color.transparent;
        }
    }

    /**
     * Returns the correct map pin icon for given {@link LocationTypeLabel}.
     */
    public static MapIcon getForLocationType(LocationTypeLabel lt) {
        // Case labels are LocationTypeLabel values while the returned names are MapIcon constants;
        // e.g. CAFE returns EATING. A null label throws NullPointerException.
        switch (lt) {
            case HOTEL:
            case HOSTEL:
            case BED_AND_BREAKFAST:
            case VACATION_RENTAL:
            case CAMPING:
            case AGRITOURISM:
                return ACCOMMODATION;
            case RESTAURANT:
            case CAFE:
            case FAST_FOOD:
                return EATING;
            case BAR:
            case CLUB:
            case CINEMA:
            case OTHER_VENUE:
            case LIVE_MUSIC_VENUE:
                return ENTERTAINMENT;
            // The label CITY and the returned CITY are different enums that share a name.
            case CITY:
                return CITY;
            case COUNTRY:
            case SUBREGION:
            case REGION:
            case WORLD_REGION:
                return NATURE;
            case ISLAND:
                return ISLAND;
            case SHOP:
                return SHOPPING;
            case SIGHT:
            case MUSEUM_GALLERY:
            case THEATER_OPERA:
            case PARK_ZOO:
            case BODY_OF_WATER:
            case THEME_PARK:
            case SIGHTSEEING_TOUR:
                return SIGHT;
            case MOUNTAIN:
                return MOUNTAIN;
            case TOURIST_INFORMATION:
            case TOUR_OPERATOR:
                return INFORMATION;
            case BEACH:
                return BEACH;
            case RAILWAY_STATION:
            case BUS_STATION:
            case RENTALS:
            case AIRPORT:
            case FERRY_TERMINAL:
                return TRANSPORT;
            case SPA_WELLNESS:
                return WELLNESS;
            case NATIONAL_PARK:
                return NATIONAL_PARK;
            case TOUR_ACTIVITY:
                // TOUR_ACTIVITY is the only label that returns BACKPACK.
                return BACKPACK;
            default:
                return DEFAULT;
        }
    }

    /**
     * Returns the correct marker icon for the {@link FacilityType}
     */
    public static MapIcon getForFacilityType(FacilityType type) {
        // Holds either the name match or the fallback, so the method has one return after the try
        // block.
        MapIcon ic;
        // A facility whose type row is missing has no type, and gets the default icon too.
        if (type == null) {
            return FACILITY_0;
        }
        try {
            // The lookup depends on constant names, so FACILITY_17 and FACILITY_25, which have no
            // constant, fall back to FACILITY_0 like any other unknown id.
            ic = valueOf(NAME_PREFIX_FACILITY + type.getTypeId());
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException from valueOf is caught; the unknown type is logged as
            // a warning and answered with FACILITY_0.
            TwLog.w(MapIcon.class,"Can't find icon for facility type: " + type + ". Returning default...");
            ic = FACILITY_0;
        }
        return ic;
    }

    public static MapIcon getForCustomPin(PlaceItemPinType pinType) {
        MapIcon mapIcon;

        // A null pinType throws NullPointerException; any value not listed below makes this method
        // return null, so callers must check the result.
        switch (pinType) {
            case DEFAULT:
                mapIcon = CUSTOM_PIN_0;
                break;
            case CROSS:
                mapIcon = CUSTOM_PIN_1;
                break;
            case HEART:
                mapIcon = CUSTOM_PIN_2;
                break;
            case DIAMOND:
                mapIcon = CUSTOM_PIN_3;
                break;
            case STAR:
                mapIcon = CUSTOM_PIN_4;
                break;
            case HOUSE:
                mapIcon = CUSTOM_PIN_5;
                break;
            default:
                // Logs an error before the null return so the missing pin kind shows up in the
                // log.
                TwLog.e(MapIcon.class, "Can't find icon for PlaceItemPinType - " + pinType);
                mapIcon = null;
        }
        return mapIcon;
    }

    /**
     * Background color depends only on selection, not on the icon type, so this method is static
     * and takes no MapIconType.
     */
    public static int getBackgroundColorResId(boolean isSelected) {
        if (isSelected) {
            return R.color.pin_background_highlighted;
        } else {
            return R.color.pin_background_default;
        }
    }

    /**
     * Every {@link MapIcon} has one of the following types. The type defines the icon's
     * background shape and, together with the selection state, its default color.
     */
    public enum MapIconType {
        POI,
        /**
         * ADDRESS_PIN, CUSTOM_PIN and ELNEVIA_PIN share one background shape, so only their
         * default colors tell them apart.
         */
        ADDRESS_PIN,
        CUSTOM_PIN,
        FACILITY,
        /**
         * ELNEVIA_PIN is the one type whose default color is elnevia_red rather than a pin_default
         * color.
         */
        ELNEVIA_PIN,
        WAY_POINT
    }
}

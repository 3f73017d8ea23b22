/*
 * The five sections that group the place filter options.
 */
package com.garsavex.helpers.filtering;

public enum PlaceFilterSection {
    LOCATION_TYPES,
    FACILITY_TYPES,
    TRIPS,
    DISTANCE,
    SORTING,
}

/*
 * Kinds of extra data a place list can carry, each with a stored id; valueOf(int) returns UNKNOWN
 * for any id not listed, such as 0.
 */
package com.garsavex.models;

public enum PlaceListDataType {
    UNKNOWN(-1),
    TRIP_START_DATE(1),
    TRIP_END_DATE(2);

    public final int id;

    PlaceListDataType(int id) {
        this.id =  id;
    }

    public static PlaceListDataType valueOf(int id) {
        for (PlaceListDataType type : PlaceListDataType.values()) {
            if (type.id == id) {
                return type;
            }
        }

        return UNKNOWN;
    }
}

/*
 * Maps each facility type group to a fixed integer id, with UNKNOWN held at -1.
 */
package com.garsavex.models;

public enum FacilityTypeGroupLabel {
    UNKNOWN(-1),
    MISC(1),
    DAILY_NEEDS(2),
    EMERGENCY(3),
    GETTING_AROUND(4),
    SPORTS(5),
    PUBLIC_TRANSPORT(6);

    public final int id;

    FacilityTypeGroupLabel(int id) {
        this.id = id;
    }
}

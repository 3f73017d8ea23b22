/*
 * Each constant carries the numeric id that the int overload of valueOf matches against, beside
 * the enum's built-in valueOf(String).
 */
package com.garsavex.models;

/**
 * Type of a package deal, by the type_id that the server sends (and that the app lists in
 * R.array.supported_package_type_ids).
 */
public enum PackageType {
    STANDARD(1),
    GIFT_PACKAGE(2),
    PHRASEBOOK_PACKAGE(3),
    SINGLE_GUIDE_FAKE(4);

    private final int mId;

    PackageType(int id) {
        mId = id;
    }

    /**
     * Ids not in the list give null.
     */
    public static PackageType valueOf(int id) {
        // Linear scan over the constants: valueOf(3) returns PHRASEBOOK_PACKAGE, and valueOf(5)
        // matches nothing and falls through to null.
        for (PackageType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return null;
    }
}

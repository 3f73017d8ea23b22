/*
 * Pin shapes for place items, each pairing a stored integer id with the drawable resource that
 * renders it.
 */
package com.garsavex.models;

import com.garsavex.R;

public enum  PlaceItemPinType {
    DEFAULT(0, R.drawable.ic_custom_pin_0),
    CROSS(1, R.drawable.ic_custom_pin_1),
    HEART(2, R.drawable.ic_custom_pin_2),
    DIAMOND(3, R.drawable.ic_custom_pin_3),
    STAR(4, R.drawable.ic_custom_pin_4),
    HOUSE(5, R.drawable.ic_custom_pin_5);

    private int mId;
    private int mDrawableResId;

    PlaceItemPinType(int id, int drawableResourceId) {
        this.mId = id;
        this.mDrawableResId = drawableResourceId;
    }

    public int getDrawableResId() {
        return this.mDrawableResId;
    }

    /**
     * Linear scan over values; an id outside 0 to 5 falls back to DEFAULT instead of failing.
     */
    public static PlaceItemPinType getById(int id) {
        for(PlaceItemPinType value : values()) {
            if(value.mId == id) {
                return value;
            }
        }

        return DEFAULT;
    }

    public int getId() {
        return this.mId;
    }
}

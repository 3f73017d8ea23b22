package com.garsavex.models;

/**
 * Data type for {@link PlaceListItem}, {@link PlaceListItemData}. This is the definition for the value
 * {@code placeListItemDataTypeId} of the table {@code PlaceListItemData}.
 */
 
public enum PlaceListItemDataType 
{
    UNKNOWN(-1),
    NAME(1),
    LATITUDE(2),
    LONGITUDE(3),
    GUIDE_ID(4),
    LOCATION_ID(5),
    PIN_TYPE_ID(6),
    NOTES(7),
    ADDRESS(8),
    LOCATION_TYPE_ID(9),
    HOME_BASE_ID(10),
    AUTO_GENERATED_DAY(11),
    OPTIMIZE_UNDO_DATA(12),
    FULL_TOUR_ID(13),;

    /**
     * Linear scan over all constants; unknown ids map to UNKNOWN rather than null, so callers need
     * no null check.
     */
    public static PlaceListItemDataType valueOf(int id)
    {
        for (PlaceListItemDataType placeListItemDataType : values())
        {
            if (placeListItemDataType.mId == id)
            {
                return placeListItemDataType;
            }
        }

        return UNKNOWN;
    }

    private int mId;

    PlaceListItemDataType(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }
}

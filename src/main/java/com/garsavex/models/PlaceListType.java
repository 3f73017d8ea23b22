package com.garsavex.models;

/**
 * Data type for {@link PlaceList}. This is the definition for the value {@code typeId} of the Table
 * {@link PlaceList}.
 */
public enum PlaceListType
{
    UNKNOWN(-1),
    STANDARD_LIST(1),
    MY_PINS_LIST(2),;

    /**
     * Ids not in the list give UNKNOWN, never null.
     */
    public static PlaceListType valueOf(int id)
    {
        for (PlaceListType placeListType : values())
        {
            if (placeListType.mId == id)
            {
                return placeListType;
            }
        }

        return UNKNOWN;
    }

    private int mId;

    PlaceListType(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }
}

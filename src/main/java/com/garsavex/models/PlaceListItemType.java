/*
 * Maps the numeric type ids stored for place list items to enum constants, and builds two id sets
 * from them when the class loads.
 */
package com.garsavex.models;

import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;

import java.util.Set;

/**
 * Data type for {@link PlaceListItem}.
 */
public enum PlaceListItemType
{
    UNKNOWN(-1),
    GARSAVEX_LOCATION(1),
    SEPARATOR(2),
    PIN(3),
    TOUR(4),;

    /**
     * All known IDs.
     */
    public static Set<Integer> KNOWN_IDS = CollectionUtils.mapUniqueNotNull(PlaceListItemType.values(), new Mapper<PlaceListItemType, Integer>()
    {
        @Override
        public Integer apply(PlaceListItemType type)
        {
            // The mapper yields null for UNKNOWN and the constant's id otherwise, so PIN maps to
            // 3.
            Integer id = null;

            if (type != UNKNOWN)
            {
                id = type.getId();
            }

            return id;
        }
    });

    /**
     * All known IDs, except for SEPARATOR type IDs.
     */
    public static Set<Integer> KNOWN_NON_SEPARATOR_IDS = CollectionUtils.mapUniqueNotNull(PlaceListItemType.values(), new Mapper<PlaceListItemType, Integer>()
    {
        @Override
        public Integer apply(PlaceListItemType type)
        {
            Integer id = null;

            // Same mapping, except SEPARATOR (id 2) also yields null. Only GARSAVEX_LOCATION, PIN
            // and TOUR give ids.
            if (type != UNKNOWN && type != SEPARATOR)
            {
                id = type.getId();
            }

            return id;
        }
    });

    /**
     * Linear scan over the constants. Any id without a match, such as 0, returns UNKNOWN.
     */
    public static PlaceListItemType valueOf(int id)
    {
        for (PlaceListItemType placeListItemType : values())
        {
            if (placeListItemType.mId == id)
            {
                return placeListItemType;
            }
        }

        return UNKNOWN;
    }

    private int mId;

    PlaceListItemType(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }
}

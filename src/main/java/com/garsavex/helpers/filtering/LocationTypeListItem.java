/*
 * Child row for one location type under a location type group, titled with the type's name; the
 * shorter constructor starts it disabled.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.LocationType;

public final class LocationTypeListItem extends PlaceFilterOptionSubcategoryListItem<LocationTypeGroupListItem>
{
    public final LocationType type;


    LocationTypeListItem(LocationType type, LocationTypeGroupListItem parent, boolean enabled)
    {
        super(parent);
        this.type = type;
        this.enabled = enabled;
    }


    LocationTypeListItem(LocationType type, LocationTypeGroupListItem parent)
    {
        this(type, parent, false);
    }


    /**
     * Returns the same parent field the base class holds, typed as the location group.
     */
    @Override
    public LocationTypeGroupListItem getParent()
    {
        return parent;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        LocationTypeListItem item = (LocationTypeListItem) o;
        // Items compare by expanded state and type.
        // This matches hashCode, which always includes the type.
        return (expanded == item.expanded && type.equals(item.type));
    }


    @Override
    public int hashCode()
    {
        // Matches equals: the same type and expanded flag give the same hash; a type hash of 7
        // gives 217 collapsed and 218 expanded.
        return type.hashCode() * 31 + (expanded ? 1 : 0);
    }


    @Override
    public String getTitle()
    {
        return type.getName();
    }
}

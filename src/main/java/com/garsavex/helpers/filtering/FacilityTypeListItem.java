/*
 * Child row for one facility type under a facility type group, titled with the type's name. The
 * enabled flag is set at construction and defaults to false through the shorter constructor.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.FacilityType;

public final class FacilityTypeListItem extends PlaceFilterOptionSubcategoryListItem<FacilityTypeGroupListItem>
{
    public final FacilityType type;


    FacilityTypeListItem(FacilityType type, FacilityTypeGroupListItem parent, boolean enabled)
    {
        super(parent);
        this.type = type;
        this.enabled = enabled;
    }


    FacilityTypeListItem(FacilityType type, FacilityTypeGroupListItem parent)
    {
        this(type, parent, false);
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

        FacilityTypeListItem item = (FacilityTypeListItem) o;
        // Items compare by expanded state and type.
        // This matches hashCode, which always includes the type.
        return (expanded == item.expanded && type.equals(item.type));
    }


    @Override
    public int hashCode()
    {
        // Consistent with equals: the same type and expanded flag give the same hash; a type hash
        // of 7 gives 217 collapsed and 218 expanded.
        return type.hashCode() * 31 + (expanded ? 1 : 0);
    }


    @Override
    public String getTitle()
    {
        return type.getName();
    }
}

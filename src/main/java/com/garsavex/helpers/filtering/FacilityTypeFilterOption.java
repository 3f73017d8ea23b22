/*
 * Immutable filter option naming one facility type by its id. Equality and hash code use only that
 * id, so options with the same id are interchangeable in sets and maps.
 */
package com.garsavex.helpers.filtering;

public final class FacilityTypeFilterOption implements PlaceFilterOption
{
    public final int facilityTypeId;


    FacilityTypeFilterOption(int facilityTypeId)
    {
        this.facilityTypeId = facilityTypeId;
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

        FacilityTypeFilterOption that = (FacilityTypeFilterOption) o;
        return (facilityTypeId == that.facilityTypeId);
    }


    @Override
    public int hashCode()
    {
        return facilityTypeId;
    }
}

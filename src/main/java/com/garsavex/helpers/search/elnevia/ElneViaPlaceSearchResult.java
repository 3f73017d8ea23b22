/*
 * Adapts one address value from the location package to the place search result interface.
 * Coordinates come from the centre of the address's bounding box, the nearest place and country
 * code are exposed as extras, and the type is always ELNEVIA. Equality and hashing follow the
 * wrapped address, so two results wrapping equal addresses collapse to one entry in a set or map.
 */
package com.garsavex.helpers.search.elnevia;

import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.location.ElneViaAddress;

/**
 * Wraps one ElneVia address; name and address are both the word triple.
 */
public class ElneViaPlaceSearchResult implements PlaceSearchResult
{
    private final ElneViaAddress elneviaAddress;

    /**
     * Package-private, so instances can be created only from within this package, as the search
     * provider does.
     */
    ElneViaPlaceSearchResult(ElneViaAddress elneviaAddress)
    {
        this.elneviaAddress = elneviaAddress;
    }

    @Override
    public double getLatitude()
    {
        return elneviaAddress.boundingBox.getCenterLatitude();
    }

    @Override
    public double getLongitude()
    {
        return elneviaAddress.boundingBox.getCenterLongitude();
    }

    @Override
    public String getName()
    {
        return elneviaAddress.words;
    }

    @Override
    public String getAddress()
    {
        return elneviaAddress.words;
    }

    public String getNearestPlace()
    {
        return elneviaAddress.nearestPlaceName;
    }

    public String getCountryCode()
    {
        return elneviaAddress.countryCode;
    }

    @Override
    public PlaceSearchResultType getType()
    {
        return PlaceSearchResultType.ELNEVIA;
    }

    /**
     * Only the exact origin is rejected: latitude 0 with longitude 12.5 still counts as valid.
     */
    @Override
    public boolean hasValidCoordinates()
    {
        // Coordinates of exactly (0, 0) are treated as missing.
        return getLatitude() != 0 || getLongitude() != 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        ElneViaPlaceSearchResult that = (ElneViaPlaceSearchResult)o;

        // A null address on both sides counts as equal; otherwise the address's own equals
        // decides.
        if (elneviaAddress != null
                ? !elneviaAddress.equals(that.elneviaAddress)
                : that.elneviaAddress != null)
        {
            return false;
        }
        else
            return true;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: equal wrapped addresses give equal hashes, and a null address hashes to
        // 0.
        return elneviaAddress != null ? elneviaAddress.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "ElneViaPlaceSearchResult{" + "what3wordsAddress=" + elneviaAddress + '}';
    }
}

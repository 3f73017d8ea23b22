package com.garsavex.helpers.filtering;

/**
 * Represents an item in list of possible place filters.
 */
public interface PlaceFilterOptionListItem
{
}

package com.garsavex.helpers.filtering

/**
 * Represents a user selected option for filtering results by a specific location type. May also
 * describe filter options for separate facts.
 */
data class LocationTypeFilterOption @JvmOverloads constructor(
    @JvmField val locationTypeId: Int,
    @JvmField val factTypeToOptions: Set<FactFilterOption> = emptySet()
) : PlaceFilterOption

/*
 * Turns a location type into a list item that is marked enabled when its id is in enabledTypes.
 * Each call also increments counters on the fragment, so mapping the same type twice counts it
 * twice.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.LocationType

internal class LocationTypeListItemMapper(
	private val fragment: SubcategoryFilterTabFragment,
	private val enabledTypes: Set<Int>
) : (LocationType) -> LocationTypeListItem {

	override operator fun invoke(locationType: LocationType): LocationTypeListItem {
		val isEnabled = enabledTypes.contains(locationType.locationTypeId)

		fragment.allLocationTypesCount += 1

		if (isEnabled) {
			fragment.enabledLocationTypesCount += 1
		}

		return LocationTypeListItem(
			locationType,
			null,
			isEnabled
		)
	}
}

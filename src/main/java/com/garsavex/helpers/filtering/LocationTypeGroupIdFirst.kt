/*
 * Returns a location type's group id, for use as a selector or key function.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.LocationType

internal object LocationTypeGroupIdFirst : (LocationType) -> Int {

	override operator fun invoke(locationType: LocationType): Int {
		return locationType.locationTypeGroupId
	}
}

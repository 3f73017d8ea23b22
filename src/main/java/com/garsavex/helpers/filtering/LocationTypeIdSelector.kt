/*
 * Returns a filter option's location type id, for use as a selector function.
 */
package com.garsavex.helpers.filtering

internal object LocationTypeIdSelector : (LocationTypeFilterOption) -> Int {

	override operator fun invoke(option: LocationTypeFilterOption): Int {
		return option.locationTypeId
	}
}

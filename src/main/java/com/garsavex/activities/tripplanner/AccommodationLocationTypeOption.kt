/*
 * Turns a location type label into a filter option keyed only by the label's id.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.helpers.filtering.LocationTypeFilterOption
import com.garsavex.models.LocationTypeLabel

private object AccommodationLocationTypeOption : (LocationTypeLabel) -> LocationTypeFilterOption {
    override fun invoke(label: LocationTypeLabel) = LocationTypeFilterOption(label.id)
}

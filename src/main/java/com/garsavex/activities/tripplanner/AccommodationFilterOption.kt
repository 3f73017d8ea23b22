/*
 * Builds a location-type filter option that carries only the label's id.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.helpers.filtering.LocationTypeFilterOption
import com.garsavex.models.LocationTypeLabel

internal fun accommodationFilterOption(label: LocationTypeLabel) =
        LocationTypeFilterOption(label.id)

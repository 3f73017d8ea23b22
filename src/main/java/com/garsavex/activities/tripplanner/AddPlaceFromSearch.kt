/*
 * Opens the guide's place search for adding places to a trip day. It loads default filter options
 * once and narrows their location types. Then, on the main thread, it builds the search intent
 * with the day's current places preselected and starts it for a result.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.activities.TopLevelGuidePoiSearchActivity
import com.garsavex.extensions.android.activity.transitionSlideUp
import com.garsavex.helpers.SelectionHelper
import com.garsavex.helpers.filtering.PlaceFilterActivity
import com.garsavex.helpers.filtering.PlaceFilterConfig
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.PlaceFilterSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun DayOverviewFragment.addPlaceFromSearch(locationTypesWhitelist: List<Int>) {
    // Defaults load only while the cached options have no location types, so later calls reuse
    // them. They are not persisted, cover the guide's root path and its descendants, and request
    // only the location type and sorting sections.
    if (defaultLocationFilterOptions.locationTypeFilterOptions.isEmpty()) {
        defaultLocationFilterOptions =
                PlaceFilterActivity.loadDefaultOptions(PlaceFilterConfig.Builder()
                        .setPersistChanges(false)
                        .setGuideId(guide.guideId)
                        .setPath("/" + guide.guideId + "/")
                        .setDescendPath(true)
                        .setRequestedSections(
                                PlaceFilterSection.LOCATION_TYPES,
                                PlaceFilterSection.SORTING
                        )
                        .build(), language)
    }

    // A type survives if it is not in FILTERED_LOCATION_TYPES and the whitelist is empty or
    // contains it. For example, whitelist [2] keeps only type 2, while an empty whitelist keeps
    // every unfiltered type.
    val filteredLocationTypes = PlaceFilterOptions.Builder(defaultLocationFilterOptions)
            .setLocationTypeFilterOptions(defaultLocationFilterOptions.locationTypeFilterOptions
                    .asSequence()
                    .filterNot { DayOverviewFragment.FILTERED_LOCATION_TYPES.contains(it.locationTypeId) }
                    .filter { locationTypesWhitelist.isEmpty() || locationTypesWhitelist.contains(it.locationTypeId) }
                    .toSet())
            .build()

    // Skipped once the view is destroyed, so no search is launched for a fragment that is gone.
    if (!isViewDestroyed) {
        GlobalScope.launch(Dispatchers.Main) {
            // The search uses the same guide-root path as the filter options and gets the narrowed
            // types and the trip's start and booking end dates.
            val intent = TopLevelGuidePoiSearchActivity.newIntent(guide, guide.sscEquivalent, "/" + guide.guideId + "/", null, filteredLocationTypes, null,
                    startDate, bookingEndDate, activity)
            // preselect the places already planned for this day
            SelectionHelper(3, LinkedHashSet(tripDay.items
                    .map { PlaceId.from(it.mapping.placeListItem) }))
                    .addToIntent(intent)
            // The result comes back to DayOverviewFragment.onActivityResult, which adds the newly
            // selected places.
            startActivityForResult(intent, DayOverviewFragment.REQUEST_CODE_SELECT_PLACES_FROM_LIST)
            // activity!! throws if the fragment has been detached by the time this coroutine runs.
            activity!!.transitionSlideUp()
        }
    }
}

/*
 * Opens the map screen for this place from the detail fragment. run builds an Intent for
 * MapActivity that carries the guide, this location as a one-item id list, a chapter built from
 * the place's guide location, and the parent chapter. It then picks how the map preselects: either
 * trip filter options together with the trip item, or just this location id. It reads
 * fragment.poiDetail, so the detail must be loaded first, and the scope serves only as a logging
 * tag. route decides whether the map routes to the selected place when it opens.
 */
package com.garsavex.activities.placedetail.poi

import android.content.Intent
import com.garsavex.activities.MapActivity
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.models.ServerSideChapter
import java.sql.SQLException
import java.util.ArrayList
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PoiDetailFragmentBShowOnMap(
        private val fragment: PoiDetailFragmentB,
        private val route: Boolean
) {
    fun run(scope: CoroutineScope) {
        val applicationContext = fragment.applicationContext

        val intent = Intent(applicationContext, MapActivity::class.java)
        // The map receives exactly this one location in location_ids.
        val singleLocationIdList = ArrayList<Int>(1)
        singleLocationIdList.add(fragment.locationId)
        intent.putExtra("current_guide", fragment.guide)
        intent.putIntegerArrayListExtra("location_ids", singleLocationIdList)

        // Throws if poiDetail has not been loaded yet.
        val poiDetail = fragment.poiDetail!!

        val guideLocation = poiDetail.guideLocation
        intent.putExtra("server_side_chapter", ServerSideChapter(guideLocation))
        intent.putExtra("parent_chapter", fragment.parentChapter)

        // Set place filter options
        val parentPlaceList = fragment.parentPlaceList

        // Trip filtering needs both a parent place list and a trip item. Otherwise the map just
        // preselects this location.
        if (parentPlaceList != null && fragment.tripItem != null) {
            try {
                val filterOptionsBuilder = PlaceFilterOptions.Builder()
                // Day IDs are loaded before any extra is set, so a SQLException here leaves
                // neither the filter options nor the preselected trip item on the intent.
                filterOptionsBuilder.setTripFilterOptions(HashSet(listOf(
                        TripFilterOption(
                                parentPlaceList.placeListId,
                                parentPlaceList.isMyPinsList,
                                TripPlannerDataHelper.getPlaceListDayIds(parentPlaceList)
                        )
                )))

                // The filter holds a single TripFilterOption for the parent list, with its id, its
                // my-pins flag and its day ids.
                intent.putExtra("key_place_filter_options", filterOptionsBuilder.build())
                intent.putExtra("preselected_place_list_item", fragment.tripItem)
            } catch (e: SQLException) {
                TwLog.e(scope.javaClass, "Could not load day IDs for trip $parentPlaceList", e)
                // Falls back to the same single-location preselection as when there is no trip.
                intent.putExtra("preselected_location_id", fragment.locationId)
            }
        } else {
            intent.putExtra("preselected_location_id", fragment.locationId)
        }

        // Tells the map that it was opened from a detail page.
        intent.putExtra("OPENED_FROM_DETAIL", true)
        intent.putExtra("route_to_selected_on_open", route)

        // Only starting the activity needs the main thread. The intent is built on the calling
        // thread.
        GlobalScope.launch(Dispatchers.Main) {
            // Checked when the main-thread block runs, because the fragment may have been detached
            // while the intent was being built. If it is no longer added, nothing is started.
            if (fragment.isAdded) {
                fragment.startActivity(intent)
            }
        }
    }
}

/*
 * Builds one trip filter option per loaded place list plus the hidden MyPins list, then opens
 * MapActivity on the main thread with those options and the current guide, unless the fragment's
 * view is destroyed.
 */
package com.garsavex.activities.tripplanner

import android.content.Intent
import com.garsavex.activities.MapActivity
import com.garsavex.helpers.CollectionUtils
import com.garsavex.helpers.Mapper
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun TripPlannerStartFragment.showTripFilteredMap() {
    // mapUnique turns each place list into an option carrying its id, MyPins flag and day ids.
    val tripFilterOptions = CollectionUtils.mapUnique(mPlaceLists, Mapper { placeList ->
        TripFilterOption(
            placeList.placeListId,
            placeList.isMyPinsList,
            TripPlannerDataHelper.getPlaceListDayIds(placeList)
        )
    })
    // Also include the hidden MyPins list
    mHiddenMyPinsList?.let {
        // The hidden list is always flagged as MyPins and gets no day ids.
        tripFilterOptions.add(TripFilterOption(
            it.placeListId,
            true,
            listOf()
        ))
    }

    if (isViewDestroyed) {
        return
    }

    GlobalScope.launch(Dispatchers.Main) {
        val intent = Intent(activity, MapActivity::class.java)
        intent.putExtra("current_guide", mGuide)
        intent.putExtra(
            "key_place_filter_options",
            PlaceFilterOptions.Builder().setTripFilterOptions(tripFilterOptions).build()
        )

        startActivity(intent)
    }
}

/*
 * Fetches location details for a POI and stores them on the fragment, then updates the tour, hotel
 * and restaurant views and the list on the main thread. The request runs in the caller's
 * coroutine, while the UI work is posted separately through GlobalScope.
 */
package com.garsavex.activities.placedetail.poi

import android.content.Context

import com.garsavex.helpers.TwLog
import com.garsavex.network.NetworkManager
import com.garsavex.network.Request
import com.garsavex.network.api.LocationDetailsRequest
import com.garsavex.network.api.LocationDetailsResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal suspend fun PoiDetailFragmentB.loadLocationDetails(context: Context, poiDetail: PoiDetail) {
    val networkManager = NetworkManager.getInstance()
    val request: Request<LocationDetailsResponse> = LocationDetailsRequest(
        context,
        poiDetail.guideLocation.language,
        poiDetail.guideLocation.locationId,
        null,
        null,
        null
    )
    // A null response or a non-OK status goes to the error log and leaves locationDetails
    // unchanged.
    val response = networkManager.executeSuspendable(request)

    if (response?.isApiStatusOK == true) {
        locationDetails = response.locationDetails
        // Runs in the calling coroutine before the main-thread block is queued.
        updateAccommodationFromPriceFact(locationDetails!!, poiDetail)

        GlobalScope.launch(Dispatchers.Main) {
            // GlobalScope does not follow the fragment's lifecycle, so this check skips the
            // updates if the view was destroyed or the fragment was detached before the block ran.
            if (isViewDestroyed || !isAdded) return@launch

            updateTourBookingView(locationDetails!!.tours)
            updateHotelBookingView(locationDetails!!.accommodation)
            updateRestaurantBookingView(locationDetails!!.restaurant)
            refreshList()
        }
    } else
        TwLog.e(
            PoiDetailFragmentB::class.java,
            "Failed to load location details! Response: $response"
        )
}

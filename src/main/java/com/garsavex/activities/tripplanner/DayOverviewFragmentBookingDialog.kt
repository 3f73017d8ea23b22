/*
 * For a location marked as accommodation, fetches its details over the network and turns the
 * booking URL into a formatted one using the guide, start date and booking end date. It then shows
 * the booking dialog on the main thread.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.analytics.AccommodationEventLabel
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.AccommodationBookingHelper
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.LocationDetailsRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun DayOverviewFragment.checkBookingDialog(locationId: Int) {
    val helper = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
    val location = helper.guideLocationDao.getGuideLocationWithId(guide, locationId)
    // Locations that are not accommodation stop here, before any network request.
    if (!location.isAccommodation) return

    val detailRequest = LocationDetailsRequest(
        applicationContext,
        language,
        locationId,
        null, null, null
    )
    val response = NetworkManager.getInstance().executeSuspendable(detailRequest)
    val bookingUrlRaw = response?.locationDetails?.accommodationBookingUrl
    // A null response or an empty booking URL shows no dialog.
    if (bookingUrlRaw.isNullOrEmpty()) return

    val bookingUrl = AccommodationBookingHelper.getFormattedBookingUrl(
        bookingUrlRaw,
        AccommodationEventLabel.HOME_BASE,
        guide.guideId,
        startDate,
        bookingEndDate,
        applicationContext!!
    )
    // Checked after the network wait, because the view may have been destroyed in the meantime.
    if (!isViewDestroyed) {
        GlobalScope.launch(Dispatchers.Main) {
            showBookingDialog(location, bookingUrl)
        }
    }
}

/*
 * Loads the location from the guide database and, only if it is an accommodation, fetches its
 * details over the network to get a booking URL. The URL is formatted with the home base label,
 * guide id and trip dates, and a three-button question dialog is then shown on the main thread.
 * Orientation is locked before the dialog appears and unlocked when it is dismissed. Each button
 * logs its choice to analytics.
 */
package com.garsavex.activities.tripplanner

import android.content.DialogInterface
import com.garsavex.R
import com.garsavex.analytics.AccommodationEventLabel
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.helpers.AccommodationBookingHelper
import com.garsavex.helpers.ActivityHelper
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.LocationDetailsRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Check the booking availability for the home base direct link of the required location and
 * show the booking dialog.
 */
suspend fun TripOverviewFragment.loadBookingDialog(locationId: Int) {
    val locationsDbHelper = DBHelperFactory.getHelper(
        guide!!.guideId,
        DatabaseType.GUIDES
    )!!
    val location = locationsDbHelper.guideLocationDao.getGuideLocationWithId(guide, locationId)

    // A location that is not an accommodation ends the load here, before any network request is
    // made.
    if (!location!!.isAccommodation) {
        return
    }

    // The booking URL comes with the location details from the network
    val request = LocationDetailsRequest(
        applicationContext,
        language, locationId, null, null, null
    )
    val response =
        NetworkManager.getInstance().executeSuspendable(request)
    val bookingUrl = response?.locationDetails?.accommodationBookingUrl
    // A null response, missing details or an empty URL all end quietly, with no dialog shown.
    if (bookingUrl.isNullOrEmpty()) {
        return
    }

    val formattedUrl = AccommodationBookingHelper.getFormattedBookingUrl(
        bookingUrl,
        AccommodationEventLabel.HOME_BASE,
        guide!!.guideId,
        startDate,
        bookingEndDate,
        applicationContext!!
    )

    // This check comes after the suspended network request, since the view may be destroyed by the
    // time it returns.
    if (isViewDestroyed) {
        return
    }

    GlobalScope.launch(Dispatchers.Main) {
        // This lock is paired with unlockOrientation in the dismiss listener below.
        activity!!.lockOrientation()
        dialogManager.showQuestion(
            null,
            getString(R.string.trip_planner_home_base_booking_question, location.name),
            getString(R.string.common_book_now),
            getString(R.string.dialog_no_thanks),
            getString(R.string.poi_detail_button_share)
        )
            .setOnClickListener { _, which ->
                when (which) {
                    // The negative button is the "no thanks" label; it only logs and starts no
                    // intent.
                    DialogInterface.BUTTON_NEGATIVE -> {
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("close")
                    }

                    DialogInterface.BUTTON_POSITIVE -> {
                        startActivity(
                            ActivityHelper.createExternalUrlIntent(formattedUrl)
                        )
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("book")
                    }

                    // The neutral button is the share label; it shares the same formatted URL that
                    // the book button opens.
                    DialogInterface.BUTTON_NEUTRAL -> {
                        startActivity(
                            ActivityHelper.createShareIntent(formattedUrl, activity)
                        )
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("share")
                    }
                }
            }
            .setOnDismissListener { _ -> activity!!.unlockOrientation() }
    }
}

/*
 * Asks whether to book the given place as a home base, with buttons to book, decline or share the
 * booking link; each choice is logged to analytics, and the screen orientation stays fixed while
 * the dialog is open.
 */
package com.garsavex.activities.tripplanner

import android.content.DialogInterface
import com.garsavex.R
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.helpers.ActivityHelper
import com.garsavex.models.GuideLocation

internal suspend fun DayOverviewFragment.showBookingDialog(poi: GuideLocation, bookingLink: String) {
    // Released only in the dismiss listener below, so the lock covers the dialog's whole lifetime,
    // whichever button closes it.
    activity!!.lockOrientation()

    dialogManager.showQuestion(
            null,
            getString(R.string.trip_planner_home_base_booking_question, poi.name),
            getString(R.string.common_book_now),
            getString(R.string.dialog_no_thanks),
            getString(R.string.poi_detail_button_share)
    ).setOnClickListener { _, which ->
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                startActivity(ActivityHelper.createExternalUrlIntent(bookingLink))
                AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("book")
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("close")
            }
            // The neutral button passes the link to a share intent rather than opening it.
            DialogInterface.BUTTON_NEUTRAL -> {
                startActivity(ActivityHelper.createShareIntent(bookingLink, activity))
                AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("share")
            }
        }
    }.setOnDismissListener {
        activity!!.unlockOrientation()
    }
}

/*
 * Builds the hotel booking bottom sheet view for a fragment when invoked, and wires its teaser to
 * the fragment's hotel click handler.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.view.ViewGroup

import com.garsavex.R
import com.garsavex.analytics.AccommodationEventLabel

internal class PoiDetailFragmentBHotelBookingView(
        private val outer: PoiDetailFragmentB) : Function0<View> {

    override fun invoke(): View {
        // Inflated against the content view for layout params but not attached (false), so the
        // caller places it.
        val view = outer.layoutInflater.inflate(
                R.layout.poi_detail_hotel_booking_bottom_sheet,
                outer.mContentView as ViewGroup,
                false)

        view.findViewById<View>(R.id.teaser_container).setOnClickListener {
            // Accommodation is read at click time, so the !! throws if locationDetails is still
            // null then.
            val hotel = outer.locationDetails!!.accommodation
            outer.onHotelClick(hotel, AccommodationEventLabel.POI)
        }

        return view
    }
}

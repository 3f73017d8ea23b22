/*
 * Builds the tour booking bottom sheet each time it is invoked, as a function the fragment can
 * call. The teaser's click handler reads locationDetails when tapped, not at inflation, so it
 * forwards whichever first tour the fragment holds at that moment.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.view.ViewGroup
import com.garsavex.R

internal class PoiDetailFragmentBTourBookingView(
        private val fragment: PoiDetailFragmentB
) : () -> View {
    /**
     * Inflated against the content view for layout params but not attached (false). The caller
     * adds it.
     */
    override operator fun invoke(): View {
        val view = fragment.layoutInflater.inflate(
                R.layout.poi_detail_tour_booking_bottom_sheet,
                fragment.mContentView as ViewGroup,
                false
        )
        view.findViewById<View>(R.id.teaser_container).setOnClickListener {
            // Passes null when there are no location details or no tours.
            fragment.onPromotedTourClick(fragment.locationDetails?.tours?.firstOrNull())
        }

        return view
    }
}

/*
 * On each call, inflates a new booking teaser view against the fragment's content view without
 * attaching it. Its tap is wired to RestaurantTeaserClickListener, and the call-to-action text is
 * lowercased.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garsavex.R

class RestaurantBookingView(val fragment: PoiDetailFragmentB) : Function0<View> {

    override fun invoke(): View {
        val teaser = fragment.layoutInflater.inflate(R.layout.poi_detail_restaurant_booking_bottom_sheet, fragment.mContentView as ViewGroup, false).apply {
            findViewById<View>(R.id.teaser_container).setOnClickListener(RestaurantTeaserClickListener(this@RestaurantBookingView))
            findViewById<TextView>(R.id.call_to_action).text = fragment.getString(R.string.common_tap_here).toLowerCase()
        }

        return teaser
    }
}

/*
 * Forwards a teaser tap to the fragment's onRestaurantClick with the BOOK_NOW label;
 * locationDetails must be non-null by then, or the !! throws.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import com.garsavex.analytics.RestaurantEventLabel

class RestaurantTeaserClickListener(private val builder: RestaurantBookingView) : View.OnClickListener {

    override fun onClick(view: View) {
        builder.fragment.onRestaurantClick(builder.fragment.locationDetails!!.restaurant, RestaurantEventLabel.BOOK_NOW)
    }
}

/*
 * Serializable place title data, with a distance in metres that defaults to 0.0 and the Affiliate
 * tied to the rating.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Affiliate
import java.io.Serializable

data class PoiTitleItem(
        val title: String,
        val type: String,
        val typeSpecificFact: String,
        val priceLevel: String,
        val distanceMeters: Double = 0.0,
        val ratingAffiliate: Affiliate
) : Serializable

/*
 * Row data for a tour's title. Rating, count and highlight default to zero or false.
 */
package com.garsavex.activities.placedetail.tour

import com.garsavex.models.TourProvider

data class TourTitleItem(
    val title: String,
    val url: String,
    val rating: Double = 0.0,
    val ratingCount: Int = 0,
    val isHighlight: Boolean = false,
    val provider: TourProvider
)

package com.garsavex.activities.placedetail.poi

import java.util.Date

/**
 * One review row of the place detail list: the short text is shown, the full text when read more
 * is tapped.
 */
data class ReviewItem(
        val userName: String,
        val created: Date?,
        val shortReview: String,
        val fullReview: String,
        val showReadMore: Boolean
)

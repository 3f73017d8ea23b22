/*
 * Forwards each clicked review item to the fragment's onReviewClick as a one-argument function.
 */
package com.garsavex.activities.placedetail.poi

internal class ReviewClick(private val fragment: PoiDetailFragmentB) : Function1<ReviewItem, Unit> {
    override fun invoke(p1: ReviewItem) {
        fragment.onReviewClick(p1)
    }
}

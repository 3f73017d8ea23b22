/*
 * Wraps the fragment's onAddReviewClick as a one-argument function, forwarding each add-review
 * item unchanged.
 */
package com.garsavex.activities.placedetail.poi

internal class AddReviewClick(private val fragment: PoiDetailFragmentB) : Function1<PoiAddReviewItem, Unit> {
    override fun invoke(p1: PoiAddReviewItem) {
        fragment.onAddReviewClick(p1)
    }
}

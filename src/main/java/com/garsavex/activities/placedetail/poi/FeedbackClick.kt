/*
 * Forwards each feedback item click to the fragment's onFeedbackClick as a plain function.
 */
package com.garsavex.activities.placedetail.poi

internal class FeedbackClick(private val fragment: PoiDetailFragmentB) : Function1<PoiFeedbackItem, Unit> {
    override fun invoke(p1: PoiFeedbackItem) {
        fragment.onFeedbackClick(p1)
    }
}

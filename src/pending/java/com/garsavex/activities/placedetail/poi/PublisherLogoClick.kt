package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Publisher

/**
 * Forwards a publisher logo tap, with its Publisher, to the fragment.
 */
internal class PublisherLogoClick(private val fragment: PoiDetailFragmentB) : Function1<Publisher, Unit> {
    override fun invoke(p1: Publisher) {
        fragment.onPublisherLogoClick(p1)
    }
}

/*
 * Forwards each maps-link item click to the fragment's onGoogleMapsLinkClick as a one-argument
 * function.
 */
package com.garsavex.activities.placedetail.poi

internal class GoogleMapsLinkClick(private val fragment: PoiDetailFragmentB) : Function1<GoogleMapsLinkItem, Unit> {
    override fun invoke(p1: GoogleMapsLinkItem) {
        fragment.onGoogleMapsLinkClick(p1)
    }
}

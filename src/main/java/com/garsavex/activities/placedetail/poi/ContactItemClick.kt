/*
 * Forwards each clicked contact item to the fragment's onContactItemClick as a one-argument
 * function.
 */
package com.garsavex.activities.placedetail.poi

internal class ContactItemClick(private val fragment: PoiDetailFragmentB) : Function1<ContactItem, Unit> {
    override fun invoke(p1: ContactItem) {
        fragment.onContactItemClick(p1)
    }
}

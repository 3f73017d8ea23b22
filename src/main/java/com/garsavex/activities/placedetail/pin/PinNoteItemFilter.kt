/*
 * Tests whether an item is a PinNoteItem; null yields false.
 */
package com.garsavex.activities.placedetail.pin

object PinNoteItemFilter : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean {
        return item is PinNoteItem
    }
}

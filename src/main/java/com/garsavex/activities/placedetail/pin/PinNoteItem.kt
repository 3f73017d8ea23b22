/*
 * Holds a pin's note text for display by PinNoteItemPlugin.
 */
package com.garsavex.activities.placedetail.pin

data class PinNoteItem(val notes: String)

/*
 * Declares a place identified by a PlaceId whose selection can be set, queried, enabled or
 * disabled, and locked.
 */
package com.garsavex.sscdisplay

import com.garsavex.activities.tripplanner.PlaceId

interface SscSelectablePlace {
    fun getPlaceId(): PlaceId
    fun setSelected(selected: Boolean, userInteraction: Boolean)
    fun isSelected(): Boolean
    fun setSelectionEnabled(selectionEnabled: Boolean)
    fun isSelectionEnabled(): Boolean
    fun setSelectionLocked(selectionLocked: Boolean)
}

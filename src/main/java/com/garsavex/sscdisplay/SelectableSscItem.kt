/*
 * Contract for a display item that can be selected, locked against selection changes, or have
 * selection disabled.
 */
package com.garsavex.sscdisplay

interface SelectableSscItem {

    var isSelectionEnabled: Boolean
    val isSelected: Boolean

    fun setSelected(selected: Boolean, userInteraction: Boolean = false)

    fun setSelectionLocked(selectionLocked: Boolean)
}

package com.garsavex.helpers

import android.content.Intent
import android.os.Bundle

import java.io.Serializable

/**
 * Helper class that can be used to drive selections in activities and fragments.
 * This class is agnostic about the type of entity that is being selected. It only keeps
 * track of the selection state and provides some useful functions for selection.
 * It can be serialized in order to travel between activities and fragments via intents.
 *
 *
 * The **preselected** items are passed when launching the intent. If nothing is
 * preselected then simply leave out this parameter.
 *
 *
 * The **selectionEnabled** flag indicates whether selection is enabled.
 * If selection is enabled, then the caller should continue to hand over the generated final
 * selection helper as an extra to the final result intent.
 *
 *
 * The **selectionMode** is one of the SELECTION_MODE_* constants.
 *
 *
 * The **noSelectionsWarning** denotes an optional warning that the UI shall present to users
 * when they accidentally attempt to confirm a selection but nothing was chosen. If empty
 * then this warning is disabled.
 */
class SelectionHelper<T : Serializable> constructor(
    /**
     * How many items are selectable.
     *
     * @return the selectionMode
     */
    @JvmField val selectionMode: Int,
    /**
     * If non-empty contains the items that were preselected during instantiation.
     *
     * @return the preselected
     */
    @JvmField val preselected: LinkedHashSet<T> = LinkedHashSet(),
    /**
     * String that shall be displayed to users when they accidentally tap confirm but did not select anything.
     * When empty, no warning is shown and the confirmation action is always permitted.
     *
     * @return the noSelectionWarning
     */
    @JvmField val noSelectionWarning: String = ""
) : Serializable {
    /**
     * Contains all selected items, starting out with the preselected ones.
     *
     * @return the selected
     */
    @JvmField
    val selected: LinkedHashSet<T>

    /**
     * Flag that indicates whether users can interact with the selectable items and select them.
     *
     * @return the selectionEnabled
     */
    @JvmField
    val selectionEnabled: Boolean

    /**
     * Saves this helper instance inside the passed state.
     *
     * @param bundle State where to write into.
     */
    fun saveState(bundle: Bundle) {
        // Stores the whole helper, including preselected and selected sets, so every element must
        // itself be serializable.
        bundle.putSerializable(KEY_SELECTION_HELPER, this)
    }

    /**
     * Adds this helper instance to the extras of the passed intent.
     *
     * @param intent Intent where to add the extra.
     */
    fun addToIntent(intent: Intent) {
        intent.putExtra(KEY_SELECTION_HELPER, this)
    }

    /**
     * Returns TRUE if a no selection warning shall be displayed.
     *
     * @return bool
     */
    fun shouldShowNoSelectionWarning(): Boolean {
        // The warning applies only when nothing is selected and a warning text was given; an empty
        // text disables it.
        return if (selected.isEmpty() && !"" .equals(noSelectionWarning)) {
            true
        } else {
            false
        }
    }

    /**
     * Toggles whether the passed item is selected or not.
     *
     * @param it Item that needs triggering.
     * @return TRUE if the item is currently selected
     */
    fun toggleSelection(it: T): Boolean {
        var selected = false
        // Removing first doubles as the membership test: a successful remove means the item was
        // selected and is now deselected, returning false.
        if (!this.selected.remove(it)) {
            selected = true
            // In single mode a newly added item replaces any earlier selection, so at most one
            // item stays selected.
            if (selectionMode == SELECTION_MODE_SINGLE) {
                this.selected.clear()
            }
            this.selected.add(it)
        }
        return selected
    }

    /**
     * Returns set of objects that were newly selected during this selection helper session.
     *
     * @return Set of new objects.
     */
    fun getNewlySelected(): LinkedHashSet<T> {
        // Copies selected so the removal below leaves the live selection untouched.
        val all: LinkedHashSet<T> = LinkedHashSet(selected)
        // Preselected items the user deselected are absent from selected and so never show up
        // here; only additions beyond the preselection remain. Example: preselected {a, b},
        // selected {b, c} gives {c}.
        all.removeAll(preselected)
        return all
    }

    companion object {
        /**
         * Key that is used to carry serialized instances of this helper between
         * instances.
         */
        const val KEY_SELECTION_HELPER = "KEY_SELECTION_HELPER"
        const val SELECTION_MODE_NONE = -1
        const val SELECTION_MODE_SINGLE = 1
        const val SELECTION_MODE_MULTIPLE = 2
        const val SELECTION_MODE_CONSERVATIVE_MULTIPLE = 3

        /**
         * Deserializes a produced helper class from an activity's or fragment's
         * result.
         *
         * @param intent Result intent containing the helper.
         * @return instance of the helper, or null if the intent carries none
         */
        @JvmStatic
        fun <T : Serializable> fromResult(intent: Intent): SelectionHelper<T>? {
            // Unchecked cast: the element type T is not verified, so a helper holding other
            // element types only fails when its items are used.
            return intent.getSerializableExtra(KEY_SELECTION_HELPER) as SelectionHelper<T>?
        }

        /**
         * Deserializes the helper from the arguments bundle.
         *
         * @param arguments Arguments bundle with the helper.
         * @return A new helper or the one contained inside the bundle.
         */
        @JvmStatic
        fun <T : Serializable> fromArguments(arguments: Bundle): SelectionHelper<T> {
            // A bundle without a helper yields a fresh helper with selection disabled rather than
            // null, so callers always get an instance.
            return arguments.getSerializable(KEY_SELECTION_HELPER) as SelectionHelper<T>?
                ?: SelectionHelper(SELECTION_MODE_NONE)
        }
    }

    /**
     * Creates a completely new instance of a selection helper.
     *
     * @param selectionMode           How many items are selectable.
     * @param preselected             If non-empty contains the items that were preselected.
     * @param noSelectionWarning      Warning shown when the user taps on the confirmation button
     * when nothing was selected.
     */
    init {
        // Copies preselected so toggling never alters the preselection, which getNewlySelected
        // compares against.
        selected = LinkedHashSet(preselected)
        // Every mode other than SELECTION_MODE_NONE enables selection, including
        // SELECTION_MODE_CONSERVATIVE_MULTIPLE.
        selectionEnabled = selectionMode != SELECTION_MODE_NONE
    }
}

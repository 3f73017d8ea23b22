/*
 * Shows the floating action button with the fragment's animation, but skips it if the fragment's
 * view is destroyed when this runs.
 */
package com.garsavex.helpers.filtering

import com.google.android.material.floatingactionbutton.FloatingActionButton

internal class SubcategoryFilterTabFragmentShowFab(private val button: FloatingActionButton, private val fragment: SubcategoryFilterTabFragment) : () -> Unit {
    override fun invoke() {
        if (!fragment.isViewDestroyed)
            fragment.animateShowFab(button)
    }
}

package com.garsavex.helpers

import android.view.View

/**
 * Exposes a found view and whether it has been looked up yet.
 */
interface LifecycleAwareFindView<out T: View> {

    /**
     * Returns the value.
     */
    val value: T
    /**
     * Returns `true` if this property has been initialized.
     */
    val isInitialized: Boolean
}

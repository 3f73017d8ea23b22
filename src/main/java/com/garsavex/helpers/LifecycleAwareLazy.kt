package com.garsavex.helpers

/**
 * Exposes a lazily created value and whether it exists yet.
 */
interface LifecycleAwareLazy<out T> {
    /**
     * Returns the value.
     */
    val value: T
    /**
     * Returns `true` if this property has been initialized.
     */
    val isInitialized: Boolean
}

/*
 * Builds the value on first read and puts the sentinel back on ON_DESTROY, so the next read after
 * destruction runs the initializer again. Because the sentinel marks the empty state, a null from
 * the initializer counts as a stored value. getValue lets the class act as a property delegate.
 */
package com.garsavex.helpers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.GenericLifecycleObserver
import kotlin.reflect.KProperty

/**
 * Like `lazy {}`, but the value is dropped when [lifecycle] is destroyed, so it holds nothing
 * (views, adapters, the fragment) past the end of its owner.
 */
fun <T> lifecycleAwareLazy(lifecycle: Lifecycle, initializer: () -> T): LifecycleAwareLazyImpl<T> =
    LifecycleAwareLazyImpl(lifecycle, initializer)

class LifecycleAwareLazyImpl<out T>(lifecycle: Lifecycle, private val initializer: () -> T) :
    LifecycleAwareLazy<T> {

    @Volatile
    private var _value: Any? = UninitializedValue

    init {
        lifecycle.addObserver(GenericLifecycleObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                _value = UninitializedValue
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    override val value: T
        get() = synchronized(this) {
            if (_value === UninitializedValue) {
                _value = initializer()
            }
            _value as T
        }

    override val isInitialized: Boolean
        get() = _value !== UninitializedValue

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
}

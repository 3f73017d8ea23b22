/*
 * Orders UserDevice values with swapped compareValues arguments, so a current device (true) sorts
 * before a non-current one (false).
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserDevice

import kotlin.comparisons.compareValues

// Puts the current device first
class DeviceCurrentComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as UserDevice).isCurrent, (a as UserDevice).isCurrent)
    }
}

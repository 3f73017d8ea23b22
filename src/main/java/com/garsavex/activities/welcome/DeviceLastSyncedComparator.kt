/*
 * Orders UserDevice values by lastSynced, newest first, by swapping compareValues arguments, so a
 * null lastSynced sorts last.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserDevice

import kotlin.comparisons.compareValues

// Descending by last sync time
class DeviceLastSyncedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as UserDevice).lastSynced, (a as UserDevice).lastSynced)
    }
}

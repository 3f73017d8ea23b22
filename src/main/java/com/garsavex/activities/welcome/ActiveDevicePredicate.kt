/*
 * Predicate that accepts a UserDevice only when its isActive flag is set.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserDevice

object ActiveDevicePredicate : (UserDevice) -> Boolean {
    override fun invoke(p: UserDevice) = p.isActive
}

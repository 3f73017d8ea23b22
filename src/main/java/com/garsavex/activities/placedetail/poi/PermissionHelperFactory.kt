/*
 * A singleton no-argument function that builds a new PermissionHelper on each call.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.helpers.PermissionHelper

internal object PermissionHelperFactory : () -> PermissionHelper {
    override fun invoke(): PermissionHelper = PermissionHelper()
}

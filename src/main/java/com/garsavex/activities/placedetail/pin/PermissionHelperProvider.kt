/*
 * A factory lambda that creates a new PermissionHelper on every call.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.helpers.PermissionHelper

internal val PermissionHelperProvider = { PermissionHelper() }

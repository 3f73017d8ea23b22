/*
 * Bottom sheet description: a main view, optional expanded and collapsed views, and a scroll-hide
 * flag.
 */
package com.garsavex.activities.placedetail

import android.view.View

data class PlaceDetailBottomSheetSpec(
    val view: View,
    val expandedView: View? = null,
    val collapsedView: View? = null,
    val showHideOnScroll: Boolean = false
)

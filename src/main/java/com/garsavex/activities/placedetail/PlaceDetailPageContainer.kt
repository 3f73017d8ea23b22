/*
 * Host that a page calls to show its FAB, header view or bottom sheet; each call passes the
 * requesting page.
 */
package com.garsavex.activities.placedetail

import android.view.View

import androidx.annotation.DrawableRes

interface PlaceDetailPageContainer {
    fun showFab(@DrawableRes iconResId: Int, page: PlaceDetailPage)
    fun showHeaderView(view: View, page: PlaceDetailPage)
    fun showBottomSheet(sheet: PlaceDetailBottomSheetSpec?, page: PlaceDetailPage)
}

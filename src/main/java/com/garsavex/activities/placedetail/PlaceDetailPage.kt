package com.garsavex.activities.placedetail

import android.view.View

import androidx.annotation.DrawableRes

/**
 * A page may leave its header, bottom sheet and fab null and reports its own load state.
 */
interface PlaceDetailPage
{
    val title: String

    val headerView: View?
    val bottomSheet: PlaceDetailBottomSheetSpec?

    @get:DrawableRes val fabIconResId: Int?

    val isDataLoaded: Boolean

    fun setPlaceDetailPager(pageContainer: PlaceDetailPageContainer)
    fun onFabClick()
}

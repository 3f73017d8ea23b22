/*
 * Contract for one place-detail page: it supplies a title and an optional header, bottom sheet and
 * FAB icon, and it receives its container and FAB taps.
 */
package com.garsavex.activities.placedetail

import android.view.View

import androidx.annotation.DrawableRes

interface PlaceDetailPage
{
    fun getTitle(): String

    fun getHeaderView(): View?
    fun getBottomSheet(): PlaceDetailBottomSheetSpec?

    @DrawableRes fun getFabIconResId(): Int?

    fun isDataLoaded(): Boolean

    fun setPlaceDetailPager(pageContainer: PlaceDetailPageContainer)
    fun onFabClick()
}

/*
 * Callback through which a FilterOptionsPresenter reports its new title.
 */
package com.garsavex.helpers.filtering

interface PlaceFilterPresenterTitleChangeListener {

    fun onTitleChanged(presenter: FilterOptionsPresenter, title: String)
}

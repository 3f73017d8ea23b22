/*
 * Applies a freshly loaded item list to the trip overview screen, but only while the fragment is
 * attached and its view still exists. It hides the progress UI, swaps the adapter data and stores
 * the last sequence. It then refreshes the menu and snackbar and schedules tutorials, a scroll to
 * the end and tour tips.
 */
package com.garsavex.activities.tripplanner

import android.view.View
import com.garsavex.extensions.android.view.post
import kotlin.jvm.internal.Ref

internal class RefreshListLoad(val refreshList: RefreshListTask, val items: ArrayList<Any>, val lastSequence: Ref.IntRef, val tourTipsEnabled: Boolean) {
    fun invoke() {
        // Skipping when the view is gone avoids touching destroyed views after a late result.
        if (!refreshList.fragment.isViewDestroyed && refreshList.fragment.isAdded) {
            refreshList.fragment.loadingIndicator.visibility = View.GONE
            refreshList.fragment.swipeRefreshLayout.setRefreshing(false)

            // The count and last item are read before setData so the old and new lists can be
            // compared.
            val itemCount = refreshList.fragment.adapter.itemCount
            val newItemCount = items.size
            val lastOld = if (!refreshList.fragment.adapter.items.isEmpty()) refreshList.fragment.adapter.items.last() else null
            val lastNew = if (!items.isEmpty()) items.last() else null

            refreshList.fragment.adapter.setData(items)
            refreshList.fragment.adapter.notifyDataSetChanged()

            refreshList.fragment.lastSequence = lastSequence.element
            refreshList.fragment.activity!!.invalidateOptionsMenu()
            refreshList.fragment.updateUndoOptimizationSnackBar()
            refreshList.fragment.recyclerView.post(1000L) {
                refreshList.fragment.showAddPlacesTutorialIfNeeded()
                refreshList.fragment.showOptimizationTutorialIfNeeded()
            }

            // Scroll to the end when new places were appended
            if (lastOld != null && lastNew != null && lastOld != lastNew && newItemCount > itemCount) {
                refreshList.fragment.recyclerView.post(500L) {
                    // Reads the adapter count after setData, so 5 items scroll to position 4.
                    refreshList.fragment.recyclerView.scrollToPosition(refreshList.fragment.adapter.itemCount - 1)
                }
            }

            if (!refreshList.fragment.tourTipsLoaded && tourTipsEnabled) {
                refreshList.fragment.loadTourTipsAsync()
            }
        }
    }
}

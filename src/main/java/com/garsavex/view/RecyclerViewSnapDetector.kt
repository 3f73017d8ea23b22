/*
 * Watches a RecyclerView's scrolling and, whenever scrolling becomes idle, asks the SnapHelper for
 * the snapped view and passes its adapter position to each registered callback in the order added.
 * selectedPosition keeps the most recent result between snaps.
 */
package com.garsavex.view

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.garsavex.helpers.TwLog

class RecyclerViewSnapDetector(val recyclerView: RecyclerView, val snapHelper: SnapHelper) {
    var selectedPosition: Int = 0
    private val listeners = mutableListOf<(Int) -> Unit>()

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val snapView = snapHelper.findSnapView(recyclerView.layoutManager)
                    snapView?.let {
                        // The position becomes -1 when there is no layout manager; listeners are
                        // then skipped, but selectedPosition still holds the -1.
                        selectedPosition = recyclerView.layoutManager?.getPosition(snapView) ?: -1

                        if (selectedPosition == -1) {
                            return
                        }

                        TwLog.i("Snapped Item Position:", "" + selectedPosition)
                        listeners.forEach({ x -> x(selectedPosition) })
                    }
                }
            }
        })
    }

    fun addOnSnapListener(listener: (Int) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Removal uses equality, so pass the same function instance that was added.
     */
    fun removeOnSnapListener(listener: (Int) -> Unit) {
        listeners.remove(listener)
    }
}

/*
 * Adapts a plain callback to SwipeRefreshLayout, running it on each pull-to-refresh gesture.
 */
package com.garsavex.activities.tripplanner

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshListener(private val function: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        function.invoke()
    }
}

/*
 * Forwards each SwipeRefreshLayout refresh event to the no-argument function given at
 * construction.
 */
package com.garsavex.activities.welcome

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshListener(private val function: () -> Unit)
    : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        function()
    }

}

/*
 * Wraps a no-argument lambda as a SwipeRefreshLayout listener, calling it on each refresh gesture.
 */
package com.garsavex.activities.tripplanner

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshListenerAdapter(private val function: () -> Unit) : SwipeRefreshLayout.OnRefreshListener
{
    override fun onRefresh()
    {
        function.invoke()
    }
}

/*
 * Defines how one kind of list item is matched, given a holder and layout, and bound; the adapter
 * calls bindHolder, which casts to the plugin's own holder and item types.
 */
package com.garsavex.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

interface ItemPlugin<S : RecyclerView.ViewHolder, T> {
    fun bindHolder(holder: RecyclerView.ViewHolder, item: Any) {
        @Suppress("UNCHECKED_CAST")
        onBindHolder(holder as S, item as T)
    }

    val layoutResId: Int
    fun getSpanSize(spanCount: Int): Int = spanCount

    fun isFor(holder: RecyclerView.ViewHolder): Boolean
    fun isFor(item: Any): Boolean
    fun newHolder(view: View): S
    fun onBindHolder(holder: S, item: T)
    fun onViewRecycled(holder: RecyclerView.ViewHolder) {}
}

/*
 * Provides a generic plugin that claims items by runtime class, inflates a given layout and can
 * set a click handler; holders are matched back to it by the layout id they store.
 */
package com.garsavex.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SimpleItemPlugin<T>(
        private val type: Class<T>,
        override val layoutResId: Int,
        private val fullWidth: Boolean = true,
        private val onClick: ((T) -> Unit)? = null
) : ItemPlugin<SimpleItemPlugin.SimpleItemHolder, T> {
    class SimpleItemHolder(view: View, val layoutResId: Int) : RecyclerView.ViewHolder(view)

    override fun newHolder(view: View): SimpleItemHolder {
        return SimpleItemHolder(view, layoutResId)
    }

    override fun isFor(item: Any): Boolean {
        return type.isInstance(item)
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        // A holder from another SimpleItemPlugin with a different layout is not claimed.
        return (holder as? SimpleItemHolder)?.layoutResId == layoutResId
    }

    override fun getSpanSize(spanCount: Int): Int {
        // With spanCount 3, full width gives 3 spans and otherwise 1.
        return if (fullWidth) spanCount else 1
    }

    override fun onBindHolder(holder: SimpleItemHolder, item: T) {
        onClick?.let { func ->
            holder.itemView.setOnClickListener {
                func(item)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // do nothing
    }
}

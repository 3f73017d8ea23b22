/*
 * Turns a VerticalSpaceItem into an empty full-span row whose height equals the item's sizePx.
 * newHolder sets fresh layout params once, and onBindHolder then only changes their height.
 */
package com.garsavex.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class VerticalSpaceItemPlugin :
    ItemPlugin<VerticalSpaceItemPlugin.VerticalSpaceItemHolder, VerticalSpaceItem> {
  override val layoutResId = R.layout.vertical_space_item

  override fun newHolder(view: View) =
      VerticalSpaceItemHolder(view).apply {
        itemView.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
      }

  override fun isFor(item: Any) = item is VerticalSpaceItem

  override fun isFor(holder: RecyclerView.ViewHolder) = holder is VerticalSpaceItemHolder

  override fun onBindHolder(holder: VerticalSpaceItemHolder, item: VerticalSpaceItem) {
    // The params object is changed in place, so an item with sizePx 24 yields a row 24 pixels
    // tall, and a recycled holder takes the new item's height.
    holder.itemView.layoutParams.height = item.sizePx
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) = Unit

  override fun getSpanSize(spanCount: Int): Int = spanCount

  class VerticalSpaceItemHolder(view: View) : RecyclerView.ViewHolder(view)
}

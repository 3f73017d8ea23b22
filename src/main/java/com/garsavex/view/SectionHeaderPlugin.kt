/*
 * Binds SectionHeader items into title rows that span a whole grid row, with one text color, side
 * padding and click callback shared by all headers. The adapter matches items and holders through
 * the two isFor checks and then calls onBindHolder.
 */
package com.garsavex.view

import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class SectionHeaderPlugin(
    @ColorInt private val color: Int,
    private val paddingSides: Int,
    private val onClick: (SectionHeader) -> Unit = {},
) : ItemPlugin<SectionHeaderPlugin.SectionHeaderHolder, SectionHeader> {
  override val layoutResId: Int = R.layout.section_header_item

  override fun newHolder(view: View): SectionHeaderHolder = SectionHeaderHolder(view)

  override fun isFor(item: Any): Boolean = item is SectionHeader

  override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
    return holder is SectionHeaderHolder
  }

  override fun onBindHolder(holder: SectionHeaderHolder, item: SectionHeader) {
    // The listener is replaced on every bind, so a recycled holder reports the item it shows now
    // rather than an earlier one.
    holder.itemView.setOnClickListener { onClick(item) }
    // Only left and right padding come from the constructor; top and bottom keep whatever the
    // inflated layout set.
    holder.itemView.setPadding(
        paddingSides,
        holder.itemView.paddingTop,
        paddingSides,
        holder.itemView.paddingBottom,
    )
    holder.title.setTextColor(color)
    holder.title.text = item.name
  }

  override fun getSpanSize(spanCount: Int): Int = spanCount

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) = Unit

  class SectionHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById<TextView>(R.id.title)!!
  }
}

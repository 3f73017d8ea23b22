/*
 * Shows a VerticalFullBleedDivider as a divider row inflated from its layout, spanning the full
 * grid width. Binding and recycling do nothing because the item carries no data to apply.
 */
package com.garsavex.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class VerticalFullBleedDividerPlugin :
    ItemPlugin<VerticalFullBleedDividerPlugin.VerticalFullBleedDividerHolder,
        VerticalFullBleedDivider,> {
  override val layoutResId: Int = R.layout.vertical_full_bleed_divider

  override fun newHolder(view: View) = VerticalFullBleedDividerHolder(view)

  override fun isFor(item: Any) = item is VerticalFullBleedDivider

  override fun isFor(holder: RecyclerView.ViewHolder) = holder is VerticalFullBleedDividerHolder

  override fun onBindHolder(
      holder: VerticalFullBleedDividerHolder,
      item: VerticalFullBleedDivider,
  ) = Unit

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) = Unit

  override fun getSpanSize(spanCount: Int): Int = spanCount

  class VerticalFullBleedDividerHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The !! makes holder creation fail at once if the layout has no view with the divider id.
     */
    val divider: View = view.findViewById<View>(R.id.divider)!!
  }
}

/*
 * Shows a VerticalInsetDivider as a full-span row built from the same layout as the full-bleed
 * divider, indenting the line at its start by the item's insetPx. The holder gives the line new
 * margin layout params when it is created, so each bind only has to change the start margin.
 */
package com.garsavex.view

import android.view.View
import android.view.ViewGroup
import androidx.core.view.MarginLayoutParamsCompat
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.dpToPx

class VerticalInsetDividerPlugin :
    ItemPlugin<VerticalInsetDividerPlugin.VerticalInsetDividerHolder, VerticalInsetDivider> {
  override val layoutResId: Int = R.layout.vertical_full_bleed_divider

  override fun newHolder(view: View) = VerticalInsetDividerHolder(view)

  override fun isFor(item: Any) = item is VerticalInsetDivider

  override fun isFor(holder: RecyclerView.ViewHolder) = holder is VerticalInsetDividerHolder

  override fun onBindHolder(holder: VerticalInsetDividerHolder, item: VerticalInsetDivider) {
    // This cast holds because the holder installed MarginLayoutParams on the divider when it was
    // created.
    val layoutParams = holder.divider.layoutParams as ViewGroup.MarginLayoutParams
    MarginLayoutParamsCompat.setMarginStart(layoutParams, item.insetPx)
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) = Unit

  override fun getSpanSize(spanCount: Int): Int = spanCount

  class VerticalInsetDividerHolder(view: View) : RecyclerView.ViewHolder(view) {
    // Full-width, 1dp high divider whose start margin is set per item
    val divider: View =
        view.findViewById<View>(R.id.divider)!!.apply {
          // One dp converted to pixels for this screen, used as the line height.
          val px = context.dpToPx(1f)
          layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, px)
        }
  }
}

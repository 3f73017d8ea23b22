/*
 * Binds facility-type list items as tappable tag chips whose look follows the enabled flag.
 * Enabled items get a filled background with white text, and disabled ones get an outline with
 * text in highlightColor. A tap passes the bound item to onClick.
 */
package com.garsavex.helpers.filtering

import android.graphics.Color
import android.view.View

import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class FacilityTypeTagPlugin(
  @ColorInt private val highlightColor: Int,
  private val onClick: (FacilityTypeListItem) -> Unit = {}
) : ItemPlugin<FilterTagHolder, FacilityTypeListItem> {

  override val layoutResId = R.layout.text_tag_item

  override fun newHolder(view: View) = FilterTagHolder(view, highlightColor)

  override fun isFor(item: Any) = item is FacilityTypeListItem

  override fun isFor(holder: RecyclerView.ViewHolder) = holder is FilterTagHolder

  override fun onBindHolder(holder: FilterTagHolder, item: FacilityTypeListItem) {
    holder.text.setOnClickListener { onClick(item) }
    holder.text.text = item.type.name
    // highlightColor is also the tint the holder applies to the background image.
    holder.text.setTextColor(if (item.enabled) Color.WHITE else highlightColor)
    holder.background.setImageResource(
        if (item.enabled) R.drawable.rectangle_white_rounded_corners
        else R.drawable.rectangle_outline_white_rounded_corners
    )
    holder.text.setBackgroundResource(
        if (item.enabled) R.drawable.selector_overlay_rounded_rectangle_dark
        else R.drawable.selector_overlay_rounded_rectangle_light
    )
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
  }

  // Each tag takes a single span, so several fit in one row.
  override fun getSpanSize(spanCount: Int) = 1

}

/*
 * Renders LocationTypeListItem entries as tappable tag chips in a RecyclerView adapter made of
 * ItemPlugin instances: the adapter picks this plugin through the two isFor checks, inflates
 * text_tag_item into a FilterTagHolder, then calls onBindHolder for each item. Enabled items use
 * white text over the filled rounded rectangle and the dark overlay selector; disabled ones use
 * highlightColor text over the outline and the light selector.
 */
package com.garsavex.helpers.filtering

import android.graphics.Color
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class LocationTypeTagPlugin(
    @ColorInt private val highlightColor: Int,
    private val onClick: ((LocationTypeListItem) -> Unit) = {}
) : ItemPlugin<FilterTagHolder, LocationTypeListItem> {

    override val layoutResId = R.layout.text_tag_item

    override fun newHolder(view: View) = FilterTagHolder(view, highlightColor)

    override fun isFor(item: Any) = item is LocationTypeListItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is FilterTagHolder

    override fun onBindHolder(holder: FilterTagHolder, item: LocationTypeListItem) {
        // The listener is reassigned on every bind, so a recycled holder reports the item it shows
        // now, not an earlier one.
        holder.text.setOnClickListener { onClick(item) }

        holder.text.text = item.type.name
        holder.text.setTextColor(if (item.enabled) Color.WHITE else highlightColor)
        holder.background.setImageResource(if (item.enabled) R.drawable.rectangle_white_rounded_corners else R.drawable.rectangle_outline_white_rounded_corners)
        holder.text.setBackgroundResource(if (item.enabled) R.drawable.selector_overlay_rounded_rectangle_dark else R.drawable.selector_overlay_rounded_rectangle_light)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    }

    // Each tag fills one span of the grid.
    override fun getSpanSize(spanCount: Int) = 1
}

/*
 * Binds TextFactFilterItem values into FilterTagHolder tags through the ItemPlugin interface.
 * isFor picks this plugin by item or holder type, newHolder builds the holder from text_tag_item,
 * and onBindHolder styles it. An enabled item shows white text on a filled white shape; a disabled
 * one shows highlight-colored text inside a white outline.
 */
package com.garsavex.helpers.filtering

import android.graphics.Color
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class TextFactTagPlugin(
    @ColorInt private val highlightColor: Int,
    private val onClick: (TextFactFilterItem) -> Unit = {}
) : ItemPlugin<FilterTagHolder, TextFactFilterItem> {

    override val layoutResId = R.layout.text_tag_item

    override fun newHolder(view: View) = FilterTagHolder(view, highlightColor)
    override fun isFor(item: Any) = item is TextFactFilterItem
    override fun isFor(holder: RecyclerView.ViewHolder) = holder is FilterTagHolder

    override fun onBindHolder(holder: FilterTagHolder, item: TextFactFilterItem) {
        // The listener is replaced on every bind, so a recycled holder reports the item it
        // currently shows.
        holder.text.setOnClickListener { onClick.invoke(item) }
        holder.text.text = item.formattedValue
        holder.text.setTextColor(if (item.enabled) Color.WHITE else highlightColor)
        holder.background.setImageResource(if (item.enabled) R.drawable.rectangle_white_rounded_corners else R.drawable.rectangle_outline_white_rounded_corners)
        holder.text.setBackgroundResource(if (item.enabled) R.drawable.selector_overlay_rounded_rectangle_dark else R.drawable.selector_overlay_rounded_rectangle_light)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}
    override fun getSpanSize(spanCount: Int): Int = 1
}

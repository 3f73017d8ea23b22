/*
 * Renders a PoiTagsItem as a full-width row. The plugin claims PoiTagsItem objects and its own
 * holder type. The header text is fixed when the holder is built, and binding only rewrites the
 * tag list.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class PoiTagsItemPlugin : ItemPlugin<PoiTagsItemPlugin.PoiTagsItemHolder, PoiTagsItem> {
    override fun isFor(item: Any): Boolean =
            item is PoiTagsItem

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean =
            holder is PoiTagsItemHolder

    override fun onBindHolder(holder: PoiTagsItemHolder, item: PoiTagsItem) {
        // The tags ["beach", "quiet"] become "beach, quiet", and an empty list gives empty text.
        holder.tags.text = item.tags.joinToString(", ")
    }

    /**
     * Nothing needs releasing, because binding only sets text.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // NO-OP
    }

    override val layoutResId: Int
        get() = R.layout.poi_tags_item

    /**
     * Returning the grid's full span count makes this row fill the whole width.
     */
    override fun getSpanSize(spanCount: Int): Int = spanCount

    override fun newHolder(view: View): PoiTagsItemHolder =
            PoiTagsItemHolder(view)

    class PoiTagsItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The header is set once at creation because it never depends on the bound item.
        val header: TextView = view.findViewById<TextView>(R.id.header)!!.also {
            it.text = it.context.getString(R.string.common_frequently_mentioned)
        }
        val tags: TextView = view.findViewById<TextView>(R.id.tags)!!
    }
}

/*
 * Turns a PlaceHeaderItem into a full-width header row whose TextView shows the item's text. The
 * holder adds regular padding on three sides when it is created.
 */
package com.garsavex.activities.placedetail

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.dimensionPx

class PlaceHeaderItemPlugin :
    ItemPlugin<PlaceHeaderItemPlugin.PlaceHeaderItemHolder, PlaceHeaderItem>
{
    override val layoutResId = R.layout.place_header_item

    override fun isFor(item: Any): Boolean {
        return item is PlaceHeaderItem
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is PlaceHeaderItemHolder
    }

    override fun onBindHolder(holder: PlaceHeaderItemHolder, item: PlaceHeaderItem) {
        holder.header.text = item.text
    }

    override fun newHolder(view: View): PlaceHeaderItemHolder {
        return PlaceHeaderItemHolder(view)
    }

    /**
     * Spans all columns, so in a grid the header occupies a whole row.
     */
    override fun getSpanSize(spanCount: Int): Int {
        return spanCount
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Do nothing
    }

    class PlaceHeaderItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: TextView = view.findViewById<TextView>(R.id.header)!!.apply {
            // Padding is set once per holder: left, top and right get padding_regular, while
            // bottom keeps the layout's own value.
            val padding = context.dimensionPx(R.dimen.padding_regular)
            setPadding(padding, padding, padding, paddingBottom)
        }
    }
}

/*
 * Renders an ElneViaAddress as a full-width text row that reports taps through onClick.
 * showAddress picks between the address words and a fixed label. Because it is a var, changing it
 * only affects rows bound afterwards.
 */
package com.garsavex.activities.placedetail

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.location.ElneViaAddress

class PlaceElneViaItemPlugin(
    var showAddress: Boolean = false,
    private val onClick: (ElneViaAddress) -> Unit
) : ItemPlugin<PlaceElneViaItemPlugin.PlaceElneViaItemHolder, ElneViaAddress> {
    override val layoutResId: Int = R.layout.poi_detail_w3w_item

    /**
     * Returning spanCount makes the row take every column of a grid layout.
     */
    override fun getSpanSize(spanCount: Int): Int = spanCount

    override fun newHolder(view: View): PlaceElneViaItemHolder =
        PlaceElneViaItemHolder(view)

    override fun onBindHolder(holder: PlaceElneViaItemHolder, item: ElneViaAddress) {
        holder.itemView.setOnClickListener { onClick(item) }
        // When showAddress is false, the row shows elnevia_address_fact_label instead of the
        // words, and a tap still passes the full address.
        holder.text.text = if (showAddress) {
            item.words
        } else {
            holder.text.context.getString(R.string.elnevia_address_fact_label)
        }
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean =
        holder is PlaceElneViaItemHolder

    override fun isFor(item: Any): Boolean = item is ElneViaAddress

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Nothing todo
    }

    class PlaceElneViaItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById<TextView>(R.id.text)!!
    }
}

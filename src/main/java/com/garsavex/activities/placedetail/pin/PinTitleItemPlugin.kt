/*
 * Binds a pin's title row: the plugin inflates pin_title_item, and the holder finds the title and
 * subtitle views once. Each bind then sets the click callback, the title and a distance subtitle
 * that collapses when it has no text.
 */
package com.garsavex.activities.placedetail.pin

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.DistanceFormatter
import com.garsavex.helpers.DistanceUnit

class PinTitleItemPlugin(
        private val distanceFormatter: DistanceFormatter,
        private val onClick: (PinTitleItem) -> Unit
) : ItemPlugin<PinTitleItemPlugin.PinTitleItemHolder, PinTitleItem> {
    override val layoutResId = R.layout.pin_title_item

    override fun newHolder(view: View) = PinTitleItemHolder(view)

    override fun isFor(item: Any) = item is PinTitleItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is PinTitleItemHolder

    override fun onBindHolder(holder: PinTitleItemHolder, item: PinTitleItem) {
        // The listener is replaced on every bind, so a reused holder reports its current item
        // rather than the one it showed before.
        holder.itemView.setOnClickListener { onClick(item) }

        holder.title.text = item.title
        holder.subtitle.text = if (item.distanceMeters > 0) distanceFormatter.format(item.distanceMeters, DistanceUnit.METERS) else ""
        holder.subtitle.visibility = if (holder.subtitle.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Returning the whole span count makes this row take the full grid width.
     */
    override fun getSpanSize(spanCount: Int) = spanCount

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}

    class PinTitleItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
    }
}

/*
 * Shows a tour info row in a RecyclerView list. The two isFor checks accept only TourInfoItem
 * entries and TourInfoHolder holders. newHolder wraps a view inflated from actionable_fact_item.
 * onBindHolder copies the item's icon resource and text value into that holder.
 */
package com.garsavex.activities.placedetail.tour

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class TourInfoItemPlugin : ItemPlugin<TourInfoItemPlugin.TourInfoHolder, TourInfoItem> {
    override val layoutResId: Int = R.layout.actionable_fact_item

    override fun newHolder(view: View) = TourInfoHolder(view)

    override fun isFor(item: Any) = item is TourInfoItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is TourInfoHolder

    override fun onBindHolder(holder: TourInfoHolder, item: TourInfoItem) {
        holder.icon.setImageResource(item.iconResId)
        holder.text.text = item.value
    }

    /**
     * Looks up both views once, when the holder is created, so every later bind reuses them. The
     * !! makes a layout that lacks either id fail here, not during binding.
     */
    class TourInfoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text = view.findViewById<TextView>(R.id.text)!!
        val icon = view.findViewById<ImageView>(R.id.icon)!!
    }
}

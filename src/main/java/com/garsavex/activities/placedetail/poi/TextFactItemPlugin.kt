/*
 * Shows a TextFactItem as one full-width row, with its type as the caption and its values on one
 * comma-separated line. It serves an adapter that selects plugins through the isFor checks.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class TextFactItemPlugin : ItemPlugin<TextFactItemPlugin.TextFactItemHolder, TextFactItem> {

    override val layoutResId: Int = R.layout.poi_text_fact_item
    override fun newHolder(view: View): TextFactItemHolder = TextFactItemHolder(view)

    override fun isFor(item: Any): Boolean = item is TextFactItem
    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is TextFactItemHolder

    override fun onBindHolder(holder: TextFactItemHolder, item: TextFactItem) {
        holder.type.text = item.type
        // A list such as ["Wi-Fi", "Parking"] reads "Wi-Fi, Parking", and an empty list leaves the
        // value blank.
        holder.value.text = item.values.joinToString(", ")
    }

    override fun getSpanSize(spanCount: Int): Int = spanCount

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    }

    class TextFactItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Throws when the holder is created if the layout lacks either id.
         */
        val type = view.findViewById<TextView>(R.id.type)!!
        val value = view.findViewById<TextView>(R.id.value)!!
    }
}

/*
 * Lets an ItemPlugin-based RecyclerView adapter show FlowingTextItem entries. isFor matches items
 * and holders by type, newHolder wraps the inflated flowing_text_item view, and onBindHolder
 * copies the item's text into the holder's TextView.
 */
package com.garsavex.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class FlowingTextItemPlugin : ItemPlugin<FlowingTextItemPlugin.FlowingTextItemHolder, FlowingTextItem> {
    override val layoutResId: Int = R.layout.flowing_text_item

    override fun newHolder(view: View) = FlowingTextItemHolder(view)

    override fun isFor(item: Any) = item is FlowingTextItem
    override fun isFor(holder: RecyclerView.ViewHolder) = holder is FlowingTextItemHolder
    override fun onBindHolder(holder: FlowingTextItemHolder, item: FlowingTextItem) {
        holder.text.text = item.text
    }

    class FlowingTextItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The TextView is looked up once when the holder is created.
         */
        val text = view.findViewById<TextView>(R.id.text)!!
    }
}

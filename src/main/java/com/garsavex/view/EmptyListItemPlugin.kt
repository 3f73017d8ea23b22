/*
 * Lets an ItemPlugin-based RecyclerView adapter show EmptyListItem rows. Both isFor overloads
 * claim only this plugin's item and holder types. newHolder wraps a view of the empty_list_message
 * layout, and onBindHolder copies the item's message into its text view.
 */
package com.garsavex.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class EmptyListItemPlugin : ItemPlugin<EmptyListItemPlugin.EmptyListItemHolder, EmptyListItem>{

    override val layoutResId: Int = R.layout.empty_list_message

    override fun newHolder(view: View): EmptyListItemHolder {
        return EmptyListItemHolder(view)
    }

    override fun isFor(item: Any): Boolean {
        return item is EmptyListItem
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is EmptyListItemHolder
    }

    override fun onBindHolder(holder: EmptyListItemHolder, item: EmptyListItem) {
        holder.message.text=item.message
    }

    class EmptyListItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes holder creation fail at once if the view has no text id.
         */
        val message = view.findViewById<TextView>(R.id.text)!!
    }

}

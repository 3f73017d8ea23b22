/*
 * Shows the container upsell row in the plugin-based list. The adapter picks this plugin by item
 * or holder type and inflates the row layout. Binding sets the message and makes the whole row
 * pass its guide to the click callback given at construction.
 */
package com.garsavex.activities.phrasebook

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.Guide

class PhrasebookContainerUpsellItemPlugin(private val onClick: (Guide) -> Unit) : ItemPlugin<PhrasebookContainerUpsellItemPlugin.PhrasebookContainerUpsellItemHolder, PhrasebookContainerUpsellItem> {
    class PhrasebookContainerUpsellItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val message = view.findViewById<TextView>(R.id.message)!!
    }

    override val layoutResId: Int = R.layout.phrasebook_container_upsell_item
    override fun newHolder(view: View) = PhrasebookContainerUpsellItemHolder(view)
    override fun isFor(item: Any) = item is PhrasebookContainerUpsellItem
    override fun isFor(holder: RecyclerView.ViewHolder) = holder is PhrasebookContainerUpsellItemHolder
    override fun onBindHolder(holder: PhrasebookContainerUpsellItemHolder, item: PhrasebookContainerUpsellItem) {
        // The listener is set again at every bind, so a recycled row always reports the guide of
        // the item it now shows.
        holder.itemView.setOnClickListener { onClick(item.guide) }
        holder.message.text = item.message
    }
}

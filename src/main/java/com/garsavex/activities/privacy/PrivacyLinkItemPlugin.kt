/*
 * Renders privacy link items as rows that show the title and pass the tapped item, including its
 * url, to the supplied callback; isFor matches only link items and their holders.
 */
package com.garsavex.activities.privacy

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class PrivacyLinkItemPlugin(private val onClick: (item: PrivacyLinkItem) -> Unit)
    : ItemPlugin<PrivacyLinkItemPlugin.PrivacyLinkItemHolder, PrivacyLinkItem> {

    override val layoutResId: Int = R.layout.privacy_link_item

    override fun newHolder(view: View) = PrivacyLinkItemHolder(view)

    override fun isFor(item: Any) = item is PrivacyLinkItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is PrivacyLinkItemHolder

    override fun onBindHolder(holder: PrivacyLinkItemHolder, item: PrivacyLinkItem) {
        holder.itemView.setOnClickListener { onClick(item) }
        holder.title.text = item.title
    }

    class PrivacyLinkItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes holder creation fail when the layout has no title view.
         */
        val title = view.findViewById<TextView>(R.id.title)!!
    }
}

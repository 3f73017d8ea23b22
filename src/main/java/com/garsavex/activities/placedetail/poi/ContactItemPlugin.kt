/*
 * Binds contact rows, one per ContactItem, each with an icon and a line of text. A fact row takes
 * its icon from a type-id table and shows the fact's value. A wiki row shows a fixed icon and
 * online or offline wording. Tapping any row passes its item to the supplied callback.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.FactType
import com.garsavex.network.NetworkManager

class ContactItemPlugin(
        private val onClickListener: (ContactItem) -> Unit
) : ItemPlugin<ContactItemPlugin.ActionableFactItemHolder, ContactItem> {
    override val layoutResId = R.layout.actionable_fact_item

    override fun newHolder(view: View) = ActionableFactItemHolder(view)

    override fun isFor(item: Any) = item is ContactItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is ActionableFactItemHolder

    override fun onBindHolder(holder: ActionableFactItemHolder, item: ContactItem) {
        // The listener is set on each bind, so a reused holder reports the item it now shows.
        holder.itemView.setOnClickListener { onClickListener(item) }

        if (item is FactContactItem) {
            // Type ids missing from the table fall back to R.drawable.empty, so an unmapped fact
            // shows a blank icon but keeps its text.
            holder.icon.setImageResource(FACT_TYPE_ICON_MAPPING[item.fact.typeId] ?: R.drawable.empty)
            holder.text.text = item.fact.value
        } else if (item is WikiContactItem) {
            holder.icon.setImageResource(R.drawable.ic_wikipedia_white_24dp)
            // Connectivity is read only at bind time, so the wording stays as it is until the row
            // is bound again.
            holder.text.setText(
                    if (NetworkManager.getInstance().isActiveNetworkConnected())
                        R.string.poi_detail_wikipedia_fact
                    else
                        R.string.poi_detail_wikipedia_fact_offline)
        }
    }

    override fun getSpanSize(spanCount: Int) = spanCount

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}

    class ActionableFactItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val text: TextView = view.findViewById(R.id.text)
    }

    companion object {
        /**
         * Keyed by FactType id rather than the enum, to match the fact's typeId field; four types
         * have icons.
         */
        private val FACT_TYPE_ICON_MAPPING = mapOf(
                FactType.ADDRESS.id to R.drawable.ic_place_black_24dp,
                FactType.TELEPHONE.id to R.drawable.ic_phone_black_24dp,
                FactType.EMAIL.id to R.drawable.ic_email_black_24dp,
                FactType.EXTERNAL_LINK.id to R.drawable.ic_public_white_24dp)
    }
}

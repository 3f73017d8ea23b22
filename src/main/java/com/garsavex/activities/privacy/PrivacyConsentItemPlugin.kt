/*
 * Renders consent items as list rows: isFor matches PrivacyConsentItem and its holder, newHolder
 * looks up the title and switch views, and onBindHolder fills them and routes a row tap to the
 * callback.
 */
package com.garsavex.activities.privacy

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class PrivacyConsentItemPlugin(private val onClick: (item: PrivacyConsentItem) -> Unit) :
        ItemPlugin<PrivacyConsentItemPlugin.PrivacyConsentItemHolder, PrivacyConsentItem> {

    override val layoutResId: Int = R.layout.privacy_consent_item

    override fun newHolder(view: View) = PrivacyConsentItemHolder(view)

    override fun isFor(item: Any) = item is PrivacyConsentItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is PrivacyConsentItemHolder

    override fun onBindHolder(holder: PrivacyConsentItemHolder, item: PrivacyConsentItem) {
        // The whole row takes the tap, and the handler receives the bound item rather than the
        // switch's state.
        holder.itemView.setOnClickListener { onClick(item) }
        // The switch only displays the item's state; making it non-clickable and non-focusable
        // leaves all input to the row listener.
        holder.switch.isClickable = false
        holder.switch.isFocusable = false
        holder.switch.isChecked = item.consent.granted
        holder.switch.isEnabled = item.switchEnabled
        holder.title.text = item.title
    }

    class PrivacyConsentItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.title)!!
        val switch = view.findViewById<SwitchCompat>(R.id.option_switch)!!
    }
}

/*
 * Plugin that inflates the unlimited-phrasebook upgrade layout for UnlimitedPhrasebookUpgradeItem
 * values, shows the item's message and makes the whole row call the constructor's no-argument
 * callback.
 */
package com.garsavex.activities.phrasebook

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class UnlimitedPhrasebookUpgradeItemPlugin(private val onClick: () -> Unit) : ItemPlugin<UnlimitedPhrasebookUpgradeItemPlugin.UnlimitedPhrasebookUpgradeItemHolder, UnlimitedPhrasebookUpgradeItem> {
  class UnlimitedPhrasebookUpgradeItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val message = view.findViewById<TextView>(R.id.message)!!
  }

  override val layoutResId: Int = R.layout.unlimited_phrasebook_upgrade_item
  override fun newHolder(view: View) = UnlimitedPhrasebookUpgradeItemHolder(view)
  override fun isFor(item: Any) = item is UnlimitedPhrasebookUpgradeItem
  override fun isFor(holder: RecyclerView.ViewHolder) = holder is UnlimitedPhrasebookUpgradeItemHolder
  override fun onBindHolder(holder: UnlimitedPhrasebookUpgradeItemHolder, item: UnlimitedPhrasebookUpgradeItem) {
    // The click passes no item data, so every upgrade row triggers the same action whatever its
    // message.
    holder.itemView.setOnClickListener {
      onClick()
    }
    holder.message.text = item.message
  }
}

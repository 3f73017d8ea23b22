/*
 * Hooks into an ItemPlugin-based adapter: the isFor checks choose this plugin for StorageOption
 * items and StorageOptionHolder holders, newHolder wraps the view of storage_option_card, and
 * onBindHolder fills the card. The click callback given to the constructor receives the bound
 * option, so the caller decides what choosing a root does.
 */
package com.garsavex.settings.storage

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.StringUtils

/**
 * A card for one storage root; its button, shown unless the root is the current one, passes the
 * option to onPrimaryAction.
 */
class StorageOptionCardPlugin(private val onPrimaryAction: (StorageOption) -> Unit) :
        ItemPlugin<StorageOptionCardPlugin.StorageOptionHolder, StorageOption> {
    override val layoutResId: Int = R.layout.storage_option_card

    override fun newHolder(view: View) = StorageOptionHolder(view)

    override fun isFor(item: Any) = item is StorageOption

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is StorageOptionHolder

    override fun onBindHolder(holder: StorageOptionHolder, item: StorageOption) {
        val context = holder.itemView.context
        holder.title.text = item.title
        holder.subtitle.text = item.path
        // Inaccessible roots show a warning instead of sizes, because their free and total space
        // are -1 and would print as meaningless figures.
        holder.space.text = if (item.requiresGoToSettings) {
            context.getString(R.string.setting_external_storage_inaccessible_warning)
        } else {
            context.getString(R.string.storage_option_space,
                    StringUtils.getReadableFileSize(item.freeSpace), StringUtils.getReadableFileSize(item.totalSpace))
        }
        // The current root needs no switch, so its button is hidden; visibility is set both ways
        // because a recycled holder may still carry the other state.
        holder.action.visibility = if (item.isCurrent) View.GONE else View.VISIBLE
        holder.action.setText(R.string.storage_option_use)
        // The listener is replaced on every bind, so a recycled card always reports the option it
        // now shows.
        holder.action.setOnClickListener { onPrimaryAction(item) }
    }

    class StorageOptionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val space: TextView = view.findViewById(R.id.space)
        val action: Button = view.findViewById(R.id.action)
    }
}

/*
 * Binds UserDevice items to rows of the user device list layout; both isFor overloads tell a
 * caller which items and which holders belong to this plugin. Each bind builds a display model
 * through UserAccountDecorationHelper from the device and the row's context. It then copies the
 * model's icon, title and subtitle into the holder's views.
 */
package com.garsavex.activities.account

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.account.UserDevice
import com.garsavex.adapters.ItemPlugin

/**
 * One of the user's devices as a list row, drawn like the account screens' device rows; a tap
 * reports the device.
 */
class UserDeviceItemPlugin(private val onClick: (UserDevice) -> Unit) : ItemPlugin<UserDeviceItemPlugin.UserDeviceItemHolder, UserDevice> {
    class UserDeviceItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The non-null assertions fail as soon as a holder is made from a layout missing one of
         * these views.
         */
        val icon = view.findViewById<ImageView>(R.id.user_device_list_item_icon)!!
        val title = view.findViewById<TextView>(R.id.user_device_list_item_title)!!
        val subtitle = view.findViewById<TextView>(R.id.user_device_list_item_subtitle)!!
    }

    override val layoutResId = R.layout.user_device_list_item
    override fun newHolder(view: View) = UserDeviceItemHolder(view)
    override fun isFor(item: Any) = item is UserDevice
    override fun isFor(holder: RecyclerView.ViewHolder) = holder is UserDeviceItemHolder

    override fun onBindHolder(holder: UserDeviceItemHolder, item: UserDevice) {
        val model = UserAccountDecorationHelper.newUserDeviceListItemModel(item, holder.itemView.context)
        // The listener is set again on every bind, so a recycled row reports the device it now
        // shows.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.icon.setImageResource(model.iconResId)
        holder.title.text = model.title
        holder.subtitle.text = model.subtitle
        // A null or empty subtitle hides its view, so no blank line is left under the title.
        holder.subtitle.visibility = if (model.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

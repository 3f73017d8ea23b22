package com.garsavex.activities.account

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.account.UserDevice
import com.garsavex.adapters.ItemPlugin

/**
 * One row of the signed-in user's device list; a tapped row passes its device to onClick.
 */
class UserDeviceItemPlugin(private val onClick: (UserDevice) -> Unit) :
    ItemPlugin<UserDeviceItemPlugin.UserDeviceHolder, UserDevice> {
    override val layoutResId: Int = R.layout.user_device_list_item

    override fun newHolder(view: View): UserDeviceHolder = UserDeviceHolder(view)

    override fun isFor(item: Any): Boolean = item is UserDevice

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is UserDeviceHolder

    override fun onBindHolder(holder: UserDeviceHolder, item: UserDevice) {
        val model = UserAccountDecorationHelper.newUserDeviceListItemModel(item, holder.itemView.context)
        holder.icon.setImageResource(model.iconResId)
        holder.title.text = model.title
        holder.subtitle.visibility = if (model.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.subtitle.text = model.subtitle
        holder.itemView.setOnClickListener { onClick(item) }
    }

    class UserDeviceHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.user_device_list_item_icon)
        val title: TextView = view.findViewById(R.id.user_device_list_item_title)
        val subtitle: TextView = view.findViewById(R.id.user_device_list_item_subtitle)
    }
}

/*
 * Binds package notification rows for a RecyclerView item plugin: PackageDataModel items and their
 * holders are matched by the two isFor checks, and each bind styles the message view. The style
 * depends on the item's linked user id and the mutable userId. Five colors are resolved from
 * resources on the first bind and kept in fields shared by every row this plugin binds.
 */
package com.garsavex.activities.guide

import android.graphics.Color
import android.view.View

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.FacebookSdk
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.color
import com.garsavex.guide.PackageDataModel

/**
 * userId is a var, so it can be changed after construction; later binds use the new value, while
 * rows already on screen keep their look until they are bound again.
 */
class PackageNotificationItemPlugin(
    private val onClick: (PackageDataModel) -> Unit,
    var userId: Long = 0
) : ItemPlugin<PackageNotificationItemHolder, PackageDataModel> {
  override val layoutResId = R.layout.package_notification

  override fun newHolder(view: View) = PackageNotificationItemHolder(view)

  override fun isFor(item: Any): Boolean = item is PackageDataModel

  override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is PackageNotificationItemHolder

  override fun onBindHolder(holder: PackageNotificationItemHolder, item: PackageDataModel) {
    val packageUserId = item.linkedUserId
    holder.itemView.context.applicationContext.let { context ->
      if (mUserPackageNotificationBackgroundColor == 0) {
        mUserPackageNotificationBackgroundColor = context.color(R.color.color_accent_near_opaque)
        mUserPackageNotificationTextColor = Color.WHITE
        mOtherPackageNotificationBackgroundColor = context.color(R.color.light_grey)
        mOtherPackageNotificationTextColor = context.color(R.color.darker_grey)
        mOtherPackageSignInPromptColor = context.color(R.color.garsavex_brick_red)
      }
      // The listener is replaced on every bind, so a recycled holder reports the item it now
      // shows.
      holder.primaryTapDetector.setOnClickListener { onClick(item) }
      // The grey style only applies when the linked id is neither -1 nor 0 and userId is 0. For
      // example, linkedUserId 42 with userId 0 takes this branch, while linkedUserId -1,
      // linkedUserId 0 or userId 7 get the accent style.
      if (packageUserId != -1L && userId == 0L && userId != packageUserId) {
        holder.message.setBackgroundColor(mOtherPackageNotificationBackgroundColor)
        holder.message.setTextColor(mOtherPackageNotificationTextColor)
        // The html_color string is formatted with the prompt color and the warning text, appended
        // after the notification with a space, and the whole is parsed as HTML with flags 0.
        holder.message.text = HtmlCompat.fromHtml("${item.notification} ${FacebookSdk.getApplicationContext().getString(R.string.html_color, mOtherPackageSignInPromptColor,
            FacebookSdk.getApplicationContext().getString(R.string.account_signed_out_warning))}", 0)
      } else {
        // Both branches set both colors and the text, so no style from an earlier item survives
        // recycling.
        holder.message.setBackgroundColor(mUserPackageNotificationBackgroundColor)
        holder.message.setTextColor(mUserPackageNotificationTextColor)
        holder.message.text = item.notification
      }
    }
  }

  /**
   * These fields hold 0 until the first bind, and only the first one is tested as the marker.
   */
  private var mUserPackageNotificationBackgroundColor = 0
  private var mOtherPackageNotificationBackgroundColor = 0
  private var mUserPackageNotificationTextColor = 0
  private var mOtherPackageNotificationTextColor = 0
  private var mOtherPackageSignInPromptColor = 0
}

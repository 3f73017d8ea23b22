/*
 * Notification channels the app defines itself. build turns one into a TwNotificationChannel whose
 * id is the constant's name and whose label is its localized string.
 */
package com.garsavex.notification

import android.content.Context
import androidx.annotation.StringRes
import com.garsavex.R

enum class ChannelTemplate(@StringRes private val nameResId: Int) {
    MY_ACCOUNT(R.string.notification_channel_my_account),
    MY_GUIDES(R.string.notification_channel_my_guides),
    GARSAVEX_NEWS(R.string.notification_channel_garsavex_news);

    fun build(context: Context) = TwNotificationChannel(name, context.getString(nameResId))
}

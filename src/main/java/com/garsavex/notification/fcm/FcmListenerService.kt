/*
 * Receives Firebase Cloud Messaging data messages and acts on their pn_type field. Message pushes
 * become system notifications through sendNotification, on the channel named in the payload or
 * else the news channel. Trip and guide sync pushes start a sync at once while the app is in the
 * foreground. Otherwise they only record a pending flag in user preferences. Every notification
 * shown also has its id stored as pending in those preferences.
 */
package com.garsavex.notification.fcm

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garsavex.AppState
import com.garsavex.Main
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.extensions.android.context.color
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.notification.ChannelTemplate
import com.garsavex.notification.TwNotificationChannel
import com.garsavex.notification.TwNotificationManager

class FcmListenerService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        TwLog.d(javaClass, "Refreshed token: $token")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val extras = message.toIntent()
        // Type numbers other than the three constants match no branch of the when below, and the
        // message is dropped without a log.
        val pushNotificationType = StringUtils.parseInt(extras.extras!!.getString(KEY_PUSH_NOTIFICATION_TYPE), PUSH_NOTIFICATION_MESSAGE)
        val languageCode = LanguageManager.getInstance().appLanguage
        val preferences = UserSharedPreferences.get()

        when (pushNotificationType) {
            PUSH_NOTIFICATION_MESSAGE -> {
                val notificationId = StringUtils.parseInt(extras.extras!!.getString(NOTIFICATION_ID), -1)
                val msg = extras.extras!!.getString(KEY_PUSH_NOTIFICATION_MESSAGE, "")
                // Missing text reads as "" through the default, and the trim also removes control
                // characters, so whitespace-only messages are rejected before any id or channel is
                // chosen.
                if (msg.trim { it <= ' ' }.isEmpty()) {
                    TwLog.w(javaClass, "Ignoring invalid notification. ID=$notificationId, message=$msg")
                    return
                }

                val isGenericPush = notificationId == -1 // Generic push notifications have a null or invalid ID
                // A generic push takes a fresh id from the current time in milliseconds narrowed
                // to Int, so two generic pushes rarely share an id. A server id is used as sent.
                val pushNotificationId = if (isGenericPush) System.currentTimeMillis().toInt() else notificationId
                val channelId = extras.extras!!.getString(KEY_PUSH_NOTIFICATION_CHANNEL_ID, "")
                val channelName = extras.extras!!.getString(KEY_PUSH_NOTIFICATION_CHANNEL_NAME, "")
                // Both the id and the name must be non-empty to use a server-defined channel. For
                // example, an id sent without a name still falls back to the built-in news
                // channel.
                val channel = if (channelId.isNotEmpty() && channelName.isNotEmpty()) {
                    TwNotificationChannel(channelId, channelName)
                } else {
                    ChannelTemplate.GARSAVEX_NEWS.build(baseContext)
                }
                // Only pushes with a server id are marked as having details. When a pn_link is
                // sent, it is parsed to a Uri and takes priority over the details flag in
                // sendNotification.
                sendNotification(msg, channel, pushNotificationId, !isGenericPush, extras.extras!!.getString(KEY_PUSH_NOTIFICATION_LINK)?.let { Uri.parse(it) })
            }
            PUSH_NOTIFICATION_SYNC_TRIPS -> {
                val guideId = StringUtils.parseInt(extras.extras!!.getString(KEY_GUIDE_ID), -1)
                if (guideId == 0) {
                    TwLog.e(javaClass, "Missing guide ID for trip sync push! Aborting...")
                    return
                }
                // The sync runs at once only while the app is in the foreground. In the background
                // the request is stored together with the guide id so it can be acted on later.
                if (AppState.getInstance().isInForeground) {
                    TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().signedInUserId, false, baseContext, languageCode, true, guideId)
                    TwLog.i(javaClass, "Received Push Notification Type: $pushNotificationType")
                } else {
                    preferences.setPendingPushToSyncTrips(true, guideId)
                }

            }
            PUSH_NOTIFICATION_SYNC_GUIDES -> {
                // Same foreground rule as the trip sync: a background push only sets the pending
                // guide-sync flag.
                if (AppState.getInstance().isInForeground) {
                    GuideManager.getInstance().syncDownAsync(UserAccountManager.getInstance().signedInUserId, true, languageCode)
                    TwLog.i(javaClass, "Received Push Notification Type: $pushNotificationType")
                } else {
                    preferences.setPendingPushToSyncGuides(true)
                }
            }
        }
    }

    /**
     * Builds a notification that reopens Main with the push id carried in two extras, then shows
     * it through TwNotificationManager on the given channel.
     */
    private fun sendNotification(msg: String, channel: TwNotificationChannel, pushNotificationId: Int, hasDetails: Boolean, link: Uri?) {
        val intent = Intent(baseContext, Main::class.java)
        intent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION")
        intent.putExtra("PUSH_NOTIFICATION_ID", pushNotificationId)
        intent.putExtra(NOTIFICATION_ID, pushNotificationId)
        // With CLEAR_TOP and SINGLE_TOP together, an existing Main is brought to the front and
        // receives this intent instead of a new copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // A link and the details flag never both appear: when pn_link was sent it becomes the
        // intent data and PUSH_NOTIFICATION_HAS_DETAILS is left out.
        if (link != null) {
            intent.data = link
        } else if (hasDetails) {
            intent.putExtra("PUSH_NOTIFICATION_HAS_DETAILS", true)
        }

        // The request code comes from the clock to keep pending intents apart. With the same code
        // and an equal intent, FLAG_UPDATE_CURRENT would replace the extras of an earlier
        // notification's intent.
        val pendingIntent = PendingIntent.getActivity(baseContext, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuilder = NotificationCompat.Builder(baseContext, channel.id)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(baseContext.resources.getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).setGroup(NOTIFICATION_GROUP_KEY_SERVER_PUSH)
        notificationBuilder.setColor(baseContext.color(R.color.color_primary))

        TwNotificationManager.show(notificationBuilder, pushNotificationId, channel, baseContext)
        UserSharedPreferences.get().addPendingPushNotificationId(pushNotificationId)
    }

    companion object {
        private val NOTIFICATION_GROUP_KEY_SERVER_PUSH = "com.garsavex.notification.group.SERVER_PUSH"

        /**
         * These values are the possible contents of the pn_type payload field. The constants below
         * them are payload keys or intent extra names.
         */
        const val PUSH_NOTIFICATION_MESSAGE = 1
        const val PUSH_NOTIFICATION_SYNC_TRIPS = 2
        const val PUSH_NOTIFICATION_SYNC_GUIDES = 3
        const val KEY_PUSH_NOTIFICATION_CHANNEL_ID = "pn_channel_id"
        const val KEY_PUSH_NOTIFICATION_CHANNEL_NAME = "pn_channel_name"
        const val KEY_PUSH_NOTIFICATION_LINK = "pn_link"
        const val KEY_PUSH_NOTIFICATION_MESSAGE = "message"
        const val KEY_PUSH_NOTIFICATION_TYPE = "pn_type"
        const val KEY_GUIDE_ID = "guide_id"
        /**
         * This key is read from the incoming payload and also written as an extra on the Main
         * intent.
         */
        const val NOTIFICATION_ID = "pn_id"
    }
}

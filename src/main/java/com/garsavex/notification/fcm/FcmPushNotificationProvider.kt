/*
 * Registers the app with Firebase for push tokens, one for each sender id read from resources.
 * registerForPushNotifications fetches the primary sender's token on the calling thread and
 * returns it. Tokens for the additional sender ids are requested in a background coroutine and are
 * only logged, never returned.
 */
package com.garsavex.notification.fcm

import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import com.garsavex.R
import com.garsavex.helpers.TwLog
import com.garsavex.notification.PushNotificationProvider
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FcmPushNotificationProvider : PushNotificationProvider {
    override fun getPushPlatformId(): Int {
        return 5
    }

    /**
     * FirebaseInstanceId.getToken blocks until it gets a result, so callers should invoke this off
     * the main thread. The return value is null when every attempt for the primary sender failed.
     */
    override fun registerForPushNotifications(context: Context): String? {
        // Primary ID
        val primaryIdResult: String? = registerToken(context.getString(R.string.gcm_sender_id))

        // Additional IDs (async)
        GlobalScope.launch(Dispatchers.IO) {
            // The coroutine runs on GlobalScope, so it is tied to no caller's lifecycle and
            // outlives this call.
            context.resources.getStringArray(R.array.additional_gcm_sender_ids).forEach { senderId -> registerToken(senderId) }
        }

        return primaryIdResult
    }

    /**
     * On an IOException the call is retried at once with no delay; other exceptions propagate. The
     * first token obtained is returned, and null only after all attempts fail.
     */
    private fun registerToken(senderId: String): String? {
        // Up to three attempts
        for (i in 0..2) {
            try {
                val token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM")
                TwLog.i(FcmPushNotificationProvider::class.java, "Token obtained for sender ID $senderId: $token")
                return token
            } catch (e: IOException) {
                TwLog.e(FcmPushNotificationProvider::class.java, "Error retrieving FCM token for sender ID " + senderId + "!", e)
            }
        }
        return null
    }
}

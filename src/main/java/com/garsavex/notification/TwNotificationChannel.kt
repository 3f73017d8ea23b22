package com.garsavex.notification

/**
 * A notification channel by id and user-visible name; [TwNotificationManager.show] creates it
 * before posting (API 26 and later). [ChannelTemplate] builds the app's own channels.
 */
data class TwNotificationChannel(@JvmField val id: String, @JvmField val name: String)

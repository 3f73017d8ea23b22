/*
 * Keeps the device's privacy consent records in user preferences, applies each consent change to
 * the analytics and crash reporting SDKs, and syncs queued changes to the server. initialize must
 * run first because it stores the application context used by the SDK calls and the consent
 * request. On a device with no stored consents, it seeds the records from the current permission
 * state and from a configured list of opt-in types. changeDevicePrivacyConsent writes one record
 * and adds its type to an unsent queue, and sendConsentsToServer later sends the queued records
 * and clears the queue once the server accepts them.
 */
package com.garsavex.activities.privacy

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.CrashLogger
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.location.LocationManager
import com.garsavex.models.Language
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.StoreConsentRequest
import com.garsavex.network.api.StoreConsentResponse
import com.garsavex.notification.TwNotificationManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

@SuppressLint("StaticFieldLeak")
object PrivacyManager {

    /**
     * Accessing this before initialize throws UninitializedPropertyAccessException, so the SDK
     * branches and the server request depend on initialize having run.
     */
    private lateinit var appContext: Context

    /**
     * Read from preferences on every access rather than cached, so it always reflects the latest
     * write.
     */
    val devicePrivacyConsents: Set<PrivacyConsent>
        get() {
            val preferences = UserSharedPreferences.get()
            return preferences.devicePrivacyConsents
        }

    /**
     * These types mirror OS permissions, so initialize never grants them by default and sets them
     * only from the system state.
     */
    val SYSTEM_MANAGED_CONSENT_TYPES = setOf(PrivacyConsentType.LOCATION, PrivacyConsentType.NOTIFICATIONS)

    fun initialize(context: Context) {
        appContext = context.applicationContext

        // Initialize privacy consent state only if no consents are stored yet
        if (devicePrivacyConsents.isNotEmpty()) {
            return
        }

        val preferences = UserSharedPreferences.get()
        val firstStartup = preferences.isFirstStartup

        // valueOf throws IllegalArgumentException if an entry in the array is not a
        // PrivacyConsentType name.
        val configTypesForFirstStart = appContext.resources.getStringArray(R.array.initial_opt_in_consent_types)
            .map { PrivacyConsentType.valueOf(it) }

        // Passing false records the permission state locally without queuing it for the server.
        updateSystemManagedConsentsState(false)

        // Grants every eligible type, except that on first startup the configured opt-in types are
        // skipped. A skipped type has no record and reads as not granted, so with GOOGLE_ANALYTICS
        // listed in the array, a fresh install starts with analytics off.
        PrivacyConsentType.values().filter { type ->
            type != PrivacyConsentType.UNKNOWN &&
                    !type.userSpecific &&
                    !SYSTEM_MANAGED_CONSENT_TYPES.contains(type) &&
                    (!firstStartup || !configTypesForFirstStart.contains(type))
        }
            .forEach {
                // Defaults are not queued as user changes.
                changeDevicePrivacyConsent(it, true, false)
        }
    }

    fun isConsentGranted(type: PrivacyConsentType): Boolean {
        // A type with no stored record counts as not granted.
        return devicePrivacyConsents.any { it.type == type && it.granted }
    }

    /**
     * Only call this method to change local consents and actually changing or revoking consent
     * from the user.
     * If you need to update consents otherwise, set up a new consent state and send it
     * with [sendConsentsToServer]
     *
     * @param markAsUnsent true if the consent change should be marked for later synch (default),
     * otherwise false. Set to false, if you do not want to push the state change to the server.
     */
    fun changeDevicePrivacyConsent(type: PrivacyConsentType, granted: Boolean, markAsUnsent: Boolean = true) {
        val preferences = UserSharedPreferences.get()
        val oldDevicePrivacyConsents = preferences.devicePrivacyConsents

        if (type == PrivacyConsentType.UNKNOWN) {
            CrashLogger.getInstance().logException(IllegalStateException("Attempting to change consent for type UNKNOWN!"))
            return
        }
        if (type.userSpecific) {
            CrashLogger.getInstance().logException(IllegalStateException("Attempting to locally change consent for user specific type $type!"))
            return
        }

        // An unchanged value returns before the unsent queue is touched, so repeating the same
        // choice never queues a send.
        if (oldDevicePrivacyConsents.any { it.type == type && it.granted == granted }) {
            TwLog.i(javaClass, "Consent unchanged for type $type. Skipping...")
            return
        }

        // Removes any old record for the type before adding the new one, so there is at most one
        // record per type. For example, {GOOGLE_ANALYTICS granted} becomes {GOOGLE_ANALYTICS
        // revoked}.
        val updatedDevicePrivacyConsents = oldDevicePrivacyConsents.filter { it.type != type }.toSet() + PrivacyConsent(type.id, granted)
        preferences.devicePrivacyConsents = updatedDevicePrivacyConsents

        if (markAsUnsent) {
            // The queue is a set of types, so repeated changes to one type collapse into one
            // entry, and the value sent is whatever is stored at send time.
            preferences.unsentDevicePrivacyConsents = preferences.unsentDevicePrivacyConsents + type
        }

        TwLog.i(javaClass, "Changing consent $type to "
                + (if (granted) "granted" else "revoked") + "...")

        // Preferences are already updated at this point, so the new value stays stored even when
        // the else branch throws.
        when (type) {
            PrivacyConsentType.ADJUST,
            PrivacyConsentType.NOTIFICATIONS,
            PrivacyConsentType.LOCATION -> {
                // Do nothing. Nothing to do.
            }
            PrivacyConsentType.GOOGLE_ANALYTICS -> {
                // GoogleAnalytics takes an opt-out flag, so the value is the inverse of granted.
                GoogleAnalytics.getInstance(appContext)
                    .setAppOptOut(!granted)
            }
            PrivacyConsentType.FIREBASE_ANALYTICS -> {
                FirebaseAnalytics.getInstance(appContext)
                    .setAnalyticsCollectionEnabled(granted)
            }
            PrivacyConsentType.FIREBASE_CRASHLYTICS -> {
                // Revoking Crashlytics or remote config only changes the stored record, because
                // these branches act on a grant alone.
                if (granted) {
                    CrashLogger.getInstance().initialize(appContext)
                }
            }
            PrivacyConsentType.FIREBASE_REMOTE_CONFIG -> {
                if (granted) {
                    AppState.getInstance().initializeAbTestingConfig()
                }
            }
            else -> throw IllegalStateException("Unhandled consent change for type $type!")
        }
    }

    @JvmOverloads
    fun sendConsentsToServer(consents: Set<PrivacyConsent> = devicePrivacyConsents, language: Language = LanguageManager.getInstance().appLanguage): StoreConsentResponse? {
        val preferences = UserSharedPreferences.get()
        val shouldSendConsentChanges = preferences.unsentDevicePrivacyConsents

        // User-specific types are always sent, even when they are not in the queue.
        val unsentConsents = consents.filter { shouldSendConsentChanges.contains(it.type) || it.type.userSpecific }
        if (unsentConsents.isEmpty()) {
            TwLog.i(javaClass, "No unsent consents pending, skipping send...")
            return null
        }
        val networkManager = NetworkManager.getInstance()
        // Returns null both when nothing is pending and when there is no connection, so callers
        // cannot tell the two apart.
        if (!networkManager.isActiveNetworkConnected()) {
            TwLog.w(javaClass, "Skipping sending changed consents to server, no active connection...")
            return null
        }
        TwLog.i(javaClass, "Sending consent changes: $unsentConsents")

        val response = networkManager.execute(StoreConsentRequest(unsentConsents, appContext, language))

        if (response?.isHttpStatusOk == true) {
            // The queue is cleared only when HTTP succeeds with API code 0 or 1001; any other
            // result keeps the queue for a later retry.
            if (response.apiResponseCode == 0 || response.apiResponseCode == 1001) {
                preferences.unsentDevicePrivacyConsents = emptySet()
            }
        }

        // Code 1001 invalidates the session whatever the HTTP status.
        if (response?.apiResponseCode == 1001) {
            UserAccountManager.getInstance().invalidateSession()
        }

        if (response?.isHttpStatusOk == true && !response.isApiStatusOK) {
            CrashLogger.getInstance().logException(IllegalStateException("Server error while sending consents: $response"))
        }

        return response
    }

    @JvmOverloads
    fun sendConsentsToServerAsync(consents: Set<PrivacyConsent> = devicePrivacyConsents, language: Language = LanguageManager.getInstance().appLanguage): Deferred<StoreConsentResponse?> {
        // Runs on the IO dispatcher in GlobalScope, so the work is not cancelled with any caller's
        // lifecycle.
        return GlobalScope.async(Dispatchers.IO) { sendConsentsToServer(consents, language) }
    }

    /**
     * Call to sync and update permission-associated consents location and notifications with system state.
     *
     * @return true if there are consent changes not yet sent to the server.
     */
    @JvmOverloads
    fun updateSystemManagedConsentsState(markAsUnsent: Boolean = true): Boolean {
        // Update system managed must have consents
        changeDevicePrivacyConsent(
            PrivacyConsentType.LOCATION,
            LocationManager.getInstance().hasLocationPermission(),
            markAsUnsent
        )
        // Notifications are synced after location, and each change is skipped if its value is
        // unchanged.
        changeDevicePrivacyConsent(
            PrivacyConsentType.NOTIFICATIONS,
            TwNotificationManager.areNotificationsEnabled(),
            markAsUnsent
        )

        val preferences = UserSharedPreferences.get()
        // True also when entries were queued by earlier calls, not only by this one.
        return preferences.unsentDevicePrivacyConsents.isNotEmpty()
    }
}

/*
 * Binds each DeveloperOption to a settings row with a title, an optional toggle and an optional
 * subtitle. onBindViewHolder first asks isCheckable whether the row gets a toggle. Only then does
 * it call isChecked for the toggle's state, which reads live values from the user preferences, the
 * logging helper or ApiManager. getSubtitle supplies either fixed descriptions or current values.
 * The adapter keeps no state of its own, so a row shows current settings only when it is bound
 * again.
 */
package com.garsavex.activities.developer

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import com.garsavex.DataController
import com.garsavex.R
import com.garsavex.activities.developer.DeveloperOption.*
import com.garsavex.adapters.BaseCollectionViewAdapter
import com.garsavex.api.ApiManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences

/**
 * Every option uses the same row layout, so one holder type serves all rows.
 */
class DeveloperOptionListAdapter(context: Activity) : BaseCollectionViewAdapter<DeveloperOption, DeveloperOptionListAdapter.DeveloperOptionListItemViewHolder>(context) {

    /**
     * Looks up the three row views once per holder. The casts throw if setting_list_item lacks
     * these ids or holds other view types there.
     */
    class DeveloperOptionListItemViewHolder(view: View) : ViewHolder(view) {
        val title: TextView = view.findViewById<View>(R.id.SettingListItem_Title) as TextView
        val subtitle: TextView = view.findViewById<View>(R.id.SettingListItem_Subtitle) as TextView
        val toggle: CompoundButton = view.findViewById<View>(R.id.SettingListItem_Toggle) as CompoundButton
    }

    override fun onCreateViewHolder(item: DeveloperOption, view: View): DeveloperOptionListItemViewHolder {
        return DeveloperOptionListItemViewHolder(view)
    }

    override fun onBindViewHolder(position: Int, item: DeveloperOption, holder: DeveloperOptionListItemViewHolder) {
        // The title is item.toString(), so any toString override in DeveloperOption changes the
        // text shown.
        holder.title.text = item.toString()

        // isChecked is reached only behind this check because it throws for non-checkable options.
        // Both branches set visibility because recycled holders keep the state of the row they
        // showed last.
        if (isCheckable(item)) {
            holder.toggle.visibility = View.VISIBLE
            holder.toggle.isChecked = isChecked(item)
        } else {
            holder.toggle.visibility = View.GONE
        }

        val subtitle = getSubtitle(item)

        // TextUtils.isEmpty treats both null and "" as empty. A null from getSubtitle for an
        // unlisted option therefore hides the subtitle line.
        if (!TextUtils.isEmpty(subtitle)) {
            holder.subtitle.visibility = View.VISIBLE
            holder.subtitle.text = subtitle
        } else {
            holder.subtitle.visibility = View.GONE
        }
    }

    /**
     * Reads the current value behind each toggle at bind time. The cases must cover every option
     * that isCheckable accepts, or binding that row throws IllegalArgumentException.
     */
    private fun isChecked(item: DeveloperOption): Boolean {
        val userSettings = DataController.getInstance().userSharedPreferences

        when (item) {
            LOGGING -> return TwLog.isLoggingEnabled()
            SHOW_NETWORK_SETTINGS_OVERLAY -> return userSettings.showNetworkSettingsOverlay()
            SHOW_SSC_ID_ON_TAP -> return userSettings.shouldShowChapterIdOnTap()
            API_NETWORK_DEBUGGING -> return ApiManager.getInstance().isApiNetworkDebuggingEnabled
            GUIDE_NAVIGATION_SYNC -> return userSettings.shouldSyncGuideNavigation()
            TEST_ADS -> return userSettings.shouldShowTestAds()
            AD_REQUEST_TOAST -> return userSettings.shouldShowAdRequestToast()
            SHOW_MAP_DEBUG_OVERLAY -> return userSettings.showMapDebugOverlay()
            else -> throw IllegalArgumentException("Non-checkable DeveloperOption: " + item.name)
        }
    }

    /**
     * This list decides which rows show a toggle. Adding an option here without a matching case in
     * isChecked makes binding throw.
     */
    private fun isCheckable(item: DeveloperOption): Boolean {
        when (item) {
            LOGGING, API_NETWORK_DEBUGGING, SHOW_NETWORK_SETTINGS_OVERLAY, GUIDE_NAVIGATION_SYNC, SHOW_SSC_ID_ON_TAP, TEST_ADS, AD_REQUEST_TOAST, SHOW_MAP_DEBUG_OVERLAY -> return true
            else -> return false
        }
    }

    /**
     * Returns either a fixed description or a current value formatted as text. Options with no
     * case get null, and their subtitle is hidden.
     */
    private fun getSubtitle(item: DeveloperOption): String? {
        when (item) {
            SERVER_INFO    -> return "Info about " + ApiManager.getInstance().apiRequestServerUrl.toString()
            API_REQUEST_SERVER    -> return ApiManager.getInstance().apiRequestServerUrl.toString()
            API_PARTNER_ID    -> {
                var apiPartnerId = ApiManager.getInstance().apiPartnerId
                // An empty id becomes "N/A" so the row still shows a subtitle; an empty string
                // would be hidden by the isEmpty check in onBindViewHolder.
                if (apiPartnerId.isEmpty()) {
                    apiPartnerId = "N/A"
                }

                return apiPartnerId
            }
            API_UP_SELL_PARTNER_ID    -> {
                var apiUpSellPartnerId: String = ApiManager.getInstance().apiUpSellPartnerId
                // Same "N/A" substitution as for the partner id, for the same reason.
                if (apiUpSellPartnerId.isEmpty()) {
                    apiUpSellPartnerId = "N/A"
                }

                return apiUpSellPartnerId
            }
            PREFERRED_CURRENCY    -> return UserSharedPreferences.get().preferredCurrencyCode
            CUSTOM_REQUEST_PARAMS    -> return UserSharedPreferences.get().customRequestParams
            APP_START_COUNT -> {
                var appStartCount = UserSharedPreferences.get().appStartCount

                // A stored count of 0 is displayed as 1. For example, 0 shows "1" and 5 shows "5",
                // so the row never reads zero.
                if (appStartCount == 0) {
                    appStartCount++
                }

                return appStartCount.toString()
            }
            CURRENT_VERSION_START_COUNT -> {
                var appStartCount = UserSharedPreferences.get().appStartCountCurrentVersion

                // Same adjustment as the overall start count: a stored 0 for this version displays
                // as "1".
                if (appStartCount == 0) {
                    appStartCount++
                }

                return appStartCount.toString()
            }
            SEND_PUSH_NOTIFICATION     -> return "Tell the server to send a push of the chosen type to this device"
            SEND_UA_HASH_VIA_EMAIL     -> return "Sends the ua_hash of this device via e-mail"
            RESET_DEVICE     -> return "Reset any server-side entries related to this device"
            RESET_STORE_IAPS     -> return "WARNING: Do this only to reset test purchases - no refund possible!"
            UNLINK_MOBILE_SALES     -> return "Reset any guide and package sales links for the current user"
            WIPE_USER     -> return "Use when you want to go through the registration process again with the same email"
            LOGGING          -> return "Log app events to LogCat"
            API_NETWORK_DEBUGGING -> return "Enable detailed API request logging on the server for this client"
            SHOW_NETWORK_SETTINGS_OVERLAY -> return "Show an app bar overlay with the current network settings"
            EXPOSE_CORE_DB -> return "Copies the core database to the part of internal storage which is accessible via adb"
            TEST_ADS -> return "Display test ads throughout the app"
            AD_REQUEST_TOAST -> return "Show a toast with ad information whenever an ad request is made"
            CLEAR_IMAGE_CACHES -> return "Deletes all the images from the memory and disk caches"
            RESET_TUTORIALS -> return "Resets all the tutorials in the app so they can be viewed again"
            SHOW_TRACKED_LOCATIONS -> return "Shows a map with the tracked locations for this device"
            SHOW_MAP_DEBUG_OVERLAY -> return "Shows a collection of debug information about the current state of the map"
            SHOW_SSC_ID_ON_TAP -> return "Show the ID of an SSC in a Toast when it's tapped"
            GUIDE_NAVIGATION_SYNC -> return "If a user is logged in, tell the server when an SSC is opened"
            AB_TESTING -> return "Change your A/B testing variants"
            VIEW_LOGCAT -> return "Shows real-time output from LogCat"
            START_LAYOUT_TEST -> return "Start a layout test activity"
            else -> return null
        }
    }

    /**
     * One layout for all options; the holder lookups above depend on its ids.
     */
    override fun getLayoutResId(item: DeveloperOption): Int = R.layout.setting_list_item
}

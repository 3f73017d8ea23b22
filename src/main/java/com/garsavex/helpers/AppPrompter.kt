/*
 * Decides when to show an app rating dialog and also offers two standalone prompts: a push
 * notification warning and a sign-in advertisement that opens the account intro. Each handle
 * method first asks suppressDisplay, then compares a per-event counter in the user preferences
 * against a configured threshold, and only calls showPrompt once that threshold is reached.
 * showPrompt builds the dialog, records the outcome in preferences and analytics, and stamps the
 * display time that suppressDisplay later reads as the start of the holdoff. finishOnDismiss is
 * shared state: handleGuideUpgrade sets it and the dismiss listener reads it.
 */
package com.garsavex.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.garsavex.AppState
import com.garsavex.DataController
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.IActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.EventAction
import com.garsavex.extensions.android.handler.post
import com.garsavex.models.DeviceInfo
import com.garsavex.network.NetworkManager
import com.garsavex.network.NetworkManagerInterface
import java.util.concurrent.TimeUnit

class AppPrompter(activity: AbstractFragmentActivity) {

    private val activity: AbstractFragmentActivity

    private val resources: Resources
    private val ratingHandler: Handler
    private val preferences: UserSharedPreferences
    /**
     * Computed once at construction by matching the system locale's country code against a
     * resource string array, so a locale change while this instance lives is not picked up.
     */
    val isDeviceBlackListedFromRating: Boolean

    init {
        this.activity = activity
        this.resources = activity.resources
        // The no-argument Handler binds to the Looper of the constructing thread, so the delayed
        // store and feedback launches run on that thread.
        this.ratingHandler = Handler()
        val dataController = DataController.getInstance()
        this.preferences = dataController.userSharedPreferences
        val blackList = resources.getStringArray(R.array.app_rating_device_language_blacklist)
        val currentLocale = DeviceInfo.getSystemLocale()
        this.isDeviceBlackListedFromRating = blackList.contains(currentLocale.country)
    }

    companion object {

        private const val RATING_RUNNABLE_DELAY = 3500

        @JvmStatic
        @SuppressLint("InflateParams")
        fun showPushNotificationAlert(activity: IActivity) {
            val dataController = DataController.getInstance()
            val preferences = dataController.userSharedPreferences
            // Returns early once the user has ticked the checkbox on an earlier showing of this
            // warning.
            if (!preferences.shouldShowPushWarning()) return
            val layoutView = activity.activity.layoutInflater.inflate(R.layout.dialog_warning, null)
            val textView = layoutView.findViewById<TextView>(R.id.Dialog_Warning_Text)
            textView.setText(R.string.notifications_prompt_warning)

            val checkbox = layoutView.findViewById<CheckBox>(R.id.Dialog_Warning_CheckBox)

            // The dialog has only the OK button, and the checkbox is read when it is clicked, so
            // ticking it and pressing OK stops this warning for good.
            activity.dialogManager
                    .showPromptUser(activity.getString(R.string.dialog_info_title),
                            null,
                            layoutView,
                            activity.getString(R.string.dialog_ok),
                            null, null)
                    .setOnClickListener { _, _ ->
                        if (checkbox.isChecked) preferences.setShowPushWarning(false)
                    }
        }

        @JvmStatic
        fun showTripcloudAdvertisement(activity: Activity, message: String) {
            // Exclude if preference for app is disabled.
            if (!activity.resources.getBoolean(R.bool.enable_tripcloud_advertisement_prompts)) return
            // Exclude if user already signed in.
            val userAccountManager = UserAccountManager.getInstance()
            if (userAccountManager.getSignedInUser() != null) return
            // Exclude if holdoff hours have not expired.
            val dataController = DataController.getInstance()
            val preferences = dataController.userSharedPreferences
            val currentTime = System.currentTimeMillis()
            // Elapsed hours are truncated by the conversion: 48.5 hours becomes 48, which fails a
            // configured holdoff of 48 because the check needs strictly more, while 49.9 hours
            // becomes 49 and passes.
            val holdoff = TimeUnit.HOURS.convert(currentTime - preferences.getTripcloudAdvertisementLastDisplayedTime(), TimeUnit.MILLISECONDS)
            if (holdoff <= activity.resources.getInteger(R.integer.tripcloud_advertisement_hold_off_hours)) return
            // The timestamp is written before the account activity starts, so the holdoff restarts
            // whenever this point is reached.
            preferences.setTripcloudAdvertisementLastDisplayedTime(currentTime)
            // Start account activity.
            activity.startActivity(AccountActivity.newIntroIntent(
                    activity,
                    activity.resources.getIntArray(R.array.account_intro_slide_order_for_tripcloud_advertisement),
                    message))
        }
    }

    fun handlePhraseSectionView(): Boolean {
        if (!resources.getBoolean(R.bool.app_prompter_phrasebook_prompt_enabled) || suppressDisplay()) return false
        // The counter only counts calls that did not prompt; with a configured count of 3, calls
        // with the counter at 0 and 1 increment it and return false, and the third call finds 2,
        // which is not below 2, and prompts.
        val requiredViewCount = resources.getInteger(R.integer.app_prompter_phrase_section_view_count) - 1
        // Suppressed calls return earlier and are not counted, and the counter is not reset after
        // prompting, so later unsuppressed calls prompt straight away.
        if (preferences.phraseSectionViewCount < requiredViewCount) {
            preferences.incrementPhraseSectionViewCount()
            return false
        }
        showPrompt(R.string.app_prompt_dialog_general_rate_title, R.string.app_prompt_dialog_general_rate_text, true)
        return true
    }

    fun handlePhrasePlay(): Boolean {
        if (!resources.getBoolean(R.bool.app_prompter_phrasebook_prompt_enabled) || suppressDisplay()) return false
        val requiredPhrasePlayCount = resources.getInteger(R.integer.app_prompter_phrase_play_count) - 1
        // Same threshold scheme as phrase section views, with its own counter and configured
        // count.
        if (preferences.phrasePlayCount < requiredPhrasePlayCount) {
            preferences.incrementPhrasePlayCount()
            return false
        }
        showPrompt(R.string.app_prompt_dialog_general_rate_title, R.string.app_prompt_dialog_general_rate_text, true)
        return true
    }

    /**
     * Unlike the phrase handlers there is no separate feature flag; the general enable flag is
     * still checked inside suppressDisplay.
     */
    fun handlePoiView(): Boolean {
        if (suppressDisplay()) return false
        val requiredViewCount = resources.getInteger(R.integer.app_prompter_poi_limit) - 1
        if (preferences.poiViewCount < requiredViewCount) {
            preferences.incrementPoiViewCount()
            return false
        }
        showPrompt(R.string.app_prompt_dialog_general_rate_title, R.string.app_prompt_dialog_general_rate_text, true)
        return true
    }

    fun handleGuideOpen(): Boolean {
        if (suppressDisplay()) return false
        val requiredOpenCount = resources.getInteger(R.integer.app_prompter_guide_open_count) - 1
        // Same threshold scheme, counting guide opens.
        if (preferences.guideOpenCount < requiredOpenCount) {
            preferences.incrementGuideOpenCount()
            return false
        }
        showPrompt(R.string.app_prompt_dialog_general_rate_title, R.string.app_prompt_dialog_general_rate_text, true)
        return true
    }

    private var finishOnDismiss = false

    /**
     * No counter here, and finishOnDismiss stays true for the life of this instance, even if
     * showPrompt returns early because another dialog is showing.
     */
    fun handleGuideUpgrade(): Boolean {
        if (suppressDisplay()) return false
        finishOnDismiss = true
        showPrompt(R.string.app_prompt_dialog_general_rate_title, R.string.app_prompt_dialog_general_rate_text, true)
        return true
    }

    /**
     * Only the enable flag is checked, so opt-out, rated state, blacklist, server config and
     * holdoff are all ignored; passing false hides the opt-out checkbox and logs the source as
     * menu.
     */
    fun handleGeneralRateDialog(): Boolean {
        if (!resources.getBoolean(R.bool.app_prompter_enabled)) return false
        showPrompt(R.string.app_prompt_dialog_general_rate_title, R.string.app_prompt_dialog_general_rate_text, false)
        return true
    }

    /**
     * Returns true for any one of: prompting disabled, blacklisted country, user opted out,
     * already rated, enhanced rating off in server config, or still inside the holdoff window.
     */
    private fun suppressDisplay(): Boolean {
        if (!resources.getBoolean(R.bool.app_prompter_enabled)) return true
        if (isDeviceBlackListedFromRating) return true
        if (preferences.appPromptOptedOut()) return true
        if (preferences.appPromptAlreadyRated) return true
        val appState = AppState.getInstance()
        val serverConfig = appState.serverConfig
        if (!serverConfig.isEnhancedRatingEnabled) return true
        // A configured holdoff of 72 hours converts to 259,200,000 ms, which is added to the last
        // display time.
        val requiredHoldoffTime = preferences.appPromptLastDisplayed + TimeUnit.MILLISECONDS.convert(resources.getInteger(R.integer.app_prompter_holdoff_hours).toLong(), TimeUnit.HOURS)
        return System.currentTimeMillis() < requiredHoldoffTime
    }

    @SuppressLint("InflateParams")
    private fun showPrompt(title: Int, text: Int, automaticPrompt: Boolean) {
        // The text resource is formatted with the app name as its argument.
        val textStr = resources.getString(text, resources.getString(R.string.app_name))
        val layoutView = activity.layoutInflater.inflate(R.layout.dialog_warning, null)
        val textView = layoutView.findViewById<TextView>(R.id.Dialog_Warning_Text)
        textView.text = textStr

        val checkbox = layoutView.findViewById<CheckBox>(R.id.Dialog_Warning_CheckBox)
        // The opt-out checkbox is offered only on automatic prompts.
        if (!automaticPrompt) checkbox.visibility = View.GONE

        val preferences = this.preferences

        // Returns before the last display time is updated, so a prompt skipped because another
        // dialog is open does not restart the holdoff.
        if (activity.dialogManager.isShowingDialog) return
        // Shared by both listeners so the dismiss listener can log a dismissal with no button
        // pressed as neutral.
        var buttonClicked = false

        activity.dialogManager
                .showPromptUser(resources.getString(title),
                        null,
                        layoutView,
                        resources.getString(R.string.app_prompt_dialog_button_rate_like_it),
                        resources.getString(R.string.app_prompt_dialog_button_rate_needs_work),
                        resources.getString(R.string.app_prompt_dialog_button_rate_not_now))
                .setOnClickListener { _, which ->
                    buttonClicked = true
                    // The checkbox is honoured for every button, including not now.
                    if (checkbox.isChecked) preferences.setAppPromptOptedOut()
                    // Not now only logs and returns without marking the app rated, so automatic
                    // prompts can return after the holdoff.
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        val analyticsManager = AnalyticsManager.getInstance()
                        analyticsManager.logAppRatingOptionClicked(EventAction.NEUTRAL_CLICKED, if (automaticPrompt) "prompt" else "menu")
                        return@setOnClickListener
                    }
                    // Both the like-it and needs-work paths mark the app rated, which makes
                    // suppressDisplay block all later automatic prompts.
                    preferences.setAppPromptAlreadyRated()

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AnalyticsManager.getInstance().logAppRatingOptionClicked(EventAction.POSITIVE_CLICKED, if (automaticPrompt) "prompt" else "menu")
                        preferences.setAppPromptAlreadyRated()
                        val playIntent = ActivityHelper.createPlayStoreIntent(activity)
                        // A new task flag is needed because the intent is started from the
                        // application context rather than from an activity.
                        playIntent.flags = playIntent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
                        ViewHelper.showLongToast(activity.applicationContext, resources.getString(R.string.app_prompt_rate_like_it_call_to_action), 3500)
                        // The 3500 ms delay matches the toast duration passed above, so the
                        // message is shown before the store opens.
                        ratingHandler.post(3500, TimeUnit.MILLISECONDS) { activity.applicationContext.startActivity(playIntent) }

                    } else {
                        ViewHelper.showLongToast(activity.applicationContext, resources.getString(R.string.app_prompt_rate_needs_work_call_to_action), 3500)
                        ratingHandler.post(3500, TimeUnit.MILLISECONDS) {
                            // Connectivity is checked when the delayed runnable runs, not at click
                            // time.
                            if (NetworkManager.getInstance().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                                activity.dialogManager.showInfo(resources.getString(R.string.dialog_need_to_go_online))
                            } else {
                                val intent = ActivityHelper.getSendFeedbackIntent(activity)
                                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.applicationContext.startActivity(intent)
                            }
                        }
                        // Logged immediately, before the delayed feedback runnable fires.
                        AnalyticsManager.getInstance().logAppRatingOptionClicked(EventAction.NEGATIVE_CLICKED, if (automaticPrompt) "prompt" else "menu")
                    }

                }.setOnDismissListener {
                    if (!buttonClicked) {
                        AnalyticsManager.getInstance().logAppRatingOptionClicked(EventAction.NEUTRAL_CLICKED, if (automaticPrompt) "prompt" else "menu")
                    }
                    // Set only by handleGuideUpgrade; it closes the host activity once the prompt
                    // goes away.
                    if (finishOnDismiss) activity.finish()
                }

        // Stamped right after the dialog is requested, starting the holdoff that suppressDisplay
        // enforces.
        preferences.appPromptLastDisplayed = System.currentTimeMillis()
    }
}

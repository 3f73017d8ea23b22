/*
 * Shows the privacy consents and policy links in one list built by a plugin adapter, and turns a
 * tap on a consent into a confirm dialog. refresh rebuilds the whole list from PrivacyManager's
 * current consents each time the screen resumes and after every change. The companion's newItem
 * builds a consent's texts by resource-name lookup and is also used by the dialog that explains a
 * consent before its system permission is asked for.
 */
package com.garsavex.activities.privacy

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.LanguageManager

/**
 * Lists the device's privacy consents and the privacy links. A tapped consent asks to grant or
 * revoke it; the change is stored by PrivacyManager and sent to the server.
 */
class PrivacySettingsActivity : AbstractFragmentActivity() {

    /**
     * Lazy, so the adapter and its plugins, which call back into this activity, are built only
     * when onCreate first reads the property.
     */
    private val adapter by lazy {
        RecyclerViewItemPluginAdapter(this, PrivacyConsentItemPlugin(::onConsentClick), PrivacyLinkItemPlugin(::onLinkClick))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.privacy_settings_title)
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@PrivacySettingsActivity)
            adapter = this@PrivacySettingsActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Location and notification consents follow the system permissions, which may have changed
        // while the screen was away.
        PrivacyManager.updateSystemManagedConsentsState()
        refresh()
    }

    override fun shouldShowNavigationDrawer(): Boolean = false

    private fun refresh() {
        val languageKey = LanguageManager.getInstance().appLanguage.key
        // Sorted by type id, so the rows keep a stable order whatever order PrivacyManager holds
        // the consents in; the links always come after the consents.
        val consents = PrivacyManager.devicePrivacyConsents.sortedBy { it.type.id }.map { newItem(this, it) }
        // The URL string resources take the app language key as their format argument.
        val links = listOf(
                PrivacyLinkItem(getString(R.string.privacy_privacy_policy), getString(R.string.privacy_policy_url, languageKey)),
                PrivacyLinkItem(getString(R.string.privacy_terms_and_conditions), getString(R.string.terms_and_conditions_url, languageKey)))
        adapter.setData(consents + links)
        adapter.notifyDataSetChanged()
    }

    private fun onConsentClick(item: PrivacyConsentItem) {
        // Consents that follow system permissions get a disabled switch from newItem, and taps on
        // them are ignored here.
        if (!item.switchEnabled) return
        // The dialog offers the opposite of the current state, e.g. a granted consent is offered
        // for revoking, with the revoke texts.
        val grant = !item.consent.granted
        AlertDialog.Builder(this)
                .setTitle(item.title)
                .setMessage(if (grant) item.grantDescription else item.revokeDescription)
                .setPositiveButton(if (grant) item.grantButtonText else item.revokeButtonText) { _, _ ->
                    PrivacyManager.changeDevicePrivacyConsent(item.consent.type, grant)
                    // The change is stored first and sent in the background; refresh shows the new
                    // state without waiting for the server.
                    PrivacyManager.sendConsentsToServerAsync()
                    refresh()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    private fun onLinkClick(item: PrivacyLinkItem) {
        startActivity(ActivityHelper.createExternalUrlIntent(item.url))
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, PrivacySettingsActivity::class.java)

        /**
         * Explains the consent of the given type before its system permission is asked for; the
         * listener hears which button was pressed.
         */
        @JvmStatic
        fun showPermissionConsentDialog(type: PrivacyConsentType, activity: AbstractFragmentActivity,
                                        listener: DialogInterface.OnClickListener) {
            // Built from the current state only to reach newItem's texts; the dialog always shows
            // the grant texts and button.
            val consent = PrivacyConsent(type.id, PrivacyManager.isConsentGranted(type))
            val item = newItem(activity, consent)
            AlertDialog.Builder(activity)
                    .setTitle(item.title)
                    .setMessage(item.grantDescription)
                    .setPositiveButton(item.grantButtonText, listener)
                    .setNegativeButton(R.string.dialog_no_thanks, listener)
                    .show()
        }

        private fun newItem(context: Context, consent: PrivacyConsent): PrivacyConsentItem {
            // Resource names come from the type name, e.g. a type named LOCATION gives
            // privacy_consent_location_title. Each type needs all three strings, or getIdentifier
            // returns 0 and getString throws.
            val name = "privacy_consent_" + consent.type.name.toLowerCase()
            fun text(suffix: String) = context.getString(
                    context.resources.getIdentifier(name + suffix, "string", context.packageName))
            return PrivacyConsentItem(
                    consent,
                    text("_title"),
                    text("_grant_description"),
                    text("_revoke_description"),
                    context.getString(R.string.privacy_consent_grant),
                    context.getString(R.string.privacy_consent_revoke),
                    !PrivacyManager.SYSTEM_MANAGED_CONSENT_TYPES.contains(consent.type))
        }
    }
}

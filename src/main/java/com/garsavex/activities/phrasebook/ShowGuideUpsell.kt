/*
 * Records a guide-upsell intent with the API for the guide's location. Then, on the main thread,
 * it dismisses the waiting dialog and opens either the installed container app or an external
 * upsell link. Each stage first checks that the activity is not finishing and its fragment manager
 * is not destroyed.
 */
package com.garsavex.activities.phrasebook

import android.content.ComponentName
import android.content.Intent

import com.garsavex.Main
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.api.ApiManager
import com.garsavex.helpers.ActivityHelper
import com.garsavex.models.Guide
import com.garsavex.network.api.SetUpsellIntentRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun PhraseSearchActivity.showGuideUpsell(guide: Guide) {
    if (!supportFragmentManager.isDestroyed && !isFinishing) {
        // The identity provider is null when no user is signed in.
        ApiManager.getInstance().setUpsellIntent(
            applicationContext,
            language,
            guide.locationId,
            UserAccountManager.getInstance().signedInUser?.identityProvider,
            SetUpsellIntentRequest.UpsellIntentType.GUIDE_UPSELL)

        if (!supportFragmentManager.isDestroyed && !isFinishing) {
            GlobalScope.launch(Dispatchers.Main) {
                // Checked again here because the activity can finish before this main-thread block
                // runs.
                if (!supportFragmentManager.isDestroyed && !isFinishing) {
                    dismissWaitingDialog()

                    val containerPackageName = getString(R.string.application_id_container_app)
                    // If the container package is installed, its Main activity is targeted by
                    // explicit component; otherwise a URL intent is used.
                    val intent = if (ActivityHelper.isAppInstalled(applicationContext!!, containerPackageName)) {
                        val intentTemp = Intent()
                        intentTemp.setComponent(ComponentName(containerPackageName, Main::class.java.name))
                        intentTemp
                    } else {
                        ActivityHelper.createExternalUrlIntent(getString(R.string.adeven_container_app_upsell_link_all_guides))
                    }
                    intent.flags
                    startActivity(intent)
                }
            }
        }
    }
}

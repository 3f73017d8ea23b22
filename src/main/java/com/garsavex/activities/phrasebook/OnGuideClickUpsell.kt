/*
 * Handles the upsell path of a guide click by reporting the intent to the API first and then doing
 * the UI work on the main thread. The activity's state (fragment manager not destroyed, not
 * finishing) is checked again before each stage, since the activity can close in between. The
 * waiting dialog is dismissed only while the activity is still alive.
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

/**
 * Records the guide upsell intent, then opens the container app or, if it is not installed,
 * its upsell link.
 */
fun PhrasebookActivity.onGuideClickUpsell(
    guide: Guide
) {
    // Nothing is recorded or opened for an activity that is closing.
    if (!supportFragmentManager.isDestroyed && !isFinishing) {
        ApiManager.getInstance().setUpsellIntent(
            applicationContext, language, guide.locationId,
            UserAccountManager.getInstance().signedInUser?.identityProvider,
            SetUpsellIntentRequest.UpsellIntentType.GUIDE_UPSELL
        )

        if (!supportFragmentManager.isDestroyed && !isFinishing) {
            GlobalScope.launch(Dispatchers.Main) {
                // Checked again because the launched block runs later on the main thread.
                if (!supportFragmentManager.isDestroyed && !isFinishing) {
                    dismissWaitingDialog()

                    val containerApp =
                        getString(R.string.application_id_container_app)
                    // If the container app is installed, this is an explicit intent to its Main
                    // class; otherwise it is an external-URL intent for the upsell link.
                    val intent =
                        if (ActivityHelper.isAppInstalled(
                                applicationContext!!,
                                containerApp
                            )
                        ) Intent().apply {
                            setComponent(
                                ComponentName(
                                    containerApp,
                                    Main::class.java.name
                                ))
                        }
                        else
                            ActivityHelper.createExternalUrlIntent(
                                getString(R.string.adeven_container_app_upsell_link_all_guides)
                            )

                    intent.flags

                    startActivity(intent)
                }
            }
        }
    }
}

/*
 * Runs the guide deletion on the IO dispatcher, then closes the fragment's waiting dialog, unlocks
 * orientation and starts the next screen. A false deletion result opens the restore-purchases
 * screen on the guides page, and a true one opens the purchase screen for the same guide.
 */
package com.garsavex.activities.welcome

import android.content.Intent
import com.garsavex.activities.MainActivity
import com.garsavex.activities.RestorePurchasesActivity
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.PurchasableItem
import com.garsavex.guide.GuideDataModel
import com.garsavex.helpers.ActivityHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteGuideAndOpenPurchaseSuspend(
    private val fragment: WelcomeAccountFragment,
    private val dataModel: GuideDataModel,
) {

    suspend operator fun invoke() {
        // withContext suspends here until the deletion finishes and returns its Boolean.
        val success = withContext(Dispatchers.IO) {
            DeleteGuideSuccessSuspend(fragment, dataModel)()
        }

        // All UI work is skipped once the view is destroyed or the fragment is detached, because
        // the dialog, activity and context calls below need a live fragment.
        if (!fragment.isViewDestroyed && fragment.isAdded) {
            fragment.dismissWaitingDialog()
            ActivityHelper.unlockOrientation(fragment.activity!!)
            if (!success) {
                val intent: Intent =
                    RestorePurchasesActivity.newIntent(
                        MainActivity.StartScreenPage.GUIDES,
                        true,
                        fragment.applicationContext
                    )
                fragment.startActivity(intent)
            } else {
                fragment.startActivity(
                    PurchaseActivity.newPurchaseIntent(
                        dataModel.transientGuide as PurchasableItem,
                        PurchaseSource.GUIDE_PURCHASE,
                        fragment.activity!!
                    )
                )
            }
        }
    }
}

/*
 * Subclasses supply the billing provider and the upsell action, and the list rows call the three
 * click handlers. One MediaPlayer is created on the first unlocked phrase and reused for every
 * later one. Billing is destroyed only when a deal was set.
 */
package com.garsavex.activities.phrasebook

import android.media.MediaPlayer
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.BillingProvider
import com.garsavex.models.Guide
import com.garsavex.models.PackageDeal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * What the phrasebook and its search share: a tapped phrase plays its audio (a locked one opens the
 * package's purchase), a tapped container guide opens its upsell, and the player and billing are
 * released with the screen.
 */
abstract class PhrasebookScreenActivity : AbstractFragmentActivity() {

    internal abstract val billingProvider: BillingProvider
    internal var deal: PackageDeal? = null
    private var player: MediaPlayer? = null

    /**
     * Records the upsell of the guide and opens it; runs off the main thread.
     */
    internal abstract fun showUpsell(guide: Guide)

    override fun onDestroy() {
        player?.release()
        if (deal != null) billingProvider.destroy()
        super.onDestroy()
    }

    internal fun onPhraseClick(item: PhraseItem) {
        // Locked phrases never play; they go to the purchase flow, and that flow does nothing
        // while deal is null.
        if (item.locked) onUpgradeClick() else (player ?: MediaPlayer().also { player = it }).playPhrase(item.filePath)
    }

    internal fun onUpgradeClick() {
        deal?.let { startActivity(PurchaseActivity.newPurchaseIntent(it, PurchaseSource.PHRASEBOOK, this)) }
    }

    internal fun onGuideClick(guide: Guide) {
        // The waiting dialog goes up on the main thread before showUpsell runs on an IO thread.
        showWaitingDialog(false, null)
        GlobalScope.launch(Dispatchers.IO) { showUpsell(guide) }
    }
}

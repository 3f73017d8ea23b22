/*
 * Context extensions the phrasebook screens use to build their purchase rows from GuideManager's
 * cached server lists and the store details, plus a helper for playing audio. The deal lookup and
 * the ownership check both key on the same integer resource, so changing that resource moves both
 * together.
 */
package com.garsavex.activities.phrasebook

import android.content.Context
import android.media.MediaPlayer
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.billing.InAppPurchaseInformation
import com.garsavex.guide.GuideManager
import com.garsavex.models.Guide
import com.garsavex.models.Language
import com.garsavex.models.PackageDeal

/**
 * The unlimited phrasebook package the server lists, or null when there is none to buy.
 */
internal fun Context.phrasebookDeal(language: Language): PackageDeal? =
        GuideManager.getInstance().getCachedServerListedPackage(
                resources.getInteger(R.integer.phrasebook_unlimited_coupon_id), language)

/**
 * True when the current package list marks the unlimited package as bought by the user signed in
 * at the time of the call.
 */
internal fun Context.phrasebookUnlimitedPurchased(): Boolean =
        GuideManager.getInstance().currentPackageList.isPurchased(
                resources.getInteger(R.integer.phrasebook_unlimited_coupon_id),
                UserAccountManager.getInstance().signedInUserId)

/**
 * The upgrade row priced from the store details of [productId], or null when the store did not
 * list it.
 */
internal fun Context.newUpgradeItem(details: List<InAppPurchaseInformation>?, productId: String): UnlimitedPhrasebookUpgradeItem? =
        details?.firstOrNull { it.inAppProductId == productId }?.let {
            // The store's price string goes into the message unchanged.
            UnlimitedPhrasebookUpgradeItem(getString(R.string.phrasebook_unlimited_upgrade_message, it.price))
        }

/**
 * The row offering another server-listed guide of the phrasebook's location, or null when there
 * is none.
 */
internal fun Context.newContainerUpsellItem(guide: Guide, language: Language): PhrasebookContainerUpsellItem? =
        GuideManager.getInstance().getCachedServerListedGuides(language)
                .firstOrNull { it.locationId == guide.locationId && it.guideId != guide.guideId }
                ?.let { PhrasebookContainerUpsellItem(it, getString(R.string.phrasebook_container_upsell_message, it.name)) }

/**
 * Plays a phrase's audio file, stopping the one still playing.
 */
internal fun MediaPlayer.playPhrase(filePath: String) {
    // reset returns the player to its idle state, which setDataSource requires, so one shared
    // player can play phrase after phrase.
    reset()
    setDataSource(filePath)
    setOnPreparedListener { it.start() }
    // Preparation is asynchronous, and playback starts from the prepared listener, so the caller
    // is not blocked.
    prepareAsync()
}

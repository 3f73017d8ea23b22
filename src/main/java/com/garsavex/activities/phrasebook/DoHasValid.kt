/*
 * Runs a suspending coupon check that may overwrite packageProductId, then moves to the main
 * thread to request purchase details for whatever id the field holds at that point. The details
 * request is therefore made only after the check returns.
 */
package com.garsavex.activities.phrasebook

import com.garsavex.models.PackageDeal
import com.garsavex.network.NetworkManager
import com.garsavex.network.Request
import com.garsavex.network.api.CouponRequest
import com.garsavex.network.api.CouponResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Checks for a valid coupon on the deal's product; an unredeemed discount product replaces
 * the package product before its purchase details are requested.
 */
suspend fun PhrasebookActivity.doHasValid(
    deal: PackageDeal
) {
    // A null response, a non-OK status or a redeemed coupon leaves packageProductId unchanged.
    val response = NetworkManager.getInstance()
        .executeSuspendable(
            CouponRequest(
                applicationContext,
                language,
                CouponRequest.CouponRequestType.HAS_VALID,
                0,
                deal.inAppProductId,
                null
            )
        ) as CouponResponse?

    if (response != null && response.isApiStatusOK && response.isNeverRedeem) {
        val discountProductId: String = response.discountProductId
        // A blank discount id is ignored, so the package product is kept.
        if (discountProductId.isNotBlank()) {
            packageProductId = response.discountProductId
        }
    }

    GlobalScope.launch(Dispatchers.Main) {
        // Skips the request if the activity is finishing or its fragment manager is destroyed by
        // the time this main-thread block runs.
        if (!this@doHasValid.isFinishing && !supportFragmentManager.isDestroyed) {
            billingProvider.retrieveInAppPurchaseDetails(
                listOf(this@doHasValid.packageProductId)
            )
        }
    }
}

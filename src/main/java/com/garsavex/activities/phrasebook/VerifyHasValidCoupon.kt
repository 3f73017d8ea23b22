package com.garsavex.activities.phrasebook

import com.garsavex.models.PackageDeal
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.CouponRequest
import com.garsavex.network.api.CouponResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Suspends on the network call; packageProductId keeps its current value unless an unredeemed
 * coupon arrives.
 */
internal suspend fun PhraseSearchActivity.verifyHasValidCoupon(deal: PackageDeal) {
    val request = CouponRequest(
        applicationContext,
        language,
        CouponRequest.CouponRequestType.HAS_VALID,
        0,
        deal.inAppProductId,
        null)
    val response = NetworkManager.getInstance().executeSuspendable<CouponResponse>(request)

    // a) if the user has an unredeemed coupon, use its discount product id as package product id
    // b) always retrieve in-app purchase details
    if (response?.isApiStatusOK == true && response.isNeverRedeem) {
        // A blank discount id never replaces the current product id.
        if (response.discountProductId.isNotBlank()) {
            packageProductId = response.discountProductId
        }
    }
    // The request may finish after the activity closes, so aliveness is rechecked on the main
    // thread.
    GlobalScope.launch(Dispatchers.Main) {
        if (!isFinishing && !supportFragmentManager.isDestroyed) {
            billingProvider.retrieveInAppPurchaseDetails(listOf(packageProductId))
        }
    }
}

/*
 * Holds a promotional banner for a purchasable product, with its promo text and an end time.
 */
package com.garsavex.activities.welcome

import com.garsavex.billing.PurchasableItem

data class WelcomeEbdBanner(
    val product: PurchasableItem,
    val promoText: String,
    val endTime: Long) {
    // Banners are equal when they promote the same in-app product.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as WelcomeEbdBanner
        // promoText and endTime are ignored, so two banners for one product with different text
        // compare equal.
        return product.inAppProductId == other.product.inAppProductId
    }
    override fun hashCode(): Int {
        // Hashes the same key that equals compares, so equal banners share a hash.
        return product.inAppProductId.hashCode()
    }
}

/*
 * Keys come from the constant names, e.g. COUPON_CODE gives coupon_code; Locale.US lowers them the
 * same way whatever the device locale.
 */
package com.garsavex.analytics.firebase

import java.util.Locale

/**
 * Keys of the Firebase event parameters; toString() is the key, the constant in lower case.
 */
enum class FirebaseParameter {
    NAME,
    CATEGORY,
    LABEL,
    AFFILIATION,
    VARIANT,
    PRICE,
    CURRENCY,
    COUPON_CODE,
    PRODUCT_LIST;

    override fun toString(): String = name.toLowerCase(Locale.US)
}

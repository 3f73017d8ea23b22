/*
 * Supplies the BillingProvider singleton from BillingFactory as a function that takes no
 * arguments.
 */
package com.garsavex.activities.phrasebook

import com.garsavex.billing.BillingFactory
import com.garsavex.billing.BillingProvider

internal object BillingProviderFactory : () -> BillingProvider {
    override fun invoke(): BillingProvider {
        return BillingFactory.getInstance()
    }
}

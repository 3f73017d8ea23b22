/*
 * Supplies a BillingProvider on each invocation by delegating to BillingFactory.getInstance().
 */
package com.garsavex.activities.phrasebook

import com.garsavex.billing.BillingFactory
import com.garsavex.billing.BillingProvider

internal object BillingProviderLookup : () -> BillingProvider {
    override fun invoke(): BillingProvider = BillingFactory.getInstance()
}

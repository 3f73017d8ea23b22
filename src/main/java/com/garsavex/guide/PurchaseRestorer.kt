/*
 * Restores a user's store purchases. restoreAsync registers this object as the billing provider's
 * listener and requests purchased items. When the list arrives, onInAppInformationRetrieved
 * updates the preferred currency if the list is non-empty, passes the list to GuideManager and
 * destroys the provider. Every other billing callback is ignored.
 */
package com.garsavex.guide

import android.content.Context

import com.garsavex.activities.fragments.AbstractGuideBillingFragment
import com.garsavex.billing.BillingFactory
import com.garsavex.billing.BillingListener
import com.garsavex.billing.BillingProvider
import com.garsavex.billing.InAppPurchaseInformation
import com.garsavex.helpers.TwLog
import com.garsavex.models.Language

/**
 * Loads all purchases and fills information if necessary.
 */
class PurchaseRestorer(private val userId: Long, context: Context, private val language: Language) :
    BillingListener {

    private val appContext: Context = context.applicationContext
    /**
     * May be null, in which case restoreAsync skips the store query entirely.
     */
    private val billingProvider: BillingProvider? = BillingFactory.getInstance()

    override fun onItemAlreadyPurchased(sku: String?) {
        // Ignore
    }

    override fun onPurchaseError() {
        // Ignore
    }

    override fun onPurchaseError(error: String?) {
        // Ignore
    }

    override fun onInvalidInAppPurchaseId() {
        // Ignore
    }

    override fun onPurchaseCancelled() {
        // Ignore
    }

    override fun onSuccessfulPurchase(sku: String?) {
        // Ignore
    }

    override fun onSuccessfulPurchase(sku: String?, orderId: String?, token: String?) {
        // Ignore
    }

    override fun onPurchasesConsumeResult(skus: MutableList<String>?, success: Boolean) {
        // Ignore
    }

    override fun onBillingNotSupported() {
        // Ignore
    }

    override fun onInAppInformationRetrieved(inAppPurchaseInformation: MutableList<InAppPurchaseInformation>?) {
        if (inAppPurchaseInformation == null)
            TwLog.e(javaClass, "In-app purchases list is null!")
        else if (inAppPurchaseInformation.isEmpty())
            TwLog.i(javaClass, "No store purchases found to be restored.")
        else
            AbstractGuideBillingFragment.updatePreferredCurrency(
                    inAppPurchaseInformation,
                    appContext,
                    language
            )

        // Runs whether the list is null, empty or filled, with null replaced by an empty list, so
        // restoring is always attempted.
        GuideManager.getInstance().restorePurchasesAsync(
            (inAppPurchaseInformation ?: arrayListOf()) as MutableList<InAppPurchaseInformation>,
            false,
            userId,
            language
        )
        // Safe call: on the null-provider path there is nothing to release.
        billingProvider?.destroy()
    }

    fun restoreAsync() {
        if (billingProvider != null) {
            // init must precede retrievePurchasedItems so that results reach this listener.
            billingProvider.init(appContext, this)
            billingProvider.retrievePurchasedItems()
        } else {
            // With no provider, the callback runs synchronously with an empty list, so
            // GuideManager still restores.
            onInAppInformationRetrieved(mutableListOf())
            TwLog.e(javaClass, "mBillingProvider is null - skipping update of inapp purchase info")
        }
    }
}

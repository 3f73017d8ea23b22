/*
 * Supplies a default BillingListener that reports purchase errors, cancellations, unsupported
 * billing and invalid product ids with a short toast, and opens the restore-purchases screen when
 * an item is already owned. The remaining callbacks do nothing, and the class is open so
 * subclasses can override the ones they need. All toast callbacks share the stored application
 * context and one main-looper handler.
 */
package com.garsavex.billing

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.garsavex.R
import com.garsavex.activities.MainActivity
import com.garsavex.activities.RestorePurchasesActivity

open class SimpleBillingListener(context: Context) : BillingListener {
    private val appContext: Context
    /**
     * Callbacks may arrive on any thread, and a Toast needs a thread with a Looper, so every toast
     * is posted to the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        // Keeping only the application context means the listener holds no Activity reference.
        appContext = context.applicationContext
    }

    override fun onInAppInformationRetrieved(inAppPurchaseInformation: List<InAppPurchaseInformation>?) {

    }

    override fun onPurchaseError() {
        handler.post { Toast.makeText(appContext, R.string.billing_cannot_connect_message, Toast.LENGTH_SHORT).show() }
    }

    override fun onPurchaseCancelled() {
        handler.post { Toast.makeText(appContext, R.string.billing_cancelled, Toast.LENGTH_SHORT).show() }
    }

    override fun onPurchaseError(message: String?) {
        onPurchaseError()
    }

    override fun onSuccessfulPurchase(sku: String?) {
        // The one-argument form forwards with a null order id and token, so a subclass can
        // override just the three-argument overload.
        onSuccessfulPurchase(sku, null, null)
    }

    override fun onSuccessfulPurchase(sku: String?, orderId: String?, token: String?) {

    }

    override fun onItemAlreadyPurchased(sku: String) {
        with(appContext) {
            with(RestorePurchasesActivity.newIntent(MainActivity.StartScreenPage.GUIDES, true, appContext)
            ) {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // non-Activity context.
                flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(this)
            }
        }
    }

    override fun onPurchasesConsumeResult(skus: List<String>?, success: Boolean) {

    }

    /**
     * Unsupported billing and an invalid product id both show the same cannot-connect toast as a
     * purchase error.
     */
    override fun onBillingNotSupported() {
        onPurchaseError()
    }

    override fun onInvalidInAppPurchaseId() {
        onPurchaseError()
    }
}

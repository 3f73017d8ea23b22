package com.garsavex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garsavex.R;

import java.util.List;

/**
 * Abstract definition of an in app payment processor.
 * 
 */
public abstract class BillingProvider {

	protected Context appContext;
	protected BillingListener mBillingListener;

	/**
	 * Returns the ID of the string, which says "Billing is not supported for this device"
	 * 
	 * @return {@link R.string} with value "Billing is not supported for this device"
	 */
	public int getResourceBillingNotSupported() {
		// Subclasses may override this to supply a store-specific message, as the Amazon provider
		// does.
		return R.string.billing_not_supported;
	}

	/**
	 * Returns the ID of the string, which says "Billing failed"
	 * 
	 * @return {@link R.string} with value "Billing failed"
	 */
	public int getResourceBillingFailed() {
		return R.string.billing_failed;
	}

	/**
	 * Pass the result of the intent handling for in-app purchase result.
	 * 
	 * @see Activity#onActivityResult(int, int, Intent)
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		// Default for providers that do not use an activity result; returning false tells the
		// caller the result was not handled here.
		return false;
	}

	/**
	 * Do all the necessary steps before this class is ready to be used.
	 * 
	 * @param context
	 *            is used to get the application context
	 * @param billingListener
	 *            the listener for receiving updates from the in-app payment
	 */
	public final void init(Context context, BillingListener billingListener) {
		// The application context is kept rather than the passed one so a provider outliving an
		// Activity does not hold on to it. The listener is stored before doInit so subclasses can
		// read both fields during initialisation.
		appContext = context.getApplicationContext();
		mBillingListener = billingListener;
		doInit(appContext);
	}

	/**
	 * Do all the necessary steps before this class is ready to be used.
	 * 
	 * @param context
	 *            is used to get all the necessary billing and context
	 */
	protected abstract void doInit(Context context);

	/**
	 * Start the purchase procedure for the given inAppPurchase.
	 * 
	 * @param inAppPurchaseItem
	 *            to be purchased.
	 * @param activity
	 *            to be used for starting IntentSender
	 */
	public abstract void startBilling(PurchasableItem inAppPurchaseItem, Activity activity);

	/**
	 * Make an asynchronous call for the details of the items purchased by this user to be retrieved
	 */
	public abstract void retrievePurchasedItems();

	/**
	 * Consume items. These items can only be bought once, and after consumption they can be bought again.
	 * 
	 * @param listInAppProductId
	 *            items that the user has bought and should now be consumed.
	 */
	public abstract void consumePurchases(List<String> listInAppProductId);

	/**
	 * Make an asynchronous call for the in app purchases information. This is an optional call and does not participate
	 * in the in app purchase itself, but can be called without any transaction in place.
	 * 
	 * @param inAppPurchaseIds
	 *            the details of the in-app purchases.
	 */
	public abstract void retrieveInAppPurchaseDetails(List<String> inAppPurchaseIds);

	/**
	 * Clean up data structures in order to avoid memory leaks.
	 */
	public abstract void destroy();
}

/*
 * Adapts BillingProvider to Amazon's static PurchasingManager: doInit registers one observer
 * holding the listener, and purchase and item-data requests go to the SDK, with results returning
 * through that observer. Purchased-item retrieval, consumption and destroy do nothing.
 */
package com.garsavex.billing.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.garsavex.R;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.TwLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmazonProvider extends BillingProvider {

	private AmazonInappObserver mInAppObserver;
	
	@Override
	public int getResourceBillingNotSupported() {
		return R.string.amazon_billing_not_supported;
	}

	@Override
	public void doInit(Context context) {
		// Registers only on the first init, so a listener passed to a later init never reaches the
		// observer.
		if (mInAppObserver == null) {
			mInAppObserver = new AmazonInappObserver(appContext);
			mInAppObserver.setBillingListener(mBillingListener);
			PurchasingManager.registerObserver(mInAppObserver);
		}
	}

	@Override
	public void startBilling(PurchasableItem inAppPurchaseItem, Activity activity) {
		// The request ID is only logged; the outcome arrives later in the observer's
		// onPurchaseResponse.
		String requestId = PurchasingManager.initiatePurchaseRequest(inAppPurchaseItem.getInAppProductId());
		TwLog.d(getClass(), "DDEBUG: AMAZON; request id: " + requestId);
	}

	@Override
	public void retrievePurchasedItems() {
	}

	@Override
	public void consumePurchases(List<String> listInAppProductId) {
	}

	@Override
	public void retrieveInAppPurchaseDetails(List<String> inAppPurchaseIds) {
		if (inAppPurchaseIds != null && !inAppPurchaseIds.isEmpty()) {
			// The set drops duplicate SKUs before the request.
			Set<String> itemSkusSet = new HashSet<String>(inAppPurchaseIds);
			PurchasingManager.initiateItemDataRequest(itemSkusSet);
		} else {
			TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
		}

	}

	@Override
	public void destroy() {
	}

}

/*
 * Billing provider that starts a purchase through the Plasma SDK and relies on
 * PlasmaPurchaseListener to report the outcome to the inherited mBillingListener. Initialization,
 * item queries, consumption and teardown do nothing.
 */
package com.garsavex.billing.samsung;

import android.app.Activity;
import android.content.Context;

import com.samsungapps.plasma.Plasma;
import com.garsavex.R;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.TwLog;

import java.util.List;

public class SamsungProvider extends BillingProvider {
	/**
	 * Passed as the Plasma transaction number and post-incremented per purchase, so the first
	 * request uses 0, the next 1, and so on, for the life of this provider.
	 */
	private int transactionId = 0;

    @Override
    public void doInit(Context appContext) {
    }
	
	@Override
	public int getResourceBillingNotSupported() {
		return R.string.samsung_billing_not_supported;
	}
	
	@Override
	public void startBilling(PurchasableItem item, Activity activity) {
        TwLog.v(getClass(), "DDEBUG SAMSUNG: " + item.getMarketProductCode());
        
	    // A new Plasma object and listener are built on every call, bound to the given activity
	    // and to the product group id read from resources through the inherited appContext.
	    Plasma plasma = new Plasma(appContext.getResources().getString(R.string.samsung_product_group_id), activity);
	          
	    plasma.setPlasmaListener(new PlasmaPurchaseListener(mBillingListener));
	          
	    plasma.requestPurchaseItem(transactionId++, item.getMarketProductCode());
	}
	
	@Override
	public void retrieveInAppPurchaseDetails(List<String> inAppSKU) {
		// Non-empty lists are not queried either; the check only adds a warning for null or empty
		// input.
		if (inAppSKU == null || inAppSKU.isEmpty()) {
			TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
		}
	}

	@Override
	public void retrievePurchasedItems() {
	}

	@Override
	public void consumePurchases(List<String> purchasesNotYetReceivedByTWServer) {
	}

	@Override
	public void destroy() {
	}
}

/*
 * Receives asynchronous callbacks from the Amazon in-app purchasing SDK and forwards item-data and
 * purchase results to a BillingListener that is set after construction. Item data becomes a list
 * of InAppPurchaseInformation entries, and each purchase response maps to exactly one listener
 * callback by its request status. The SDK, user-ID and purchase-update callbacks only log.
 */
package com.garsavex.billing.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AmazonInappObserver extends BasePurchasingObserver {
	
	/**
	 * Null until setBillingListener is called, and read on every response.
	 */
	BillingListener mBillingListener;

	public AmazonInappObserver(Context context) {
		super(context);
	}
	
	/**
	 * @param listener sets the current billing listener to use 
	 */
	public void setBillingListener(BillingListener listener) {
		mBillingListener = listener;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		HashMap<String, Item> itemData = (HashMap<String, Item>) response.getItemData();
		ArrayList<InAppPurchaseInformation> info = new ArrayList<InAppPurchaseInformation>();
		// Entries follow the map's iteration order, not the order of the requested SKUs; an empty
		// response still notifies the listener with an empty list.
		for (Item item : itemData.values()) {
			info.add(new InAppPurchaseInformation(item.getSku(), item.getTitle(), item.getDescription(), item.getPrice()));
		}
		
		// Without a listener the collected details are discarded.
		if (mBillingListener != null) {
			mBillingListener.onInAppInformationRetrieved(info);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		TwLog.d(getClass(), "DDEBUG: AMAZON - on purchase response ");
		// A purchase response arriving before setBillingListener is only logged and lost.
		if (mBillingListener == null) {
			TwLog.e(getClass(), "ERROR: AMAZON - no billing gragment set");
			return;
		}
		Receipt receipt = response.getReceipt();
		
		// SUCCESSFUL and ALREADY_ENTITLED report the receipt's SKU, while INVALID_SKU and every
		// other status pass no ID to the listener.
		if (response.getPurchaseRequestStatus() == PurchaseRequestStatus.SUCCESSFUL) {
			TwLog.d(getClass(), "DDEBUG: AMAZON - on purchase SUCCESS");
			mBillingListener.onSuccessfulPurchase(receipt.getSku());
		} else if (response.getPurchaseRequestStatus() == PurchaseRequestStatus.ALREADY_ENTITLED) {
			mBillingListener.onItemAlreadyPurchased(receipt.getSku());
		} else if (response.getPurchaseRequestStatus() == PurchaseRequestStatus.INVALID_SKU) {
			mBillingListener.onInvalidInAppPurchaseId();
		} else {
			mBillingListener.onPurchaseError();
		}
		
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		TwLog.d(getClass(), "DDEBUG: AMAZON - sdk available: " + isSandboxMode);
		
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		TwLog.d(getClass(), "DDEBUG: AMAZON - sdk onGetUserIdResponse: " + response);
		
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		TwLog.d(getClass(), "DDEBUG: AMAZON - sdk onPurchaseUpdatesResponse: " + response);
		
	}
}

/*
 * Receives the Plasma SDK callbacks for a purchase and turns only the purchase-finished result
 * into calls on the BillingListener given at construction. The item-list, purchase-initialized and
 * purchased-items callbacks just log what they receive when their status is 0. The SDK decides
 * when each callback runs, so the class keeps no state beyond that listener reference. The same
 * listener can be shared by several instances, since the provider builds a new one for every
 * purchase.
 */
package com.garsavex.billing.samsung;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.garsavex.billing.BillingListener;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;

public class PlasmaPurchaseListener implements PlasmaListener {
	/**
	 * Never null-checked here: every branch of onPurchaseItemFinished calls it, so it must be set
	 * before a purchase can finish.
	 */
	BillingListener mBillingListener;

	public PlasmaPurchaseListener(BillingListener billingListener) {
		mBillingListener = billingListener;
	}

	public void onItemInformationListReceived(int transactionId, int statusCode,	ArrayList<ItemInformation> itemInformationList) {
		// transactionId = transaction number that was passed in with the request
		// statusCode = the status code of the items request
        TwLog.d(getClass(), "DDEBUG onItemInformationListReceived: transactionId: " + transactionId + ", statusCode: " + statusCode);

        // Only a status of 0 is treated as a usable list; any other code is logged above and
        // otherwise dropped, so no failure from this query reaches the BillingListener.
        if (statusCode == 0) {
		    // itemInformationList = the list of all items available for in-app purchase
			for(ItemInformation itemInformation : itemInformationList) {
		      //itemId = the product id of the item. 
				String itemId = itemInformation.getItemId();
				
				TwLog.d(getClass(), "DDEBUG itemId: " + itemId);
			}
		}
	}

	public void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation) {
		// transactionId = transaction number that was passed in with the request
      //statusCode = the status code of purchase. 
		// if purchase was cancelled code is 100
		// if successful purchase, statusCode is 0
        TwLog.d(getClass(), "DDEBUG onPurchaseItemFinished: transactionId: " + transactionId + ", statusCode: " + statusCode);

        // Maps the status code to exactly one BillingListener call; any code other than the three
        // named ones, for example 42, becomes onPurchaseError("Status Code: 42"), so unknown
        // results still reach the listener.
        switch (statusCode) {
		// Only this branch reads purchasedItemInformation; the other branches never touch it, so
		// they do not depend on it.
		case 0:
		      // purchasedItemInformation = the details of the item that was purchased
			mBillingListener.onSuccessfulPurchase(purchasedItemInformation.getItemId());
			break;
		case 100:
			mBillingListener.onPurchaseCancelled();
			break;
		case 9207:
		 // Product Id does not exist in payment parameter
			mBillingListener.onInvalidInAppPurchaseId();
			break;
		default:
			mBillingListener.onPurchaseError("Status Code: " + statusCode);
			break;
		}
	}

	public void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket) {
		// This method indicates that initialization of purchase request is
		// done.
		// transactionId = transaction number that was passed in with the request
		// statusCode = the status code of purchase.
		// purchaseTicket = what is returned from the server

        TwLog.d(getClass(), "DDEBUG onPurchaseItemInitialized: transactionId: " + transactionId + ", statusCode: " + statusCode);

        // The ticket's purchase id is only logged; nothing here reports initialization to the
        // BillingListener, which learns about this purchase only through onPurchaseItemFinished.
        if (statusCode == 0) {
			String purchaseId = purchaseTicket.getPurchaseId();
            TwLog.d(getClass(), "DDEBUG purchaseId: " + purchaseId);
        }
	}

	public void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
		// this listener method is received if the purchased items query was called.
		// transactionId = transaction number that was passed in with the request
		// statusCode = the status code of items request
        TwLog.d(getClass(), "DDEBUG onItemInformationListReceived: transactionId: " + transactionId + ", statusCode: " + statusCode);

        // As with the item list, only status 0 is walked and the ids are only logged; nothing is
        // passed to the BillingListener.
        if (statusCode == 0) {
			for(PurchasedItemInformation purchasedItemInformation : purchasedItemInformationList) {
				//itemId = the product id of the item.
				String itemId = purchasedItemInformation.getItemId();
		    
	      TwLog.d(getClass(), "DDEBUG itemId: " + itemId);
	    }
	    }
	}
}

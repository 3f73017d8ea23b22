// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Play Billing Library 1.x): the
// result of a purchase flow; purchases is null unless the response code is OK.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}

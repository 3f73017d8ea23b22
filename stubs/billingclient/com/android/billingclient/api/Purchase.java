// Stand-in for com.android.billingclient.api.Purchase (Play Billing Library 1.x): an owned product.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final String mPurchaseToken;
    private final long mPurchaseTime;

    Purchase(String sku, String orderId, String purchaseToken, long purchaseTime) {
        mSku = sku;
        mOrderId = orderId;
        mPurchaseToken = purchaseToken;
        mPurchaseTime = purchaseTime;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /** @return when it was bought, in milliseconds since the epoch */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    /** The answer of BillingClient.queryPurchases. */
    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchaseList) {
            mResponseCode = responseCode;
            mPurchaseList = purchaseList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        /** @return the owned purchases, null unless the response code is OK */
        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}

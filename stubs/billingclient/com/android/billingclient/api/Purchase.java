// Stand-in for com.android.billingclient.api.Purchase (Play Billing Library 1.x): an owned product,
// with the data the store signed and the store's signature of it.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final String mPurchaseToken;
    private final long mPurchaseTime;
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * The library builds a Purchase from its JSON and reads the SKU, order id, token and time from
     * it. Here they are passed separately, so getOriginalJson need not agree with them.
     */
    Purchase(String sku, String orderId, String purchaseToken, long purchaseTime, String originalJson, String signature) {
        mSku = sku;
        mOrderId = orderId;
        mPurchaseToken = purchaseToken;
        mPurchaseTime = purchaseTime;
        mOriginalJson = originalJson;
        mSignature = signature;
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

    /** @return the signed data */
    public String getOriginalJson() {
        return mOriginalJson;
    }

    /** @return the Base64-encoded signature of the signed data */
    public String getSignature() {
        return mSignature;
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

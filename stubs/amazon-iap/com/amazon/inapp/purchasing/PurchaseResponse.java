// Stand-in for com.amazon.inapp.purchasing.PurchaseResponse (Amazon In-App Purchasing v1): the outcome
// of a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        ALREADY_ENTITLED,
        INVALID_SKU,
        FAILED
    }

    private final Receipt mReceipt;
    private final PurchaseRequestStatus mStatus;

    PurchaseResponse(Receipt receipt, PurchaseRequestStatus status) {
        mReceipt = receipt;
        mStatus = status;
    }

    /** @return the receipt, null unless the SKU is owned */
    public Receipt getReceipt() {
        return mReceipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }
}

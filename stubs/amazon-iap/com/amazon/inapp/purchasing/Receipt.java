// Stand-in for com.amazon.inapp.purchasing.Receipt (Amazon In-App Purchasing v1): proof that a SKU is
// owned.
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String mSku;

    Receipt(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}

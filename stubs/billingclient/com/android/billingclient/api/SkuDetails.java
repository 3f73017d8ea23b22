// Stand-in for com.android.billingclient.api.SkuDetails (Play Billing Library 1.x): an in-app product's
// store listing. Tests create one to hand to BillingClient.setPurchased.
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;

    /**
     * The library builds SkuDetails by parsing the store's JSON; here each field is passed
     * directly, and nothing checks that they agree.
     */
    public SkuDetails(String sku, String title, String description, String price,
                      String priceCurrencyCode, long priceAmountMicros) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
        mPriceCurrencyCode = priceCurrencyCode;
        mPriceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /** @return the formatted price, such as "€1.99" */
    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    /** @return the price in millionths of the currency unit */
    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}

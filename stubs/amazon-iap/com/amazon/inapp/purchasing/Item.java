// Stand-in for com.amazon.inapp.purchasing.Item (Amazon In-App Purchasing v1): a product's store data.
package com.amazon.inapp.purchasing;

/**
 * Unlike Amazon's Item, this stub has no getItemType or getSmallIconUrl.
 */
public class Item {

    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    Item(String sku, String title, String description, String price) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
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

    public String getPrice() {
        return mPrice;
    }
}

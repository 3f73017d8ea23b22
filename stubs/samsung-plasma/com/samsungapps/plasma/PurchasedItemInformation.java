// Stand-in for com.samsungapps.plasma.PurchasedItemInformation (Samsung in-app purchase "Plasma" v1):
// an item that was bought.
package com.samsungapps.plasma;

public class PurchasedItemInformation {

    private final String mItemId;

    PurchasedItemInformation(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}

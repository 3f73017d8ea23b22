// Stand-in for com.samsungapps.plasma.ItemInformation (Samsung in-app purchase "Plasma" v1): an item
// on sale.
package com.samsungapps.plasma;

public class ItemInformation {

    private final String mItemId;

    ItemInformation(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}

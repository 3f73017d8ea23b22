// Stand-in for com.amazon.inapp.purchasing.ItemDataResponse (Amazon In-App Purchasing v1): the store
// data of the requested SKUs that the store knows, keyed by SKU.
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.Map;

public class ItemDataResponse {

    private final HashMap<String, Item> mItemData;

    ItemDataResponse(HashMap<String, Item> itemData) {
        mItemData = itemData;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }
}

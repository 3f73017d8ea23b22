// Stand-in for com.samsungapps.plasma.PlasmaListener (Samsung in-app purchase "Plasma" v1).
package com.samsungapps.plasma;

import java.util.ArrayList;

public interface PlasmaListener {
    void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> itemInformationList);

    void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation);

    void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket);

    void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList);
}

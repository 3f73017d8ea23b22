// Stand-in for com.amazon.inapp.purchasing.PurchaseUpdatesResponse (Amazon In-App Purchasing v1);
// this stand-in never sends one.
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {

    private PurchaseUpdatesResponse() {
    }
}

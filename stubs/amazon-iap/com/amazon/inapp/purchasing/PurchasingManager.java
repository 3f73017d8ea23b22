// Stand-in for com.amazon.inapp.purchasing.PurchasingManager (Amazon In-App Purchasing v1). There is no
// Amazon Appstore here, so nothing is paid and the store knows no item data: a purchase request answers
// FAILED, and an item data request answers an empty map. Only a test's own call to setPurchased (for
// tests only; nothing else sets it) makes a SKU owned: a purchase request for it then answers
// ALREADY_ENTITLED with its receipt. Responses come on the main thread to the registered observer.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    private static final Set<String> sOwnedSkus = new HashSet<>();
    private static volatile BasePurchasingObserver sObserver;

    private PurchasingManager() {
    }

    /** For tests only: marks a SKU as owned (or not), as if the store had sold it. */
    public static void setPurchased(String sku, boolean purchased) {
        synchronized (sOwnedSkus) {
            if (purchased) {
                sOwnedSkus.add(sku);
            } else {
                sOwnedSkus.remove(sku);
            }
        }
    }

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        post(new Runnable() {
            @Override
            public void run() {
                // There is no Amazon Appstore, so this is a sandbox.
                observer.onSdkAvailable(true);
            }
        });
    }

    /** @return the request id of the purchase request */
    public static String initiatePurchaseRequest(String sku) {
        final boolean owned;
        synchronized (sOwnedSkus) {
            owned = sOwnedSkus.contains(sku);
        }
        final PurchaseResponse response = owned
                ? new PurchaseResponse(new Receipt(sku), PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED)
                : new PurchaseResponse(null, PurchaseResponse.PurchaseRequestStatus.FAILED);
        final BasePurchasingObserver observer = sObserver;
        post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onPurchaseResponse(response);
                }
            }
        });
        return newRequestId();
    }

    /** @return the request id of the item data request */
    public static String initiateItemDataRequest(Set<String> skus) {
        // In this stub the skus argument is ignored and the answer is always empty; the real
        // ItemDataResponse also carries a request status and names requested SKUs the store does
        // not know.
        final ItemDataResponse response = new ItemDataResponse(new HashMap<String, Item>());
        final BasePurchasingObserver observer = sObserver;
        post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onItemDataResponse(response);
                }
            }
        });
        return newRequestId();
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

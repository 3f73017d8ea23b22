// Stand-in for com.samsungapps.plasma.Plasma (Samsung in-app purchase "Plasma" v1). There is no
// Samsung store here, so nothing is paid: a purchase request finishes with STATUS_STORE_UNAVAILABLE,
// unless a test has set the item as purchased with setPurchased (for tests only; nothing else sets
// it), in which case the purchase is initialized and finishes with status 0. Results come on the main
// thread.
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Plasma {

    /** The status of a purchase that no store could take (this stand-in's own code). */
    public static final int STATUS_STORE_UNAVAILABLE = -1;

    private static final Set<String> sPurchasedItemIds = new HashSet<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private PlasmaListener mListener;

    public Plasma(String itemGroupId, Activity activity) {
    }

    /** For tests only: marks an item as bought (or not), as if the store had sold it. */
    public static void setPurchased(String itemId, boolean purchased) {
        synchronized (sPurchasedItemIds) {
            if (purchased) {
                sPurchasedItemIds.add(itemId);
            } else {
                sPurchasedItemIds.remove(itemId);
            }
        }
    }

    public void setPlasmaListener(PlasmaListener listener) {
        mListener = listener;
    }

    /** @return true, the request was taken; the result goes to the listener */
    public boolean requestPurchaseItem(final int transactionId, final String itemId) {
        final boolean purchased;
        synchronized (sPurchasedItemIds) {
            purchased = sPurchasedItemIds.contains(itemId);
        }
        final PlasmaListener listener = mListener;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (purchased) {
                    listener.onPurchaseItemInitialized(transactionId, 0, new PurchaseTicket(UUID.randomUUID().toString()));
                    listener.onPurchaseItemFinished(transactionId, 0, new PurchasedItemInformation(itemId));
                } else {
                    listener.onPurchaseItemFinished(transactionId, STATUS_STORE_UNAVAILABLE, null);
                }
            }
        });
        return true;
    }
}

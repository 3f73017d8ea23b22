// Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library 1.x). There is no
// Play Store here, so nothing is paid: no purchase is owned and no product is listed, unless a test
// calls setPurchased (for tests only; nothing else sets it), which lists the product and makes it
// owned. Then queryPurchases returns it, querySkuDetailsAsync lists it, launchBillingFlow for it
// answers ITEM_ALREADY_OWNED, and consumeAsync of its token consumes it. Any other purchase flow
// answers BILLING_UNAVAILABLE. All products are in-app products (SkuType.INAPP). Asynchronous
// answers come on the main thread. A purchase carries the signed data and signature the test gives.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    /** Response codes. */
    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    /** Product types. */
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** The stand-in store, shared by all clients: listed products and owned purchases by SKU. */
    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<>();
    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: lists the product and makes it owned, as if the user had bought it, with the
     * store's signed data and Base64-encoded signature.
     */
    public static void setPurchased(SkuDetails product, String signedData, String signature) {
        synchronized (sPurchases) {
            sProducts.put(product.getSku(), product);
            sPurchases.put(product.getSku(), new Purchase(product.getSku(), "order." + UUID.randomUUID(),
                    UUID.randomUUID().toString(), System.currentTimeMillis(), signedData, signature));
        }
    }

    /** For tests only: empties the store. */
    public static void clearStore() {
        synchronized (sPurchases) {
            sProducts.clear();
            sPurchases.clear();
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mReady = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (sPurchases) {
                purchases.addAll(sPurchases.values());
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        synchronized (sPurchases) {
            for (String sku : params.getSkusList()) {
                SkuDetails product = sProducts.get(sku);
                if (product != null && SkuType.INAPP.equals(params.getSkuType())) {
                    details.add(product);
                }
            }
        }
        final int responseCode = mReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(responseCode, responseCode == BillingResponse.OK ? details : null);
            }
        });
    }

    /** @return the response code, which the PurchasesUpdatedListener also gets */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        synchronized (sPurchases) {
            responseCode = !mReady ? BillingResponse.SERVICE_DISCONNECTED
                    : sPurchases.containsKey(params.getSkuDetails().getSku()) ? BillingResponse.ITEM_ALREADY_OWNED
                    : BillingResponse.BILLING_UNAVAILABLE;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPurchasesUpdated(responseCode, null);
                }
            }
        });
        return responseCode;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int code = mReady ? BillingResponse.ITEM_NOT_OWNED : BillingResponse.SERVICE_DISCONNECTED;
        synchronized (sPurchases) {
            for (Purchase purchase : sPurchases.values()) {
                if (mReady && purchase.getPurchaseToken().equals(purchaseToken)) {
                    sPurchases.remove(purchase.getSku());
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        final int responseCode = code;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}

// Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library 1.x). There is no
// Play Store here, so nothing is paid: the store lists the in-app products of its catalogue (the
// sample guides and packages, with their prices) and no purchase is owned, unless a test calls
// setPurchased (for tests only; nothing else sets it), which lists the product and makes it
// owned. Then queryPurchases returns it, querySkuDetailsAsync lists it, launchBillingFlow for it
// answers ITEM_ALREADY_OWNED, and consumeAsync of its token consumes it. Any other purchase flow
// answers BILLING_UNAVAILABLE. All products are in-app products (SkuType.INAPP). Asynchronous
// answers come on the main thread. A purchase carries the signed data and signature the test gives.
// The catalogue is the stand-in backend's data (stubs/backend/data/content.xml, or the folder that the
// system property backend.data names, as for the backend): each guide's and package's iapp_id with its
// price, and each coupon's discount_product_id with its discount_product_price, all in EUR.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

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

    static {
        Element content = readContent();
        for (Element guide : children(content, "guide")) {
            list(guide.getAttribute("iapp_id"), children(guide, "text").get(0).getAttribute("name"), guide.getAttribute("price"));
        }
        for (Element deal : children(content, "package")) {
            list(deal.getAttribute("iapp_id"), deal.getAttribute("product_title"), deal.getAttribute("price"));
        }
        for (Element coupon : children(content, "coupon")) {
            if (coupon.hasAttribute("discount_product_id")) {
                list(coupon.getAttribute("discount_product_id"), coupon.getAttribute("message"),
                        coupon.getAttribute("discount_product_price"));
            }
        }
    }

    private static Element readContent() {
        String data = System.getProperty("backend.data");
        for (File dir = new File("").getAbsoluteFile(); data == null && dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "stubs/backend/data").isDirectory()) {
                data = new File(dir, "stubs/backend/data").getPath();
            }
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "content.xml")).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("The store's catalogue, the backend's content.xml, could not be read", e);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /** Lists the product at its price in EUR, given as in content.xml ("€4.99" or "4.99"). */
    private static void list(String sku, String title, String price) {
        long priceAmountMicros = new BigDecimal(price.replace("€", "")).movePointRight(6).longValueExact();
        // The title is also used as the description. The price string is always formatted in the
        // US locale, while the library's price comes from the store already formatted for the
        // user.
        sProducts.put(sku, new SkuDetails(sku, title, title,
                String.format(java.util.Locale.US, "€%.2f", priceAmountMicros / 1e6), "EUR", priceAmountMicros));
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored and build() accepts a missing listener; the library's build()
        // throws IllegalArgumentException when no PurchasesUpdatedListener is set.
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

    /** For tests only: takes back every purchase. */
    public static void clearStore() {
        synchronized (sPurchases) {
            sPurchases.clear();
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always connects at once with OK and never calls onBillingServiceDisconnected, unlike the
        // library, which first binds to Google Play's billing service.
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
            // The activity is never used and no purchase screen opens, so onPurchasesUpdated
            // always gets null purchases, even for an owned product.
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
                    // Only the purchase is removed; the product stays listed. Launching its flow
                    // again answers BILLING_UNAVAILABLE, while the library would let the user buy
                    // it again.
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

/*
 * Wraps one BillingClient and keeps a map of verified owned purchases, from which every update to
 * the listener is built. The constructor connects and, once setup succeeds, reports readiness and
 * queries purchases. Every later request goes through executeServiceRequest, which runs it at once
 * or after reconnecting. Flow results and purchase queries both end in onPurchasesUpdated, which
 * filters by signature and gives the listener a copy of the whole map; a successful consume
 * removes an entry.
 */
package com.garsavex.billing.googleplay;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.TwLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the Play Billing client for {@link GooglePlayProvider}: connects it, reports the owned
 * in-app purchases once it is set up and after every purchase flow, and queries, buys and consumes
 * products. Requests made while the client is disconnected run once it has connected again.
 * Listener calls come on the main thread.
 * <p>
 * The licence key is handed in by the provider. A purchase counts as owned only when its signature
 * verifies against the key (RSA with SHA-1, the key Base64-encoded X.509) over the purchase's signed
 * data; without a valid key no purchase counts.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Receives the billing client's updates.
     */
    public interface BillingUpdatesListener {
        /**
         * Called only after the constructor's connection succeeds, just before its first purchase
         * query.
         */
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        /**
         * @param purchases all in-app purchases owned now, never null
         */
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    private final BillingClient mBillingClient;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /** Owned purchases by SKU. */
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();
    private final PublicKey mPublicKey;
    /**
     * True after an OK setup, false after a disconnect or destroy; executeServiceRequest reads it
     * to choose between running now and reconnecting first.
     */
    private boolean mIsServiceConnected;

    /**
     * @param base64PublicKey the app's licence key, or null where the provider could not read it
     */
    public BillingManager(Context context, BillingUpdatesListener updatesListener, String base64PublicKey) {
        mBillingUpdatesListener = updatesListener;
        // readPublicKey returns null for a missing or malformed key instead of throwing, so
        // construction still succeeds.
        mPublicKey = readPublicKey(base64PublicKey);
        // This object is the client's purchase listener, so purchase flow results arrive at
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).build();

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                // The flag is already true here, so this query runs at once.
                queryPurchases();
            }
        });
    }

    /**
     * The result of a purchase flow: the purchases it brought whose signatures verify are added to
     * the owned ones, which the listener then gets with the response code.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (isSignatureValid(purchase)) {
                    // Keyed by SKU, so a new purchase of an owned SKU replaces the old entry; the
                    // LinkedHashMap keeps that SKU's first position.
                    mPurchases.put(purchase.getSku(), purchase);
                } else {
                    TwLog.w(getClass(), "Ignoring purchase of " + purchase.getSku() + ": its signature does not verify");
                }
            }
        } else {
            TwLog.w(getClass(), "Purchase flow ended with response code " + responseCode);
        }
        // The listener always gets every owned purchase, not only this flow's, as a list it may
        // keep; e.g. a cancelled flow reports its code with the unchanged list.
        mBillingUpdatesListener.onPurchasesUpdated(responseCode, new ArrayList<>(mPurchases.values()));
    }

    public void initiatePurchaseFlow(final SkuDetails skuDetails, final Activity activity) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                mBillingClient.launchBillingFlow(activity, params);
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    public void consumeAsync(final String purchaseToken) {
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Iterates a copy, because removing from mPurchases while iterating its own
                    // values view throws ConcurrentModificationException.
                    for (Purchase purchase : new ArrayList<>(mPurchases.values())) {
                        // Matched by token, since the consume response names only the token.
                        if (purchase.getPurchaseToken().equals(token)) {
                            mPurchases.remove(purchase.getSku());
                        }
                    }
                }
                // The listener hears every consume result; only an OK result removes the purchase.
                mBillingUpdatesListener.onConsumeFinished(token, responseCode);
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        });
    }

    /**
     * Reads the owned in-app purchases from the client and reports them to the listener.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // On failure, both the owned map and the listener are left as they were.
                if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
                    TwLog.w(getClass(), "Querying purchases failed with response code " + result.getResponseCode());
                    return;
                }
                // Cleared first, so the query result replaces the owned purchases rather than
                // adding to them; a purchase no longer returned disappears.
                mPurchases.clear();
                // Takes the flow path, so queried purchases are checked and reported the same way.
                onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
            }
        });
    }

    public void destroy() {
        // The flag is reset either way, so a later request starts a new connection attempt.
        if (mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        mIsServiceConnected = false;
    }

    private static PublicKey readPublicKey(String base64PublicKey) {
        if (base64PublicKey == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
        } catch (Exception e) {
            TwLog.e(BillingManager.class, "Invalid licence key", e);
            return null;
        }
    }

    private boolean isSignatureValid(Purchase purchase) {
        if (mPublicKey == null || purchase.getOriginalJson() == null || purchase.getSignature() == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(mPublicKey);
            // The signature covers the original JSON exactly as received, as UTF-8 bytes; JSON
            // that is rebuilt would not match.
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature()));
        } catch (Exception e) {
            TwLog.w(BillingManager.class, "Purchase signature could not be checked", e);
            return false;
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Set before the callback runs, so requests that the callback makes run
                    // directly.
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    // On failure the waiting runnable never runs; only the code is logged.
                    TwLog.w(getClass(), "Billing setup failed with response code " + responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // The request becomes the success action of a new connection attempt.
            startServiceConnection(runnable);
        }
    }
}

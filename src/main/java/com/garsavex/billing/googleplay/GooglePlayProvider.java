/*
 * Connects the app's generic billing contract to the Google Play Billing Library through a
 * BillingManager. doInit rebuilds the public key from a compressed resource, creates the manager,
 * and registers a callback that records owned purchases by SKU and settles any purchase in
 * progress. A small state machine in mState gates requests: detail queries and consumes made while
 * not IDLE are queued, and changeState replays them one at a time after purchase updates,
 * inventory responses or cancellations. Consumes run one token at a time through a shared ordered
 * map, and the collected SKUs go to the inherited mBillingListener once that map empties.
 */
package com.garsavex.billing.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garsavex.R;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.Predicate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

public class GooglePlayProvider extends BillingProvider {

    /**
     * SKUs whose consume callback has arrived in the current batch; cleared when a batch starts
     * and copied when it is reported.
     */
    private List<String> mCompletedConsumeRequests;
    /**
     * Consume requests queued while not IDLE; a null entry means consume every purchase known at
     * replay time.
     */
    private List<List<String>> mPendingConsumeSkus;
    /**
     * Detail queries queued while not IDLE; a null entry means all owned SKUs, and
     * GotInventoryListener clears the whole queue on any response.
     */
    private List<List<String>> mPendingIapInfoRequest;
    /**
     * Item whose purchase flow is running; matched against purchase updates and cleared once its
     * result is reported or the flow is cancelled.
     */
    private PurchasableItem mPendingItem;
    /**
     * Owned purchases keyed by SKU, rebuilt from each purchases update.
     */
    private Map<String, Purchase> mPurchases;
    private BillingManager mBillingManager;
    private String base64EncodedPublicKey;
    private BillingState mState = BillingState.INITIALIZING;
    /**
     * Logical AND of every consume result in the current batch, so results of OK, OK, then an
     * error leave it false for the report.
     */
    private boolean consumeSuccessful = true;
    /**
     * Purchase token to SKU for consumes still outstanding; insertion order decides which token is
     * consumed next.
     */
    private LinkedHashMap<String, String> mPendingConsumeRequest;

    @Override
    public void doInit(Context context) {

        // A repeat call returns early, keeping the existing manager, queues and purchases.
        if (mBillingManager != null) {
            return;
        }

        mPurchases = new HashMap<>();
        mPendingIapInfoRequest = new ArrayList<>();
        mCompletedConsumeRequests = new ArrayList<>();
        mPendingConsumeSkus = new ArrayList<>();

        try {
            final Resources resources = appContext.getResources();

            // the licence key is stored as a raw-deflate compressed, Base64 encoded resource
            final byte[] compressedLicenceKey = Base64.decode(resources.getString(R.string.google_play_license_key_compressed));

            // the decompressed size, in bytes
            final int decompressedSize = resources.getInteger(R.integer.google_play_license_key_decompressed_size);

            // true selects raw deflate with no zlib header or checksum, matching how the resource
            // is stored.
            final Inflater gzipDecompressor = new Inflater(true);
            gzipDecompressor.setInput(compressedLicenceKey, 0, compressedLicenceKey.length);

            final byte[] licenceKeyBytes = new byte[decompressedSize];
            // inflate writes at most decompressedSize bytes; the check below rejects output that
            // comes up short of the stored size.
            final int uncompressedSize = gzipDecompressor.inflate(licenceKeyBytes);

            if (uncompressedSize != decompressedSize) {
                throw new IllegalStateException("Invalid licence key!");
            }

            // clean-up
            gzipDecompressor.end();
            // If anything in this block throws, the catch only logs, so base64EncodedPublicKey
            // stays null and the manager below is still built with it.
            base64EncodedPublicKey = Base64.encode(licenceKeyBytes);

        } catch (Exception e) {
            TwLog.e(getClass(), "uncompressing failed", e);
            e.printStackTrace();
        }


        mBillingManager = new BillingManager(context, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                //nothing to do
            }


            @Override
            public void onConsumeFinished(String token, int result) {

                consumeSuccessful = consumeSuccessful && (result == BillingClient.BillingResponse.OK);
                // Removing the token shrinks the outstanding set, which is how the isEmpty check
                // recognises the batch's final callback.
                String sku = mPendingConsumeRequest.remove(token);
                mCompletedConsumeRequests.add(sku);

                if (mPendingConsumeRequest.isEmpty()) {
                    if (mBillingListener != null) {
                        mBillingListener.onPurchasesConsumeResult(new ArrayList<>(mCompletedConsumeRequests), consumeSuccessful);
                    }
                } else {
                    // Consumes are serialized: the next token starts only after the previous one's
                    // callback.
                    mBillingManager.consumeAsync(mPendingConsumeRequest.keySet().iterator().next());
                }

            }

            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

                // Replacing the map, not merging, drops purchases the store no longer returns.
                mPurchases = CollectionUtils.associateBy(purchases, new KeySelector<Purchase, String>() {
                    @Override
                    public String apply(Purchase p) {
                        return p.getSku();
                    }
                });

                // Moves INITIALIZING to IDLE and starts at most one queued request before this
                // update is matched to a pending purchase.
                changeState();

                // Updates with no pending item only refresh mPurchases.
                if (null != mPendingItem) {
                    switch (responseCode) {
                        case BillingClient.BillingResponse.OK:
                            TwLog.d(getClass(), "Purchase successful.");

                            // An OK response counts as success only if the update contains the SKU
                            // being bought; otherwise it is reported as an error.
                            Purchase boughtPurchase = CollectionUtils.find(purchases, new Predicate<Purchase>() {
                                @Override
                                public boolean apply(Purchase item) {
                                    return item.getSku().equals(mPendingItem.getInAppProductId());
                                }
                            });

                            if (boughtPurchase != null)
                                mBillingListener.onSuccessfulPurchase(boughtPurchase.getSku(), boughtPurchase.getOrderId(), boughtPurchase.getPurchaseToken());
                            else
                                mBillingListener.onPurchaseError();

                            break;
                        case BillingClient.BillingResponse.USER_CANCELED:
                            mBillingListener.onPurchaseCancelled();
                            break;

                        case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                            mState = BillingState.IDLE;
                            mBillingListener.onItemAlreadyPurchased(mPendingItem.getInAppProductId());
                            break;
                        default:
                            mBillingListener.onPurchaseError();
                    }

                    // Cleared for every response code so a later update is not taken as this
                    // purchase's result.
                    mPendingItem = null;
                }
            }
        }, base64EncodedPublicKey);
    }

    /**
     * Serves queued detail queries before queued consumes, taking one per call from the front of
     * each list; with nothing queued it returns the state to IDLE.
     */
    private void changeState() {

        TwLog.d(getClass(), "DDEBUG iab is set up!");
        if (mState == BillingState.INITIALIZING) {
            mState = BillingState.IDLE;
        }

        if (!mPendingIapInfoRequest.isEmpty()) {
            retrieveInAppPurchaseDetails(mPendingIapInfoRequest.remove(0));
        } else if (!mPendingConsumeSkus.isEmpty()) {
            consumePurchases(mPendingConsumeSkus.remove(0));
        } else
            mState = BillingState.IDLE;
    }

    @Override
    public void startBilling(PurchasableItem item, Activity activity) {
        // Requests during initialization, after destroy, or while another purchase is running are
        // dropped, not queued.
        if (mState != BillingState.INITIALIZING && mState != BillingState.DESTROYED && mState != BillingState.PURCHASING) {
            launchPurchaseFlow(item, activity);
        }
    }

    private void launchPurchaseFlow(PurchasableItem item, final Activity activity) {

        // The asynchronous SKU lookup holds only a weak reference, so if the activity is gone when
        // details arrive the flow is not started.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        mPendingItem = item;
        mState = BillingState.PURCHASING;
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP,
                Collections.singletonList(item.getInAppProductId()),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode,
                                                     List<SkuDetails> skuDetailsList) {

                        // The response must describe the item still pending; an empty or non-OK
                        // result, or one for an earlier item, is reported as a purchase error.
                        if (responseCode == BillingClient.BillingResponse.OK
                                && !skuDetailsList.isEmpty()
                                && mPendingItem != null
                                && skuDetailsList.get(0).getSku().equals(mPendingItem.getInAppProductId())) {

                            Activity act = activityRef.get();
                            // State is checked again because destroy or a cancelled result can
                            // arrive while the details query is outstanding.
                            if (mState == BillingState.PURCHASING && act != null) {
                                mBillingManager.initiatePurchaseFlow(skuDetailsList.get(0), act);
                            }

                        } else {
                            if (mBillingListener != null)
                                mBillingListener.onPurchaseError();
                        }
                    }
                });

    }

    @Override
    public void destroy() {
        TwLog.d(getClass(), "DDEBUG disposing of billing client");

        // Setting DESTROYED first makes startBilling refuse new purchases; clearing the listener
        // stops later callbacks from reaching the caller where they check for null.
        mState = BillingState.DESTROYED;

        if (mBillingManager != null) {
            mBillingManager.destroy();
        }

        mBillingListener = null;
    }

    @Override
    public boolean handleOnActivityResult(int requestCode, int resultCode, android.content.Intent data) {

        // Claims the activity result whenever a purchase is running; only cancellation is handled
        // here, while other outcomes arrive through onPurchasesUpdated.
        if (mState == BillingState.PURCHASING) {
            if (resultCode == Activity.RESULT_CANCELED) {
                mPendingItem = null;
                changeState();
            }

            return true;
        }
        return false;
    }

    @Override
    public void retrieveInAppPurchaseDetails(List<String> wantedProductIds) {
        if (mState == BillingState.IDLE) {
            // null asks for details of every SKU in the last purchases update.
            if (wantedProductIds == null) {
                wantedProductIds = new ArrayList<>(mPurchases.keySet());
            }

            // An empty list is answered at once with empty results, without a store query or a
            // state change.
            if (wantedProductIds.isEmpty()) {
                if (mBillingListener != null) {
                    mBillingListener.onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
                }
                return;
            }

            // QUERYING makes later requests queue until GotInventoryListener calls changeState.
            mState = BillingState.QUERYING;
            mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, wantedProductIds, new GotInventoryListener());
        } else {
            // The list is copied so that the caller changing it after this call cannot alter the
            // queued request.
            mPendingIapInfoRequest.add(wantedProductIds != null ? new ArrayList<>(wantedProductIds) : null);
        }
    }

    @Override
    public void retrievePurchasedItems() {
        // Reuses the detail query with null, meaning every SKU currently owned.
        retrieveInAppPurchaseDetails(null);
    }

    @Override
    public void consumePurchases(List<String> purchaseIds) {

        // Before doInit there is no manager, so the caller gets an immediate failure result for
        // the requested IDs.
        if (mBillingManager == null) {
            if (mBillingListener != null) {
                TwLog.e(getClass(), "Billing client is null when attempting to consume purchases!");
                mBillingListener.onPurchasesConsumeResult(purchaseIds == null ? Collections.<String>emptyList() : purchaseIds, false);
            }
            return;
        }

        // An explicit empty list is a failure, unlike null, which means consume everything owned.
        if (purchaseIds != null && purchaseIds.isEmpty()) {
            TwLog.w(getClass(), "Attempting to consume empty IAP ID list.");

            if (mBillingListener != null)
                mBillingListener.onPurchasesConsumeResult(purchaseIds, false);

            return;
        }

        final List<String> purchaseIdsToConsume = (purchaseIds != null ? purchaseIds : new ArrayList<>(mPurchases.keySet()));

        if (mState == BillingState.IDLE) {

            LinkedHashMap<String, String> toConsume = new LinkedHashMap<>();

            // IDs without a recorded purchase are skipped; for ["a", "b"] with only "a" owned,
            // only a's token is consumed.
            for (String id : purchaseIdsToConsume) {
                Purchase p = mPurchases.get(id);
                if (p != null) {
                    toConsume.put(p.getPurchaseToken(), id);
                }
            }

            // When nothing matched, the listener gets success with the empty key list, and the
            // unmatched IDs are only logged.
            if (toConsume.isEmpty()) {
                if (mBillingListener != null)
                    mBillingListener.onPurchasesConsumeResult(new ArrayList<>(toConsume.keySet()), true);

                TwLog.w(getClass(), "No store purchases found to consume for IAP ids: " + StringUtils.join(purchaseIdsToConsume, ", "));
                return;
            }

            // Stored in the field so onConsumeFinished can map each returned token back to its SKU
            // and pick the next one.
            mPendingConsumeRequest = toConsume;
            startConsumePurchases(toConsume.keySet().iterator().next());

        } else {
            mPendingConsumeSkus.add(purchaseIds != null ? new ArrayList<>(purchaseIds) : null);
        }

    }

    /**
     * Resets the batch result and SKU list before the first consume; the remaining tokens are
     * started from onConsumeFinished.
     */
    private void startConsumePurchases(String token) {

        consumeSuccessful = true;
        mCompletedConsumeRequests.clear();
        mBillingManager.consumeAsync(token);

    }

    /**
     * Lifecycle used to decide whether a request runs now, is queued, or is refused; CONSUMING is
     * declared here alongside the others.
     */
    private enum BillingState {
        INITIALIZING,
        IDLE,
        QUERYING,
        PURCHASING,
        CONSUMING,
        DESTROYED
    }

    // Listener that's called with the store details of the queried in-app products
    private class GotInventoryListener implements SkuDetailsResponseListener {
        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> products) {

            // Any response discards every queued detail query, not only the one answered.
            mPendingIapInfoRequest.clear();

            if (responseCode == BillingClient.BillingResponse.OK) {
                List<InAppPurchaseInformation> purchasesList = new ArrayList<>(products.size());

                InAppPurchaseInformation tempProductDetails;
                Date d;
                Purchase purchase;
                // Each returned product becomes one entry; ownership fields are filled only when
                // mPurchases holds a purchase for that SKU.
                for (SkuDetails product : products) {
                    String productId = product.getSku();
                    tempProductDetails = new InAppPurchaseInformation(productId, product.getTitle(),
                            product.getDescription(), product.getPrice());

                    purchase = mPurchases.get(productId);
                    if (purchase != null) {
                        d = new Date(purchase.getPurchaseTime());
                        tempProductDetails.setPurchaseDate(d);
                        tempProductDetails.setOrderId(purchase.getOrderId());
                        tempProductDetails.setPurchaseToken(purchase.getPurchaseToken());
                    }

                    tempProductDetails.setCurrencyCode(product.getPriceCurrencyCode());
                    // Converts micros to units, so 2990000 becomes 2.99.
                    tempProductDetails.setUnformattedprice(product.getPriceAmountMicros() / 1000000d);
                    purchasesList.add(tempProductDetails);
                }

                if (mBillingListener != null)
                    mBillingListener.onInAppInformationRetrieved(purchasesList);
            } else {
                TwLog.e(getClass(), "Error retrieving inventory from playstore: " + responseCode);
            }

            // Runs on success and on error so the state leaves QUERYING and queued work can
            // proceed.
            changeState();
        }
    }

}

package com.garsavex.activities.purchase;

import android.content.Intent;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdType;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.Mode;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Presenter for a guide purchase screen that asks the server whether a coupon is valid for a guide
 * or package deal, starts a freemium guide download, and shows an interstitial ad once one has
 * been loaded. Coupon checks run asynchronously through the network manager, resend after an error
 * and report to the listener on finish or when retries run out. The ad callbacks store a loaded
 * interstitial that safeShowInterstitial shows and then drops. The activity is held only weakly,
 * so the presenter does not keep it alive.
 */
public class PurchasePresenter implements Serializable, AdListener {
    private final WeakReference<AbstractFragmentActivity> mActivityReference;
    private Ad mInterstitial;
    /**
     * Number of resends allowed after a failed coupon check.
     */
    private static final int HAS_VALID_MAX_RETRY_COUNT = 1;
    /**
     * Counts errors across every coupon check this presenter runs.
     */
    private final AtomicInteger mHasValidRetryCount;
    /**
     * Set false when an interstitial load ends, whether it loaded or failed.
     */
    private boolean mLoadingInterstitial;

    public PurchasePresenter(AbstractFragmentActivity activity) {
        this.mActivityReference = new WeakReference<>(activity);
        this.mHasValidRetryCount = new AtomicInteger(0);
    }

    public void checkHasValid(Guide guide, final HasValidListener hasValidListener) {
        AbstractFragmentActivity activity = mActivityReference.get();
        CouponRequest couponRequest = new CouponRequest(
                activity.getApplicationContext(),
                guide.getLanguage(),
                CouponRequest.CouponRequestType.HAS_VALID,
                guide.getGuideId(),
                guide.getInAppProductId(),
                null);
        checkHasValid(couponRequest, hasValidListener);
    }

    /**
     * Same check as for a guide, but keyed by the deal's language and product with a guide id of
     * 0.
     */
    public void checkHasValid(PackageDeal packageDeal, final HasValidListener hasValidListener) {
        AbstractFragmentActivity activity = mActivityReference.get();
        CouponRequest couponRequest = new CouponRequest(
                activity.getApplicationContext(),
                packageDeal.getLanguage(),
                CouponRequest.CouponRequestType.HAS_VALID,
                0,
                packageDeal.getInAppProductId(),
                null);
        checkHasValid(couponRequest, hasValidListener);
    }

    /**
     * Both public checks end here; the anonymous listener is reused for resends, and since onStart
     * and onCancel do nothing, no listener callback follows a cancel.
     */
    private void checkHasValid(final CouponRequest couponRequest, final HasValidListener hasValidListener) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        networkManager.executeAsyncWithFuture(couponRequest, new ConnectionListener<CouponResponse>() {
            @Override
            public void onStart(Request<CouponResponse> request) {
            }

            @Override
            public void onCancel(Request<CouponResponse> request) {
            }

            @Override
            public void onError(Request<CouponResponse> request, Exception exception) {
                // With a maximum of 1, the first error makes the count 1 and resends the request;
                // a second error makes it 2 and reports no valid coupon with an empty message.
                if (mHasValidRetryCount.incrementAndGet() > HAS_VALID_MAX_RETRY_COUNT) {
                    notifyHasValidListener(null, hasValidListener);
                } else {
                    // Resends the same request with this same listener, so a later success still
                    // reaches onFinish.
                    networkManager.executeAsyncWithFuture(request, this);
                }
            }

            @Override
            public void onFinish(Request<CouponResponse> request, CouponResponse result) {
                notifyHasValidListener(result, hasValidListener);
            }
        });
    }

    /**
     * A response counts as valid only when both the HTTP status and the API status are OK;
     * otherwise the server's user message is passed on.
     */
    private void notifyHasValidListener(CouponResponse response, HasValidListener hasValidListener) {
        if (response != null) {
            if (response.isHttpStatusOk() && response.isApiStatusOK()) {
                hasValidListener.onHasValid(response.getCouponId(), response.getDiscountProductId(), response.isNeverRedeem(), response.getUserMessage());
            } else {
                hasValidListener.onDoesntHaveValid(response.getUserMessage());
            }
        } else {
            hasValidListener.onDoesntHaveValid("");
        }
    }

    /**
     * Starts an asynchronous acquire of the model's transient guide for the signed-in user at the
     * last known location, returning before it completes.
     */
    public void acquireRealFreemiumPreview(GuideDataModel guideDataModel) {
        final TransientGuide transientGuide = guideDataModel.getTransientGuide();
        GuideManager.getInstance().acquireGuideAsync(transientGuide, UserAccountManager.getInstance().getSignedInUser(), false, LocationManager.getInstance().getLastKnownLocation(), null, 0, 0);
    }

    /**
     * Opens the guide start screen first, then handles the ad, then queues the guide download and
     * the facilities download as separate service tasks; nothing happens if the activity is gone.
     */
    public void startRealFreemiumDownload(Guide guide) {
        AbstractFragmentActivity activity = mActivityReference.get();
        if (activity == null) {
            return;
        }
        activity.startActivity(GuideStartActivity.newIntent(guide, true, activity));

        // With no recorded actions the count is raised by 5 and no ad is shown; otherwise the ad
        // is shown now or, if none is ready, tried once more a second later.
        if(GuideInternalInterstitialAdPresenter.getActionCount() == 0) {
            GuideInternalInterstitialAdPresenter.addAndGetActionCount(5);
        } else {
            if(!safeShowInterstitial()) {
                activity.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        safeShowInterstitial();
                    }
                }, 1000);
            }
        }

        Intent downloadIntent = DownloadManagerService.prepareTaskStartIntent(activity, guide, IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        downloadIntent.putExtra("download_mode", Mode.download);
        activity.startService(downloadIntent);

        Intent facilitiesIntent = DownloadManagerService.prepareTaskStartIntent(activity, guide, IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL);
        activity.startService(facilitiesIntent);
    }

    public boolean isInternetConnectionAvailable() {
        return NetworkManager.getInstance().isActiveNetworkConnected();
    }

    @Override
    public void onAdClosed() {
        // Dropping the shown ad means safeShowInterstitial returns false until onAdLoaded stores
        // another.
        mInterstitial = null;
        loadInterstitial();
    }

    @Override
    public void onAdFailedToLoad(String errorReason) {
        mLoadingInterstitial = false;
    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Other ad types are ignored and leave the loading flag as it was.
        if(ad.getType() == AdType.INTERSTITIAL) {
            mInterstitial = ad;
            mLoadingInterstitial = false;
        }
    }

    /**
     * Shows the stored interstitial only while the activity exists and its fragment manager is not
     * destroyed, and returns whether it did.
     */
    public boolean safeShowInterstitial() {
        AbstractFragmentActivity activity = mActivityReference.get();
        if(activity != null && !activity.getSupportFragmentManager().isDestroyed() && mInterstitial != null) {
            mInterstitial.show();
            // Cleared after showing so the same ad is not shown twice.
            mInterstitial = null;
            return true;
        } else {
            return false;
        }
    }

    public void loadInterstitial() {
    }

    /**
     * Receives the result of a coupon check; onDoesntHaveValid gets an empty message when the
     * request failed after retrying.
     */
    public interface HasValidListener {
        void onHasValid(int couponId, String discountProductId, boolean neverRedeem, String userMessage);
        void onDoesntHaveValid(String userMessage);
    }
}

/*
 * Loads AdMob banners and interstitials for the app's ad layer and turns the SDK callbacks into
 * calls on the app's own listeners. A banner request builds an AdView and attaches a listener for
 * that banner, which reports success or failure to the caller's OnAdProvidedListener. The view is
 * returned at once while loading continues. Interstitial requests create an InterstitialAd and
 * attach a SimpleAdListenerWrapper, which hands the loaded ad over as an AdMobInterstitial; the
 * wrapper must hold its ad object before loading starts. Every request takes its unit id and
 * request extras from AdsHelper, and may show a debug toast depending on user preferences.
 */
package com.garsavex.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.ads.AdProvider;
import com.garsavex.ads.AdType;
import com.garsavex.ads.OnAdProvidedListener;
import com.garsavex.ads.Placement;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;

import java.lang.ref.WeakReference;

/**
 * Each banner this provider loads gets its own listener, which hands that banner to its requester.
 */
public class AdMobAdProvider extends AdListener implements AdProvider {

    /**
     * Initializes the Mobile Ads SDK with the app id from resources, but only when the ads-enabled
     * resource flag is set. With ads disabled the SDK is not initialized, and the banner and
     * Context-based interstitial methods, which check the same flag, return early.
     */
    public AdMobAdProvider() {
        Context appContext = AppState.getInstance().getLocalizedAppContext();

        if (!AdsHelper.areAdsEnabled(appContext)) {
            return;
        }

        MobileAds.initialize(appContext, appContext.getString(R.string.admob_app_id));
    }

    /**
     * @return the view container with banner loaded.
     */

    @Override
    public View loadBannerAd(Context context, Guide guide, OnAdProvidedListener onAdProvidedListener) {

        // With ads disabled no view is built: the caller receives null and its listener is never
        // called, so callers must handle a null banner.
        if (!AdsHelper.areAdsEnabled(context)) {
            return null;
        }

        TwLog.i(getClass(), "setupBannerAD");

        // The caller gets this same AdView immediately, before loading finishes, and the instance
        // is passed again to onAdProvidedSuccessfully once it loads.
        final AdView tmpAdView = new AdView(context);
        tmpAdView.setAdSize(AdSize.BANNER);

        String adUnitId = AdsHelper.getAdUnit(context, AdType.BANNER);
        tmpAdView.setAdUnitId(adUnitId);
        // The banner reports to its own listener, which forwards this banner to its requester.
        tmpAdView.setAdListener(new AdListener() {
            // Becomes true on the first successful load and never resets, so a later failure on
            // this view leaves the view alive.
            private boolean mLoaded;

            @Override
            public void onAdLoaded() {
                mLoaded = true;
                onAdProvidedListener.onAdProvidedSuccessfully(tmpAdView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                TwLog.e(AdMobAdProvider.this.getClass(), "Ad failed to load. ERROR CODE: " + errorCode);
                onAdProvidedListener.onAdProviderFailed();
                // A failure before any success destroys the view through clearBannerView. If the
                // banner had already loaded once, the view is kept, although the listener still
                // receives onAdProviderFailed.
                if (!mLoaded) {
                    clearBannerView(tmpAdView);
                }
            }
        });

        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

        // Debug aid: when the preference is on, a long toast (duration 1 is Toast.LENGTH_LONG)
        // shows the unit id and whether test ads are requested.
        if (preferences.shouldShowAdRequestToast()) {
            Toast.makeText(context.getApplicationContext(),
                    getClass().getSimpleName() + " requesting ad:\n" + adUnitId + ", test ad = " + preferences.shouldShowTestAds(), 1).show();
        }
        // Loading starts only after the listener is attached, so onAdLoaded or onAdFailedToLoad
        // cannot fire before it is in place.
        tmpAdView.loadAd(AdsHelper.getAdRequestWithAdditionalParams(guide));

        TwLog.i(getClass(), "Ad unit: " + adUnitId);

        return tmpAdView;
    }

    /**
     * Shared path for the Context overload. When ads are disabled it returns at once, so the
     * supplied listener never hears back.
     */
    private void loadInterstitialAd(Context context, Intent targetIntent, Guide guide, Placement placement, AdListener adListener) {

        if (!AdsHelper.areAdsEnabled(context)) {
            return;
        }

        GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId());

        String adUnitId = AdsHelper.getAdUnit(context, AdType.INTERSTITIAL);

        InterstitialAd interstitialAd = new InterstitialAd(context);

        interstitialAd.setAdUnitId(adUnitId);

        // The guide-download listener and the wrapper need the ad object, to show it or hand it on
        // once loaded.
        if (adListener instanceof InterstitialGuideDownloadListener) {
            ((InterstitialGuideDownloadListener) adListener).setInterstitialAd(interstitialAd);
        } else if (adListener instanceof SimpleAdListenerWrapper) {
            ((SimpleAdListenerWrapper) adListener).mInterstitialAd = interstitialAd;
        }

        // The listener is attached after it has received the ad object and before loadAd. This
        // lets the wrapper's onAdLoaded wrap the right ad and lets its close or failure handler
        // detach itself.
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd(AdsHelper.getAdRequestWithAdditionalParams(guide));

        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

        if (preferences.shouldShowAdRequestToast()) {
            Toast.makeText(context.getApplicationContext(),
                    getClass().getSimpleName() + " requesting ad:\n" + adUnitId + ", test ad = " + preferences.shouldShowTestAds(), 1).show();
        }

        TwLog.i(getClass(), "Ad unit: " + adUnitId);
    }

    /**
     * The wrapper starts with no ad object; the private overload fills it in before loading,
     * because its callbacks read that field.
     */
    @Override
    public void loadInterstitialAd(Context context, Intent targetIntent, Guide guide, Placement placement,
                                   com.garsavex.ads.AdListener adListener) {
        // This public overload wraps the supplied adListener so the SDK callbacks reach it.
        loadInterstitialAd(context, targetIntent, guide, placement, new SimpleAdListenerWrapper(adListener, null));
    }

    /**
     * Builds the ad here and gives it to the wrapper at construction, so the wrapper is complete
     * before loadAd runs.
     */
    @Override
    public void loadInterstitialAd(Activity activity, Guide guide, Placement placement,
                                   com.garsavex.ads.AdListener adListener) {
        String adUnitId = AdsHelper.getAdUnit(activity, AdType.INTERSTITIAL);

        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new SimpleAdListenerWrapper(adListener, interstitialAd));
        interstitialAd.loadAd(AdsHelper.getAdRequestWithAdditionalParams(guide));

        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

        if (preferences.shouldShowAdRequestToast()) {
            Toast.makeText(activity.getApplicationContext(),
                    getClass().getSimpleName() + " requesting ad:\n" + adUnitId + ", test ad = " + preferences.shouldShowTestAds(), 1).show();
        }

        TwLog.i(getClass(), "Ad unit: " + adUnitId);
    }

    /**
     * Left empty: each load in this class attaches its own listener object, never this provider
     * instance.
     */
    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
        // Do nothing
    }

    @Override
    public void onAdLeftApplication() {
        // Do nothing
    }

    /**
     * Every placement is accepted; the argument is not examined.
     */
    @Override
    public boolean supportsInterstitial(Placement placement) {
        return true;
    }

    /**
     * Adapts the SDK's interstitial callbacks to the app's AdListener. mInterstitialAd must be set
     * before any callback arrives, since the close, failure and load handlers all use it.
     */
    private class SimpleAdListenerWrapper extends AdListener {

        private com.garsavex.ads.AdListener mListener;
        private InterstitialAd mInterstitialAd;

        /**
         * Must be initialized with non-null available adListener
         */
        SimpleAdListenerWrapper(com.garsavex.ads.AdListener adListener,
                                InterstitialAd interstitialAd) {
            mListener = adListener;
            mInterstitialAd = interstitialAd;
        }

        @Override
        public void onAdClosed() {
            mListener.onAdClosed();
            // Detaching after close ends the ad's link to this wrapper, so no further callbacks
            // for this ad reach mListener.
            mInterstitialAd.setAdListener(null);
        }

        @Override
        public void onAdFailedToLoad(int i) {
            // The failure is forwarded as text that includes the numeric SDK code, for example
            // "ADMOB error code: 3", and the listener is then detached just as on close.
            mListener.onAdFailedToLoad("ADMOB error code: " + i);
            mInterstitialAd.setAdListener(null);
        }

        @Override
        public void onAdOpened() {
            mListener.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            // The loaded ad is handed over wrapped in AdMobInterstitial, so the receiver decides
            // when to show it and can show it only once.
            mListener.onAdLoaded(new AdMobInterstitial(mInterstitialAd));
        }
    }

    /**
     * Shows a guide-download interstitial as soon as it loads. When it is dismissed, it either
     * opens the guide or records that the guide should open after the download. The activity, ad
     * and guide are held weakly so that a pending ad does not keep them alive. setInterstitialAd
     * must be called before loading, otherwise onAdLoaded returns without showing anything.
     */
    private class InterstitialGuideDownloadListener extends AdListener {

        private WeakReference<Activity> mActivityWeakReference;
        private WeakReference<InterstitialAd> mAdWeakReference;
        private Intent mTargetIntent;
        private WeakReference<Guide> weakReferenceGuide;

        public InterstitialGuideDownloadListener(Activity activity, Guide guide, Intent targetIntent) {
            mActivityWeakReference = new WeakReference<>(activity);
            weakReferenceGuide = new WeakReference<>(guide);
            mTargetIntent = targetIntent;
        }

        void setInterstitialAd(InterstitialAd interstitialAd) {
            mAdWeakReference = new WeakReference<>(interstitialAd);
        }

        @Override
        public void onAdLoaded() {
            if (mAdWeakReference == null || mAdWeakReference.get() == null) {
                // No warning!
                return;
            }

            TwLog.i(getClass(), "Guide download interstitial received: " + String.valueOf(mAdWeakReference.get()));
            mAdWeakReference.get().show();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            InterstitialAd interstitialAd = mAdWeakReference != null ? mAdWeakReference.get() : null;
            TwLog.w(getClass(), "Guide download interstitial failed: " + (interstitialAd != null ? interstitialAd : "") + ". Error code: " + i);
        }

        @Override
        public void onAdOpened() {
            if (mActivityWeakReference == null) {
                TwLog.w(getClass(), "Guide download interstitial: activity reference is null!");
                return;
            }

            TwLog.i(getClass(), "Guide download interstitial shown: " + String.valueOf(mAdWeakReference.get()));

            Activity activity = mActivityWeakReference.get();

            // While the ad is on screen the open-after-download preference is cleared; onAdClosed
            // sets it again if the download is still running at dismissal.
            if (activity != null) {
                UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
                preferences.setOpenGuideAfterDownload(false);
            } else {
                TwLog.w(getClass(), "Guide download interstitial: lost activity reference!");
            }
        }

        @Override
        public void onAdClosed() {
            if (mActivityWeakReference == null) {
                TwLog.e(getClass(), "Guide download interstitial: activity reference is null!");
                return;
            }

            TwLog.e(getClass(), "onDismissScreen" + String.valueOf(mAdWeakReference.get()));

            Activity activity = mActivityWeakReference.get();
            Guide guide = weakReferenceGuide.get();

            if (activity == null) {
                TwLog.e(getClass(), "interstitial dismissScreen(); activity is null. " + String.valueOf(mAdWeakReference.get()));
                return;
            }

            if (guide == null) {
                TwLog.e(getClass(), "interstitial dismissScreen(); guide is null. " + String.valueOf(mAdWeakReference.get()));
                return;
            }

            UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

            // If the download has already finished, the guide opens now through the target intent;
            // otherwise only the open-after-download preference is set.
            if (preferences.isGuideDownloadFinished()) {
                activity.startActivity(mTargetIntent);
            } else {
                preferences.setOpenGuideAfterDownload(true);
            }

            // After this clear, a repeated close callback stops at the null-activity check and
            // cannot start the intent a second time.
            mActivityWeakReference.clear();
        }
    }

    /**
     * Synchronized on the provider, so two threads cannot pause and destroy banners through it at
     * the same time. Any view that is not an AdView, including null, is left alone and false is
     * returned; views from loadBannerAd always qualify.
     */
    @Override
    public synchronized boolean clearBannerView(View bannerView) {
        if (!(bannerView instanceof AdView)) return false;
        AdView adBannerView = (AdView) bannerView;

        adBannerView.pause();
        adBannerView.destroy();
        return true;
    }
}

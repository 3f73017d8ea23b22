package com.garsavex.ads;

import android.app.Activity;

import com.garsavex.AppState;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Encapsulates an ad request. Upon executing the requests ensures that the ad is fetched from
 * the providers defined in the server configuration, and in the order provided in the configuration.
 */
public class AdRequest implements AdListener {

    private AdType mAdType;
    private Placement mPlacement;
    /**
     * The iterator is made once when the request is built, so a request that has run out of
     * providers fails every later execute.
     */
    private ListIterator<AdProvider> mProviderIterator;
    private volatile boolean mExecuting;
    private AdListener mListener;
    private Guide mGuide;
    private Activity mActivity;

    /**
     * Creates an ad request of the given type, to be targeted for a specified guide object
     * and at a given placement.
     * @param adType what type this is (e.g. interstitial)
     * @param placement the placement of the ad request (e.g. in-between cards)
     * @param guide the targeted guide object
     * @param listener the listener to be notified about the request progress.
     */
    public AdRequest(AdType adType, Placement placement, Guide guide, AdListener listener, Activity activity) {
        mAdType = adType;
        mPlacement = placement;

        mListener = listener;
        mGuide = guide;
        mActivity = activity;
        loadProviders(mGuide);
    }

    @Override
    public void onAdOpened() {
        mListener.onAdOpened();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        setExecuting(false);
        mListener.onAdLoaded(ad);
    }

    @Override
    public void onAdClosed() {
        mListener.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(String message) {
        // Each failure tries the next provider, and the caller hears only about the last failure.
        if (mProviderIterator.hasNext()) {
            executeInternal(mProviderIterator.next());
        } else {
            setExecuting(false);
            mListener.onAdFailedToLoad(message);
        }
    }

    /**
     * Starts loading the ad from the first available provider.
     */
    public void execute() {
        // A second execute while one is running is ignored rather than queued.
        if(mExecuting) {
            TwLog.w(getClass(), "Already executing...");
            return;
        }
        setExecuting(true);
        if(mProviderIterator.hasNext()) {
            executeInternal(mProviderIterator.next());
        } else {
            // With no providers the request fails straight away through the same path, which also
            // clears the executing flag.
            onAdFailedToLoad("No AdProviders available to serve this request!");
        }
    }

    private void executeInternal(AdProvider provider) {
        // Only interstitial ads are handled; for any other type nothing is loaded and no callback
        // ever comes, so mExecuting stays true.
        switch (mAdType) {
            case INTERSTITIAL:
                provider.loadInterstitialAd(mActivity, mGuide, mPlacement, AdRequest.this);
                break;
        }
    }

    private void loadProviders(Guide guide) {
        ServerConfig config = AppState.getInstance().getServerConfig();

        List<AdNetwork> priorities = null;
        boolean isConfigAcquired = config != null && config.isStatusOK();
        GuideDataModel guideDataModel;
        if (guide != null) {
            guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId());
        } else {
            guideDataModel = null;
        }
        boolean isFreeGuide;
        // A guide with no data model, or with a linked user id of -1, is treated as free.
        // Otherwise the guide is free only when isValue is false.
        if (guideDataModel == null || guideDataModel.getLinkedUserId() == -1) {
            isFreeGuide = true;
        } else {
            isFreeGuide = !guideDataModel.isValue();
        }
        if(isConfigAcquired) {
            if(isFreeGuide) {
                priorities = config.getAdNetworkPrioritiesFree();
            } else {
                priorities = config.getAdNetworkPrioritiesPaid();
            }
        }

        List<AdProvider> providers;
        // A NONE entry turns off every network in the list, the same rule as in AbstractAd.
        boolean isAdsDisabled = priorities != null  && priorities.contains(AdNetwork.NONE);
        if(priorities == null || isAdsDisabled) {
            providers = Collections.emptyList();
        } else {
            providers = createAdProviders(priorities);
        }

        mProviderIterator = providers.listIterator();
    }

    private static List<AdProvider> createAdProviders(List<AdNetwork> adNetworks) {
        List<AdProvider> providers = new ArrayList<>();
        for (AdNetwork adNetwork : adNetworks) {
            providers.add(adNetwork.newProviderInstance());
        }
        return providers;
    }

    private synchronized void setExecuting(boolean executing) {
        mExecuting = executing;
    }
}

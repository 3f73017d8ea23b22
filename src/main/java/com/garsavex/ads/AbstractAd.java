/*
 * Keeps an ordered list of ad providers taken from the server configuration and fails over through
 * them. Each provider failure moves an index forward and asks the subclass to loadAd again. When
 * the list runs out, the ad is marked unloaded, the status listener is told, and
 * onAdFailureFinalize runs. A success marks the ad loaded and tells the listener. The provider
 * callbacks call the status listener directly, so it needs to be set before a request starts.
 */
package com.garsavex.ads;

import android.view.View;

import com.garsavex.AppState;
import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractAd implements OnAdProvidedListener {
    
    private volatile OnAdChangedStatusListener mChangeStatusListener;
    private Guide mGuide;
    private volatile List<AdProvider> mProviders;
    private volatile int mCurrentAdNetworkIndex = 0;
    private volatile boolean mIsLoaded;

    AbstractAd(Guide guide) {
        mGuide = guide;
        loadProviders(mGuide);
    }

    /**
     * With an empty list, index 0 is not below size 0, so null comes back.
     */
    AdProvider getAdProvider() {
        if(mCurrentAdNetworkIndex < mProviders.size()) {
            return mProviders.get(mCurrentAdNetworkIndex);
        } else {
            return null;
        }
    }

    private void loadProviders(Guide guide) {
        ServerConfig config = AppState.getInstance().getServerConfig();

        List<AdNetwork> priorities = null;
        boolean isConfigAcquired = config != null && config.isStatusOK();
        // A null guide, or one the signed-in user has not purchased, counts as free and uses the
        // free priority list.
        boolean isFreeGuide = (guide == null) || !GuideManager.getInstance().getCurrentGuideList().
                isPurchased(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
        if(isConfigAcquired) {
            if(isFreeGuide) {
                priorities = config.getAdNetworkPrioritiesFree();
            } else {
                priorities = config.getAdNetworkPrioritiesPaid();
            }
        }

        // Any NONE entry turns ads off and also keeps NONE out of createAdProviders, where
        // newProviderInstance would throw; for example, [ADMOB, NONE] gives an empty list.
        boolean isAdsDisabled = priorities != null  && priorities.contains(AdNetwork.NONE);
        if(priorities == null || isAdsDisabled) {
            mProviders = Collections.emptyList();
        } else {
            mProviders = createAdProviders(priorities);
        }
        mCurrentAdNetworkIndex = 0;
    }

    /**
     * Holds the same lock as the provider callbacks, so a new list and a reset index are not
     * swapped in halfway through a failover step.
     */
    synchronized void reloadProviders() {
        loadProviders(mGuide);
    }

    protected List<AdProvider> getProviders() {
        return new ArrayList<>(mProviders);
    }

    private static List<AdProvider> createAdProviders(List<AdNetwork> adNetworks) {
        List<AdProvider> providers = new ArrayList<>();
        for (AdNetwork adNetwork : adNetworks) {
            providers.add(adNetwork.newProviderInstance());
        }
        return providers;
    }

    protected abstract void loadAd();

    /**
     * This method is called after the last ad network has failed.
     */
    protected abstract void onAdFailureFinalize();

    @Override
    public synchronized void onAdProvidedSuccessfully(View adView) {
        if(adView == null) {
            onAdProviderFailed();
        } else {
            mIsLoaded = true;
            mChangeStatusListener.onAdRequestFinished(this);
        }
    }

    @Override
    public synchronized void onAdProviderFailed() {
        // With two providers at index 0, 1 < 2, so the index moves to 1 and loadAd retries; a
        // second failure gives 2 < 2, which is false, so the request ends.
        if(mCurrentAdNetworkIndex + 1 < mProviders.size()) {
            ++mCurrentAdNetworkIndex;
            loadAd();
        } else {
            mIsLoaded = false;
            mChangeStatusListener.onAdRequestFinished(this);
            onAdFailureFinalize();
        }
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    synchronized void setChangeStatusListener(OnAdChangedStatusListener changeStatusListener) {
        mChangeStatusListener = changeStatusListener;
    }

    OnAdChangedStatusListener getChangeStatusListener() {
        return mChangeStatusListener;
    }

    protected final Guide getGuide() {
        return mGuide;
    }
}

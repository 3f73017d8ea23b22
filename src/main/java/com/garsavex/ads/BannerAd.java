/*
 * Banner ad that asks the current provider for a view and keeps the view it delivers. When
 * AbstractAd fails over, it calls the no-argument loadAd, which repeats the request with the
 * stored application context and listener.
 */
package com.garsavex.ads;

import android.content.Context;
import android.view.View;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

public class BannerAd extends AbstractAd {

    private View mAdView;
    private Context appContext;

    BannerAd(Guide guide) {
        super(guide);
    }

    public View loadAd(Context context, OnAdChangedStatusListener changeStatusListener) {
        // Keep reference to app context here instead of activity context.
        appContext = context.getApplicationContext();
        // getProviders returns a copy, so this only checks for an empty list; in that case no
        // listener is set.
        if(getProviders().isEmpty()) {
            return null;
        }

        setChangeStatusListener(changeStatusListener);
        AdProvider provider = getAdProvider();
        if (provider == null) {
            return null;
        }
        return provider.loadBannerAd(appContext, getGuide(), this);
    }
    
    /**
     * Stops at the first provider that recognizes the view; mAdView is dropped only when none did.
     */
    void clearBannerView(View view) {
        for (AdProvider provider : getProviders()) {
            if(provider.clearBannerView(view)) {
                return;
            }
        }

        if(view == mAdView) {
            mAdView = null;
        }
    }

    @Override
    protected void loadAd() {
        // appContext stays null until the context-taking loadAd has run once.
        if(appContext != null) {
            loadAd(appContext, getChangeStatusListener());
        } else {
            TwLog.w(getClass(), "Context is null!");
        }
    }

    @Override
    public void onAdProvidedSuccessfully(View adView) {
        mAdView = adView;
        super.onAdProvidedSuccessfully(adView);
    }

    public View getAdView() {
        return mAdView;
    }

    @Override
    protected void onAdFailureFinalize() {
        mAdView = null;
    }
}

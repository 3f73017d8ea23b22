/*
 * Wraps a loaded AdMob interstitial as the app's Ad and lets it be shown at most once; a second
 * call to show() only logs a warning.
 */
package com.garsavex.ads.admob;

import com.google.android.gms.ads.InterstitialAd;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdType;
import com.garsavex.helpers.TwLog;

public final class AdMobInterstitial implements Ad {

    private InterstitialAd mInterstitialAd;

    private boolean mIsShown;

    AdMobInterstitial(InterstitialAd interstitialAd) {
        mInterstitialAd = interstitialAd;
    }

    @Override
    public boolean isShown() {
        return mIsShown;
    }

    @Override
    public void show() {
        if (mIsShown) {
            TwLog.w(getClass(), "Ad already shown!");
            return;
        }

        // From this point isShown() reports true, whether or not the SDK then manages to display
        // the ad.
        mIsShown = true;

        mInterstitialAd.show();
    }

    @Override
    public AdType getType() {
        return AdType.INTERSTITIAL;
    }
}

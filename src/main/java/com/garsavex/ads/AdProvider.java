package com.garsavex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garsavex.models.Guide;

/**
 * Interface between the app and an ad library.
 */
public interface AdProvider {

    /**
     * Loads a banner ad to be displayed inline with the page content.
     *
     * @param context used to refer to the Context of the view.
     * @param guideObject the guide object used for targeting.
     * @param listener interface used to notify the caller when the ad request succeeds or fails
     * @return inflated banner view. null if the ad request failed so that the caller can try
     * another ad provider.
     */
    View loadBannerAd(Context context, Guide guideObject, OnAdProvidedListener listener);

    /**
     * Cancels ad request and clears the banner view.
     *
     * @param view to clear.
     * @return true if the passed view was recognized, cleared and stopped.
     */
    boolean clearBannerView(View view);

    /**
     * @param placementHint 'placement' helps to design the ad frequency if needed.
     * @return true if an ad provider supports interstitial ads on the given hint.
     */
    boolean supportsInterstitial(Placement placementHint);

    /**
     * @param context the shared context for loading the ad.
     * @param launchContext the launch context of the guide object to be loaded.
     * @param guideObject the guide object used for targeting the ad.
     * @param placementHint 'placement' helps to design the ad frequency if needed.
     * @param listener interface used to notify the caller when the ad request succeeds or fails.
     */
    void loadInterstitialAd(Context context, Intent launchContext, Guide guideObject, Placement placementHint, AdListener listener);

    /**
     * @param activity the shared activity for loading the ad.
     * @param guideObject the guide object used for targeting the ad.
     * @param placementHint 'placement' helps to design the ad frequency if needed.
     * @param listener interface used to notify the caller when the ad request succeeds or fails.
     */
    void loadInterstitialAd(Activity activity, Guide guideObject, Placement placementHint, AdListener listener);
}

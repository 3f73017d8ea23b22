// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK 19.x): the callbacks of one ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    /** @param errorCode AdRequest.ERROR_CODE_* */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}

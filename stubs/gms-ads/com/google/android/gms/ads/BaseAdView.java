// Part of the stand-in for the Google Mobile Ads SDK (19.x): what AdView and NativeExpressAdView share. As
// there is no ad server, loading an ad with an ad unit id shows a plain placeholder of the ad's size and
// reports onAdLoaded; without an ad unit id the load fails with ERROR_CODE_INVALID_REQUEST. Callbacks come on
// the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {

    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;

    BaseAdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdSize(AdSize adSize) {
        // A second call just replaces the size; the SDK throws IllegalStateException when an
        // AdView's ad size or ad unit id is set twice.
        mAdSize = adSize;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                // The SDK throws IllegalStateException from loadAd in this case; here only the
                // listener hears of it.
                if (TextUtils.isEmpty(mAdUnitId) || mAdSize == null) {
                    if (mAdListener != null) {
                        mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                removeAllViews();
                addView(AdPlaceholder.create(getContext()), new LayoutParams(dp(mAdSize.getWidth()), dp(mAdSize.getHeight())));
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    /** Removes the ad; the view shows nothing more. */
    public void destroy() {
        removeAllViews();
        mAdListener = null;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}

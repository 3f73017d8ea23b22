// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK 19.x): a full-screen ad. As
// there is no ad server, loading with an ad unit id makes a plain placeholder ready and reports onAdLoaded;
// without an ad unit id the load fails with ERROR_CODE_INVALID_REQUEST. show() opens the placeholder over the
// activity it was made with (onAdOpened); tapping or closing it reports onAdClosed. Callbacks come on the
// main thread.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public final class InterstitialAd {

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        // A second call just replaces the id; the SDK throws IllegalStateException when the ad
        // unit id is set twice.
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The SDK throws IllegalStateException from loadAd when no ad unit id is set; here
                // the load only fails through the listener.
                mLoaded = !TextUtils.isEmpty(mAdUnitId);
                if (mAdListener == null) {
                    return;
                }
                if (mLoaded) {
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /** Does nothing unless an ad has loaded; each loaded ad shows once. */
    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View placeholder = AdPlaceholder.create(mContext);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(placeholder);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
            }
        });
        dialog.show();
        if (mAdListener != null) {
            mAdListener.onAdOpened();
        }
    }
}

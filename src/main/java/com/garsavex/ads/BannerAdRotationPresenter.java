/*
 * Drives a repeating banner cycle on a main-thread handler. startAdRotation creates or reloads the
 * BannerAd and runs LoadAd. When the request finishes, onAdRequestFinished hides the old view
 * through the subclass animation, then posts ShowAd after the hide time. ShowAd swaps the
 * container content and schedules the next LoadAd after the rotation interval, either at once or,
 * when animating, from a pre-draw listener once the new view is measured. mIsRotationInProgress is
 * checked at each step, so stopAdRotation ends the cycle; onStart and onStop tie it to the
 * lifecycle.
 */
package com.garsavex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

abstract public class BannerAdRotationPresenter implements OnAdChangedStatusListener {

    /**
     * Default for both hide and show animation times; subclasses can return other values, and zero
     * skips the hide delay.
     */
    private final static int DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS = 500;

    private Activity mActivity;
    private long mRotationInterval;
    private boolean mAutoStart;
    private BannerAd mBannerAd;
    private boolean mShouldAnimate;
    private Runnable mLoadAd;
    private ViewGroup mBannerAdContainer;
    /**
     * Bound to the main looper, so LoadAd and ShowAd run on the UI thread where the container is
     * changed.
     */
    private Handler mRotationHandler;

    private View mCurrentAdView;
    /**
     * The view shown before the latest load, cleared by ShowAd once the new view takes its place.
     */
    private View mPreviousAdView;

    private volatile boolean mIsRotationInProgress;
    private Guide mGuide;

    /**
     * @param shouldAnimate whether this presenter should animate ad container transitions.
     * @param autoStart will start ad rotation upon lifecycle state {@link #onStart()} without
     *                  direct invocation of {@link #startAdRotation()}.
     */
    public BannerAdRotationPresenter(Activity activity, Guide guide, ViewGroup adContainer, boolean shouldAnimate, boolean autoStart, long rotationInterval) {
        mActivity = activity;
        mGuide = guide;
        mBannerAdContainer = adContainer;
        mShouldAnimate = shouldAnimate;
        mAutoStart = autoStart;
        mLoadAd = new LoadAd();
        mRotationInterval = rotationInterval;
        mRotationHandler = new Handler(Looper.getMainLooper());
    }

    public final void onStart() {
        if(mAutoStart) {
            startAdRotation();
        }
    }

    public final void onStop() {
        stopAdRotation();
    }

    public final void startAdRotation() {
        if(mIsRotationInProgress) {
            TwLog.w(getClass(), "Ad rotation already in progress.");
            return;
        }
        setRotationInProgress(true);

        // The first start builds the ad; later starts reload providers, which rereads the server
        // configuration and resets failover to the first network.
        if (mBannerAd == null) {
            mBannerAd = new BannerAd(mGuide);
        } else {
            mBannerAd.reloadProviders();
        }
        mLoadAd.run();
    }

    public final void stopAdRotation() {
        if(!mIsRotationInProgress) {
            TwLog.w(getClass(), "Ad rotation was not running.");
            return;
        }
        setRotationInProgress(false);

        if(mBannerAdContainer != null) {
            mBannerAdContainer.removeAllViews();
        }
        mBannerAd.clearBannerView(mCurrentAdView);
        mBannerAd.clearBannerView(mPreviousAdView);

        // Remove runnables
        mRotationHandler.removeCallbacksAndMessages(null);

        // Runs after the pending LoadAd and ShowAd runnables are removed, so no queued step
        // changes the views again afterwards.
        resetViewChanges();
    }

    @Override
    public final void onAdRequestFinished(AbstractAd ad) {
        // Results that arrive after stopAdRotation are dropped.
        if(!mIsRotationInProgress) {
            return;
        }

        // Nothing is posted on failure, so the rotation does not go on by itself after every
        // provider has failed.
        if(!ad.isLoaded()) {
            TwLog.e(getClass(), "Ad loading failed, aborting ad display!");
            return;
        }

        onAdLoaded(mBannerAd);

        if(mBannerAdContainer == null) {
            TwLog.e(getClass(), "The banner container view is null, aborting ad display!");
            return;
        }

        // The hide animation runs only when an ad is already showing and a hide time is set.
        if(mBannerAdContainer.getChildCount() != 0 && getHideAdAnimationDuration() > 0) {
            animateAdHidden(mBannerAdContainer);
        }

        // The view is taken now; with the default 500 ms hide time, ShowAd runs 500 ms later, once
        // the old ad is hidden.
        ShowAd showAd = new ShowAd(mBannerAd.getAdView());
        if(getHideAdAnimationDuration() > 0) {
            mRotationHandler.postDelayed(showAd, getHideAdAnimationDuration());
        } else {
            mRotationHandler.post(showAd);
        }
    }

    protected void onAdLoaded(BannerAd ad) {
        // Do nothing. Hook for subclasses.
    }

    protected abstract boolean animateAdHidden(ViewGroup adContainer);
    protected abstract boolean animateAdShown(ViewGroup adContainer);

    /**
     * Resets view changes caused by the animation above.
     */
    protected abstract void resetViewChanges();

    protected int getHideAdAnimationDuration() {
        return DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS;
    }

    protected int getShowAdAnimationDuration() {
        return DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS;
    }

    private synchronized void setRotationInProgress(boolean inProgress) {
        mIsRotationInProgress = inProgress;
    }

    public void setBannerAdContainer(ViewGroup bannerAdContainer) {
        mBannerAdContainer = bannerAdContainer;
    }

    public void clear() {
        if(mBannerAd != null) {
            mBannerAd.clearBannerView(mBannerAd.getAdView());
            mBannerAd.setChangeStatusListener(null);
        }
    }

    private class LoadAd implements Runnable {
        @Override
        public void run() {
            if(!mIsRotationInProgress) {
                return;
            }
            // The current view becomes the previous one before loading; the returned view can be
            // null, for example when there are no providers.
            mPreviousAdView = mCurrentAdView;
            mCurrentAdView = mBannerAd.loadAd(mActivity, BannerAdRotationPresenter.this);
        }
    }

    private class ShowAd implements Runnable {
        private final View mAdView;

        private ShowAd(View adView) {
            mAdView = adView;
        }

        @Override
        public void run() {
            if(!mIsRotationInProgress) {
                return;
            }

            // Old views leave the container before the previous banner is cleared.
            mBannerAdContainer.removeAllViews();
            mBannerAd.clearBannerView(mPreviousAdView);

            // With animation, the pre-draw listener schedules the next load once the new view is
            // measured; without it, the wait starts now.
            if (mShouldAnimate) {
                ViewTreeObserver adViewObserver = mAdView.getViewTreeObserver();
                if(adViewObserver.isAlive()) {
                    OnPreDrawListenerForAdShownAnimation futureAnimationTrigger
                            = new OnPreDrawListenerForAdShownAnimation(mAdView);
                    adViewObserver.addOnPreDrawListener(futureAnimationTrigger);
                } else {
                    TwLog.e(getClass(), "The ViewTreeObserver for the ad view is not alive, aborting ad display!");
                    // Here the view is not added and no next load is posted, so the rotation stops
                    // advancing.
                    return;
                }
            } else {
                mRotationHandler.postDelayed(mLoadAd, mRotationInterval);
            }

            // The view is added after the listener is registered, so the pre-draw that follows the
            // new view's layout reaches it.
            mBannerAdContainer.addView(mAdView);
        }
    }

    private class OnPreDrawListenerForAdShownAnimation implements ViewTreeObserver.OnPreDrawListener {

        private View mAdView;

        private OnPreDrawListenerForAdShownAnimation(View adView) {
            mAdView = adView;
        }

        @Override
        public boolean onPreDraw() {
            // After rotation stops the listener removes itself and lets the frame draw.
            if(!mIsRotationInProgress) {
                ViewTreeObserver observer = mAdView.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
                return true;
            }

            int height = mAdView.getMeasuredHeight();
            int width = mAdView.getMeasuredWidth();

            // Returning false cancels this frame, so drawing waits until layout gives the view a
            // non-zero size.
            if (height == 0 || width == 0) {
                // Wait for next pre-draw state.
                return false;
            }

            // Removing itself makes the show animation run once per ad.
            ViewTreeObserver unsubscriber = mAdView.getViewTreeObserver();
            if (unsubscriber.isAlive()) {
                unsubscriber.removeOnPreDrawListener(this);
            } else {
                TwLog.w(getClass(), "The ViewTreeObserver for the ad view is not alive.");
            }

            if (mBannerAdContainer != null) {
                // Regardless of the result, we continue with the ad rotation.
                animateAdShown(mBannerAdContainer);
            }
            // The next load is scheduled even when the container is null; for example, an interval
            // of 30000 ms loads again 30 s later.
            mRotationHandler.postDelayed(mLoadAd, mRotationInterval);
            return true;
        }
    }
}

/*
 * Banner rotation presenter that passes each loaded ad to an optional callback and turns off show
 * and hide animation: both durations are zero and both animate hooks return false.
 */
package com.garsavex.ads

import android.app.Activity
import android.view.ViewGroup
import com.garsavex.models.Guide

class SimpleBannerAdPresenter(
    activity: Activity?,
    guide: Guide?,
    bannerAdContainer: ViewGroup?,
    shouldAnimate: Boolean,
    automatic: Boolean,
    rotationInterval: Long,
    var onAdLoaded: ((ad: BannerAd) -> Unit)?
) : BannerAdRotationPresenter(activity, guide, bannerAdContainer, shouldAnimate, automatic, rotationInterval) {

    override fun onAdLoaded(ad: BannerAd) {
        onAdLoaded?.invoke(ad)
    }

    override fun clear() {
        // The callback is dropped before the superclass clears, so an ad load reported after clear
        // invokes nothing.
        onAdLoaded = null
        super.clear()
    }

    override fun getShowAdAnimationDuration(): Int {
        return 0
    }

    override fun getHideAdAnimationDuration(): Int {
        return 0
    }

    override fun animateAdShown(bannerAdContainer: ViewGroup?): Boolean {
        return false
    }

    override fun animateAdHidden(bannerAdContainer: ViewGroup?): Boolean {
        return false
    }

    override fun resetViewChanges() {
    }
}

/*
 * Pairs the first banner ad with the presenter that rotates later ads.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.ads.BannerAd
import com.garsavex.ads.SimpleBannerAdPresenter

data class BannerAdItem(
        val initialAd: BannerAd,
        val presenter: SimpleBannerAdPresenter
)

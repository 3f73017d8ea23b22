/*
 * Shows a native express ad card that takes one grid span and reloads its ad on a fixed-rate timer
 * while the item has a bound holder and is started. Binding records the holder and starts the
 * timer. Recycling, onStop and onDestroy cancel the timer, and onStart restarts it if a holder is
 * still held. Each tick checks that the holder is still in the adapter, then posts an ad request
 * to the ad view. The view holder builds and sizes the ad view and fades it in on the first load.
 */
package com.garsavex.sscdisplay

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.NativeExpressAdView
import com.garsavex.R
import com.garsavex.ads.AdType
import com.garsavex.ads.admob.AdsHelper
import com.garsavex.helpers.TwLog
import com.garsavex.models.ServerSideChapter
import java.util.Random
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlin.math.floor

class SscNativeAdSingleSpanCardItem(
        parentChapter: ServerSideChapter?,
        private val rotationInterval: Long
) : SscDisplayItem<SscNativeAdSingleSpanCardItem.SscNativeAdSingleSpanCardViewHolder>(parentChapter, null, 0) {

    companion object {
        /**
         * Gives each item a random id so that equals and hashCode tell apart items that are
         * otherwise equal.
         */
        private val ID_GENERATOR = Random()
        private const val MIN_NATIVE_AD_CARD_WIDTH_DP = 280

        @JvmStatic
        fun canFit(recyclerView: RecyclerView, spacingResId: Int, includesEdges: Boolean): Boolean {
            val resources = recyclerView.resources
            val metrics = resources.displayMetrics
            val layoutManager = recyclerView.layoutManager
            val itemSpacing = resources.getDimensionPixelSize(spacingResId)
            val spanCount = if (layoutManager is GridLayoutManager) {
                (recyclerView.layoutManager as GridLayoutManager).spanCount
            } else 1
            val overSpacing = if (includesEdges) 2 * itemSpacing else 0
            val contentWidth = recyclerView.measuredWidth - overSpacing - (spanCount - 1) * itemSpacing
            val spanWidth = contentWidth.toFloat() / spanCount
            val dWidth = spanWidth / metrics.density
            val itemWidth = floor(dWidth.toDouble()).toInt()
            return itemWidth >= MIN_NATIVE_AD_CARD_WIDTH_DP
        }
    }

    private val id: Int
    private var timer: Timer? = null
    private var holder: SscNativeAdSingleSpanCardViewHolder? = null

    init {
        id = ID_GENERATOR.nextInt()
    }

    override fun getSpanCount(maxSpanCount: Int) = 1

    override fun onCreateViewHolder(view: View) = SscNativeAdSingleSpanCardViewHolder(view)

    override fun onBindViewHolder(holder: SscNativeAdSingleSpanCardViewHolder) {
        // Rebinding the same holder returns early so a second timer is not started.
        if (this.holder == holder) return
        this.holder = holder
        startLoading()
    }

    override fun onRecycled(holder: RecyclerView.ViewHolder?) {
        // Ignores a recycled holder this item no longer owns, so the timer driving its current
        // holder keeps running.
        if (this.holder != holder) return
        this.holder = null
        onStop()
    }

    override fun onStart() {
        super.onStart()
        startLoading()
    }

    override fun onStop() {
        stopLoading()
        super.onStop()
    }

    private fun startLoading() {
        TwLog.i("nativeadrotation ${hashCode()}", "startLoading called")

        // Allows one timer at a time, needs a bound holder and never runs after destroy, so
        // onStart before any bind does nothing.
        if (isDestroyed || timer != null || holder == null) return

        // With no initial delay, the first tick requests an ad at once, and ticks run on the
        // timer's own thread.
        timer = fixedRateTimer(period = rotationInterval) {
            // The holder is gone or detached, so there is nothing to rotate anymore
            if ((holder?.adapterPosition ?: -1) < 0) {
                // Cancels this same timer from inside its tick, so later requests stop.
                stopLoading()
                return@fixedRateTimer
            }

            TwLog.i(SscNativeAdBannerItem::class.java, "${this@SscNativeAdSingleSpanCardItem} requesting ad...")
            // Posts to the ad view so that loadAd runs on its UI thread rather than the timer
            // thread.
            holder?.adView?.post { holder?.adView?.loadAd(AdRequest.Builder().build()) }
        }
    }

    private fun stopLoading() {
        TwLog.i("nativeadrotation ${hashCode()}", "stopLoading called")

        // Returns early when no timer is running, so repeated stop calls are harmless.
        if (timer == null) return
        TwLog.i(SscNativeAdBannerItem::class.java, "$this stopping...")
        timer?.cancel()
        timer = null
    }

    override fun onDestroy() {
        stopLoading()
        super.onDestroy()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as SscNativeAdSingleSpanCardItem
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + id
        return result
    }

    override fun getItemLayoutId() = R.layout.ssc_native_ad_single_span_card_item

    override fun isHeader() = false

    class SscNativeAdSingleSpanCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Created in code rather than inflated, then added to the item view in init.
         */
        val adView = NativeExpressAdView(itemView.context)

        val loadingIndicator: ProgressBar = itemView.findViewById(R.id.loading_indicator)

        var animated = false

        init {
            adView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (itemView as ViewGroup).addView(adView)

            // Posted so the size is read after layout; the item height is used when the ad view
            // height is still 0. For example, 840 px at density 3 gives 280 dp.
            itemView.post {
                val dpr = adView.resources.displayMetrics.density
                val actualHeight = (if (adView.height > 0) adView.height else itemView.height).toFloat()
                adView.adSize = AdSize(
                        floor((adView.width / dpr).toDouble()).toInt(),
                        floor((actualHeight / dpr).toDouble()).toInt()
                )

                adView.adUnitId = AdsHelper.getAdUnit(adView.context.applicationContext, AdType.NATIVE_CARD)
                adView.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // Only the first load fades in; later rotated ads replace it without
                        // animation.
                        if (animated) return

                        loadingIndicator.animate().alpha(0F).setDuration(300).start()
                        loadingIndicator.postDelayed({
                            // Hides the indicator after its 300 ms fade, but only while the holder
                            // is still in the adapter.
                            if (adapterPosition != -1) loadingIndicator.visibility = View.GONE
                        }, 400)

                        adView.alpha = 0F
                        adView.animate().alpha(1F).setDuration(300).start()

                        animated = true
                    }
                }
            }
        }
    }
}

/*
 * A two-column grid list item that shows a rotating native express ad from Google Mobile Ads.
 * canFit decides from the RecyclerView's measured width whether two columns are wide enough for
 * the card. Binding stores the view holder and starts a Timer whose task asks the ad view to load
 * a new ad every rotationInterval ms. Recycling, onStop and onDestroy cancel that timer, and
 * onStart restarts it while a holder is still bound. The holder adds the ad view itself, sizes it
 * once layout is done, and fades out the loading indicator when the first ad arrives.
 */
package com.garsavex.sscdisplay

import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.annotation.DimenRes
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
import java.util.TimerTask

class SscNativeAdDoubleSpanCardItem(
    parentChapter: ServerSideChapter?,
    private val rotationInterval: Long
) :
    SscDisplayItem<SscNativeAdDoubleSpanCardItem.SscNativeAdDoubleSpanCardViewHolder>(parentChapter, null, 0) {

    companion object {

        private const val MIN_NATIVE_AD_CARD_WIDTH_DP = 280
        private val ID_GENERATOR = Random()

        // Checks whether two grid columns together are wide enough to hold a native ad card.
        @JvmStatic
        fun canFit(recyclerView: RecyclerView, @DimenRes spacingResId: Int, includesEdges: Boolean): Boolean {
            val displayMetrics = recyclerView.resources.displayMetrics
            val layoutManager = recyclerView.layoutManager
            val spacing = recyclerView.resources.getDimensionPixelSize(spacingResId)
            val spanCount = if (layoutManager is GridLayoutManager) layoutManager.spanCount else 1

            // Adds the gaps between columns plus one gap on each outer edge when includesEdges is
            // set; for example, 3 spans with 8px spacing and edges gives 2*8 + 2*8 = 32px.
            val horizontalSpacing = (spanCount - 1) * spacing + 2 * (if (includesEdges) 1 else 0) * spacing
            // Grids with one or two spans never qualify. For 1080px width, density 3, 3 spans and
            // 32px spacing: 1048/3 = 349.33px = 116.44dp, floored to 116, then 2*116 + 8 = 240,
            // which is below 280, so the result is false.
            if (spanCount > 2) {
                val parentWidth = recyclerView.measuredWidth - horizontalSpacing
                val normalItemWidthPx = parentWidth.toFloat() / spanCount
                val normalItemWidthDp = normalItemWidthPx / displayMetrics.density
                val itemWidthDp = 2 * Math.floor(normalItemWidthDp.toDouble()) + spacing
                return itemWidthDp >= MIN_NATIVE_AD_CARD_WIDTH_DP
            }
            return false
        }
    }


    private var holder: SscNativeAdDoubleSpanCardViewHolder? = null

    /**
     * A random value that takes part in equals and hashCode, so two items for the same chapter
     * compare unequal unless their random values happen to match.
     */
    private val id: Int = ID_GENERATOR.nextInt()
    private var timer: Timer? = null


    override fun getItemLayoutId(): Int {
        return R.layout.ssc_native_ad_double_span_card_item
    }

    override fun onCreateViewHolder(view: View): SscNativeAdDoubleSpanCardViewHolder {
        return SscNativeAdDoubleSpanCardViewHolder(view)
    }

    override fun onBindViewHolder(holder: SscNativeAdDoubleSpanCardViewHolder) {
        // Binding the same holder again keeps the timer that is already running instead of
        // starting another.
        if (this.holder == holder) {
            return
        }
        this.holder = holder
        startLoading()
    }

    override fun onRecycled(holder: RecyclerView.ViewHolder?) {
        // Only the holder this item is tracking may stop it, so recycling some other holder leaves
        // this item's timer alone.
        if (this.holder != holder) {
            return
        }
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

    // Requests a new ad every rotationInterval ms while the item is bound to a holder.
    private fun startLoading() {
        // Each guard blocks a second timer and any start after destruction or while no holder is
        // bound.
        if (!isDestroyed && timer == null && holder != null) {
            timer = Timer().apply {
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        // run executes on the Timer's own thread. If the holder is gone or its
                        // position is unknown (-1), the task cancels its own timer.
                        val position: Int = holder?.adapterPosition ?: -1
                        if (position < 0) {
                            stopLoading()
                            return
                        }

                        TwLog.i(SscNativeAdDoubleSpanCardItem::class.java, "${this@SscNativeAdDoubleSpanCardItem} requesting ad...")
                        // loadAd is posted to the ad view's thread. With an initial delay of 0,
                        // the first request goes out as soon as the timer starts.
                        holder?.adView?.post { holder?.adView?.loadAd(AdRequest.Builder().build()) }
                    }
                }, 0, rotationInterval)
            }
        }
    }

    private fun stopLoading() {
        // Setting timer to null makes later calls do nothing and lets startLoading create a fresh
        // timer.
        if (timer != null) {
            TwLog.i(this.javaClass, "${this@SscNativeAdDoubleSpanCardItem} stopping...")
            timer?.cancel()
            timer = null
        }
    }

    override fun onDestroy() {
        stopLoading()
        super.onDestroy()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as SscNativeAdDoubleSpanCardItem

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + id
        return result
    }

    override fun isHeader(): Boolean {
        return false
    }

    override fun getSpanCount(maxSpanCount: Int): Int {
        // The card always takes two spans, whatever maxSpanCount is.
        return 2
    }

    class SscNativeAdDoubleSpanCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val adView: NativeExpressAdView = NativeExpressAdView(itemView.context)
        val loadingIndicator: ProgressBar = itemView.findViewById(R.id.loading_indicator)
        /**
         * Set after the first loaded ad, so later rotations skip the fade-in.
         */
        var animated = false

        init {
            adView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (itemView as ViewGroup).addView(adView)
            // The ad size depends on the laid-out dimensions, so it is configured after layout.
            itemView.post({
                val resources: Resources = adView.resources
                val displayMetrics: DisplayMetrics = resources.displayMetrics
                val density: Float = displayMetrics.density
                adView.adUnitId = AdsHelper.getAdUnit(adView.context.applicationContext, AdType.NATIVE_CARD)
                // Falls back to the item's own height when the ad view has not been given a height
                // yet.
                val height = if (adView.height > 0) adView.height else itemView.height
                // The ad size is in dp, floored. For example, 1044px wide at density 3 gives an ad
                // 348dp wide.
                adView.adSize = AdSize(Math.floor((adView.width / density).toDouble()).toInt(), Math.floor((height / density).toDouble()).toInt())
                adView.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        if (animated) {
                            return
                        }
                        loadingIndicator.animate().alpha(0f).setDuration(300).start()
                        // Hides the indicator 400ms after the 300ms fade starts, but only if the
                        // holder still has an adapter position.
                        loadingIndicator.postDelayed({
                            if (adapterPosition != RecyclerView.NO_POSITION) {
                                loadingIndicator.visibility = View.GONE
                            }
                        }, 400)
                        adView.alpha = 0f
                        adView.animate().alpha(1f).setDuration(300).start()
                        animated = true
                    }
                }
            })
        }
    }
}

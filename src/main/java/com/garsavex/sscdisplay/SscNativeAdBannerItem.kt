/*
 * Shows a full-width, rotating native ad banner as one list item. Binding a holder, or onStart
 * while a holder is bound, starts a fixed-rate timer that asks the holder's ad view for a new ad
 * each rotationInterval milliseconds. Recycling, onStop and onDestroy cancel that timer. The timer
 * thread hands every load request to the view's thread through post. The view holder builds the ad
 * view, sizes it once the item has been laid out, and fades the loading indicator out when the
 * first ad arrives.
 */
package com.garsavex.sscdisplay

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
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

class SscNativeAdBannerItem(parentChapter: ServerSideChapter?, private val rotationInterval: Long) : SscDisplayItem<SscNativeAdBannerItem.SscNativeAdBannerViewHolder>(parentChapter, null, 0) {

    companion object {
        /**
         * One generator is shared by all instances, so each banner gets its own random id.
         */
        private val ID_GENERATOR = Random()
    }

    private val id = ID_GENERATOR.nextInt()


    override fun onCreateViewHolder(view: View): SscNativeAdBannerViewHolder {
        return SscNativeAdBannerViewHolder(view)
    }

    /**
     * The holder this item currently drives; bind and recycle compare against it, so calls for
     * other holders are ignored.
     */
    private var holder: SscNativeAdBannerViewHolder? = null
    override fun onBindViewHolder(holder: SscNativeAdBannerViewHolder) {
        // Binding the same holder again returns early and does not restart rotation.
        if (this.holder == holder) return
        this.holder = holder
        startLoading()
    }


    override fun onRecycled(holder: RecyclerView.ViewHolder?) {
        if (this.holder != holder) return
        this.holder = null
        stopLoading()
    }

    private var timer: Timer? = null

    /**
     * Restarts rotation after a stop; this does nothing until a holder is bound.
     */
    override fun onStart() {
        super.onStart()
        startLoading()
    }

    override fun onStop() {
        stopLoading()
        super.onStop()
    }

    private fun startLoading() {
        TwLog.i("nativeadrotation $this", "startLoading called")
        // The timer check prevents a second timer; with no holder or after destruction nothing
        // starts.
        if (!isDestroyed && timer == null) {
            if (holder != null) {
                // Requests a fresh ad every rotationInterval while the holder is attached
                timer = fixedRateTimer(period = rotationInterval) {
                    // A negative adapter position means the holder has left the adapter, so the
                    // task stops its own timer.
                    if ((holder?.adapterPosition ?: -1) < 0) {
                        stopLoading()
                    } else {
                        TwLog.i(SscNativeAdBannerItem::class.java, "${this@SscNativeAdBannerItem} requesting ad...")
                        // The timer runs on its own thread, so the load request is posted to the
                        // ad view's thread.
                        holder?.adView?.post {
                            holder?.adView?.loadAd(
                                AdRequest.Builder().build()
                            )
                        }

                    }
                }
            }

        }

    }

    private fun stopLoading() {
        TwLog.i("nativeadrotation $this", "stopLoading called")
        timer?.let {
            TwLog.i(SscNativeAdBannerItem::class.java, "$this stopping...")
            it.cancel()
        }
        // Cleared even when already null, so a later startLoading can create a new timer.
        timer = null
    }

    override fun onDestroy() {
        stopLoading()
        super.onDestroy()
    }

    /**
     * Beyond the base class's equality, the random id makes two banner instances differ even when
     * their base fields match.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        if (!super.equals(o)) return false

        val that = o as SscNativeAdBannerItem?

        return id == that!!.id
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + id
        return result
    }

    override fun getItemLayoutId(): Int {
        return R.layout.ssc_native_ad_banner_item
    }

    /**
     * Takes every available column, so the banner fills a whole grid row.
     */
    override fun getSpanCount(maxSpanCount: Int): Int {
        return maxSpanCount
    }

    override fun isHeader(): Boolean {
        return false
    }

    class SscNativeAdBannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Created in code and added to the item layout, filling it in both directions.
         */
        val adView = NativeExpressAdView(itemView.context)
        val loadingIndicator: ProgressBar

        /**
         * Records that the fade-in has run, so later rotated ads load without animating again.
         */
        var animated: Boolean = false

        init {

            adView.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (itemView as ViewGroup).addView(adView)


            loadingIndicator = itemView.findViewById(R.id.loading_indicator)

            // Deferred until layout, because itemView.width is zero before the view has been
            // measured.
            itemView.post {
                val context = adView.context
                adView.adUnitId = AdsHelper.getAdUnit(
                    context.applicationContext,
                    AdType.NATIVE_BANNER
                )

                // Calculate the width and height of ads.
                // We make the ad width match the content view's width in display DP.
                val adWidth = (itemView.width.toFloat() / itemView.resources.displayMetrics.density).toInt()
                // Example: a width of 1080 px at density 2.75 gives 392 dp, so the ad size is 392
                // by 80 dp.
                adView.adSize = AdSize(adWidth, 80)

                adView.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        if (animated) return
                        loadingIndicator.animate().alpha(0f).setDuration(300).start()
                        loadingIndicator.postDelayed({
                            // After the 400 ms delay, the indicator is hidden only if the holder
                            // is still in the adapter.
                            if (adapterPosition == -1) return@postDelayed
                            loadingIndicator.visibility = View.GONE
                        }, 400)
                        adView.alpha = 0f
                        adView.animate().alpha(1f).setDuration(300).start()
                        animated = true
                    }

                }


            }

        }


    }


}

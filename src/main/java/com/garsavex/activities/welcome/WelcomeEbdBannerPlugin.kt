/*
 * Renders a discount banner row with a live countdown through the ItemPlugin contract. newHolder
 * wires the holder, onBindHolder sets the click handler and promo text and starts a
 * once-per-second countdown to the item's end time, and onViewRecycled stops it. The holder also
 * cancels the countdown on window detach and restarts it on reattach.
 */
package com.garsavex.activities.welcome

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.StringUtils

import java.util.Date
import java.util.Timer

import kotlin.concurrent.timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WelcomeEbdBannerPlugin(private val onClick: ((WelcomeEbdBanner) -> Unit)) :
    ItemPlugin<WelcomeEbdBannerPlugin.WelcomeEbdBannerHolder, WelcomeEbdBanner> {

    class WelcomeEbdBannerHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! throws if the inflated layout lacks this id, so the banner layout must contain
         * both text views.
         */
        val promoText: TextView = view.findViewById<TextView>(R.id.event_based_discount_banner_fragment_promo_text)!!
        private val timerText: TextView = view.findViewById<TextView>(R.id.event_based_discount_banner_fragment_timer)!!
        private var countDownTimer: Timer? = null
        private var endTime: Long = 0
        /**
         * End time of the countdown last started, used to resume it when the view is attached again.
         */
        private var runningEndTime: Long = 0

        init {
            view.visibility = View.VISIBLE
            val vsd: View = view.findViewById(R.id.ebd_banner_shadow_top)
            vsd.visibility = View.GONE
            // Detaching only cancels the timer and leaves runningEndTime set, so reattaching
            // restarts the same countdown.
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    if (runningEndTime != 0L) startTimer(runningEndTime)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    countDownTimer?.cancel()
                }
            })

        }

        fun startTimer(endTime: Long) {
            if (endTime == this.endTime) return
            // Cancels any earlier timer first so a rebound holder never has two timers writing to
            // timerText.
            countDownTimer?.cancel()
            runningEndTime = endTime
            // Updates the remaining time on the main thread once per second
            countDownTimer = timer(period = 1000, startAt = Date()) {
                // Timer ticks run on the timer's background thread, so the text update is posted
                // to the main thread, where views may be changed.
                GlobalScope.launch(Dispatchers.Main) {
                    // With endTime 90,000 ms after now, the first tick passes 90000 and each later
                    // tick about 1000 less.
                    timerText.text = StringUtils.getTimeString(endTime - System.currentTimeMillis())
                }
            }
        }

        fun stopTimer() {
            countDownTimer?.cancel()
        }

    }

    override fun onBindHolder(holder: WelcomeEbdBannerHolder, item: WelcomeEbdBanner) {
        holder.itemView.setOnClickListener { onClick(item) }
        holder.promoText.text = item.promoText
        holder.startTimer(item.endTime)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? WelcomeEbdBannerHolder)?.stopTimer()
    }

    override fun newHolder(view: View) = WelcomeEbdBannerHolder(view)
    override val layoutResId = R.layout.event_based_discount_banner
    override fun isFor(item: Any) = item is WelcomeEbdBanner
    override fun isFor(holder: RecyclerView.ViewHolder) = holder is WelcomeEbdBannerHolder

}

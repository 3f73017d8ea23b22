/*
 * Puts a banner ad into a full-width list row. On the first bind of an empty holder, the ad's view
 * moves into the holder's container. The presenter is then pointed at that container, so its
 * rotation fills the on-screen row.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class BannerAdItemPlugin : ItemPlugin<BannerAdItemPlugin.BannerAdItemHolder, BannerAdItem> {
    override val layoutResId = R.layout.banner_ad_item

    override fun newHolder(view: View) = BannerAdItemHolder(view)

    override fun isFor(item: Any) = item is BannerAdItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is BannerAdItemHolder

    override fun onBindHolder(holder: BannerAdItemHolder, item: BannerAdItem) {
        // The ad is attached only while the container is empty, so binding a holder that is
        // already filled changes nothing.
        if (holder.container.childCount == 0 && item.initialAd.adView != null) {
            (item.initialAd.adView!!.parent as ViewGroup?)?.removeView(item.initialAd.adView)
            holder.container.addView(item.initialAd.adView)
            // Rotation is stopped before the container changes and restarted after it, so rotation
            // restarts with the new container set.
            item.presenter.stopAdRotation()
            item.presenter.setBannerAdContainer(holder.container)
            item.presenter.startAdRotation()
        }
    }

    /**
     * Spans the full width of the grid, like the full-width rows.
     */
    override fun getSpanSize(spanCount: Int) = spanCount

    /**
     * Nothing is detached on recycle, so the ad view stays inside this holder's container.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}

    class BannerAdItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = view.findViewById(R.id.banner_ad_container)
    }
}

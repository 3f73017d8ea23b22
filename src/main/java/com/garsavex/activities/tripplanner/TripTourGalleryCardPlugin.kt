/*
 * Renders a gallery item as a card that holds a horizontal, page-snapping list of tour upsell
 * cards, with a page indicator and a close button. Each holder builds its own inner adapter from
 * TripTourUpsellCardPlugin, and binding replaces that adapter's data. A snap detector reports the
 * page the list settles on: it logs analytics and sets which upsell the close button dismisses.
 * Its listener is removed when the holder is recycled.
 */
package com.garsavex.activities.tripplanner

import android.annotation.SuppressLint
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.kingfisher.easyviewindicator.RecyclerViewIndicator
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.view.RecyclerViewSnapDetector

class TripTourGalleryCardPlugin(
    private val onClick: (TripTourUpsellItem) -> Unit,
    private val onDismissClick: (TripTourUpsellItem) -> Unit
) : ItemPlugin<TripTourGalleryCardPlugin.TripTourGalleryCardHolder, TripTourGalleryItem> {
    override val layoutResId: Int
        get() = R.layout.trip_tour_gallery_item

    override fun newHolder(view: View): TripTourGalleryCardHolder {
        return TripTourGalleryCardHolder(onClick, view)
    }

    override fun isFor(item: Any): Boolean {
        return item is TripTourGalleryItem
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is TripTourGalleryCardHolder
    }

    @SuppressLint("SetTextI18n")
    override fun onBindHolder(holder: TripTourGalleryCardHolder, item: TripTourGalleryItem) {
        holder.adapter.setData(item.tourUpsells)
        holder.adapter.notifyDataSetChanged()
        holder.close.setOnClickListener {
            // Dismisses the upsell on the page the list has snapped to, read at click time so that
            // swipes made after binding are honoured.
            onDismissClick(item.tourUpsells[holder.snapDetector.selectedPosition])
        }
        // Hides the indicator when there are no upsells to page through.
        holder.pageIndicator.isVisible = !item.tourUpsells.isEmpty()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is TripTourGalleryCardHolder) {
            holder.onRecycled()
        }
    }

    class TripTourGalleryCardHolder(onClick: (TripTourUpsellItem) -> Unit, view: View) :
        RecyclerView.ViewHolder(view) {

        private val plugin = TripTourUpsellCardPlugin(onClick)

        val pageIndicator = view.findViewById<RecyclerViewIndicator>(R.id.page_indicator)!!

        private val snapHelper = PagerSnapHelper()

        val adapter = RecyclerViewItemPluginAdapter(view.context, plugin)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = this@TripTourGalleryCardHolder.adapter
            // The indicator and the snap helper attach to this list so that both follow its
            // horizontal paging.
            pageIndicator.setRecyclerView(this)
            snapHelper.attachToRecyclerView(this)
        }

        /**
         * Logs the snapped page as one-based, so the first page reports 1.
         */
        private val snapListener = { pos: Int ->
            AnalyticsManager.getInstance().logTripDayTourSwiped(pos + 1)
        }

        @SuppressLint("SetTextI18n")
        val snapDetector = RecyclerViewSnapDetector(recyclerView, snapHelper).apply {
            addOnSnapListener(snapListener)
        }

        val close = view.findViewById<View>(R.id.close)!!

        /**
         * Called from onViewRecycled to detach the analytics listener from this holder's detector.
         */
        fun onRecycled() {
            snapDetector.removeOnSnapListener(snapListener)
        }
    }
}

/*
 * Fetches the tours that the server relates to the location of the parent chapter and lists them,
 * one row per tour. A tap opens the tour's booking URL outside the app.
 */
package com.garsavex.activities.fragments

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.activities.placedetail.poi.PoiRelatedTourPlugin
import com.garsavex.activities.placedetail.tour.TourDetailFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.TourEventLabel
import com.garsavex.helpers.ActivityHelper
import com.garsavex.models.ServerSideChapter
import com.garsavex.models.Tour
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.RelatedToursRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the tours the server relates to the parent chapter's location; a tapped tour opens its
 * booking page.
 */
class RelatedToursListFragment : AbstractFragment() {

    override val contentViewResourceId: Int = R.layout.fragment_related_tours_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list and adapter are set up before the argument check, so a missing chapter leaves
        // an empty list instead of no list.
        val adapter = RecyclerViewItemPluginAdapter(activity!!, PoiRelatedTourPlugin(::onTourClick))
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }

        // Uses the same argument key string as SscFragment.KEY_PARENT_CHAPTER. Without a chapter,
        // no request is sent.
        val chapter = arguments?.getSerializable("KEY_PARENT_CHAPTER") as ServerSideChapter? ?: return
        val request = RelatedToursRequest(listOf(chapter.locationId), activity!!, getLanguage())
        // The request runs on the IO dispatcher and the result is handled on Main. The view is
        // checked after the wait because it may have been destroyed while the request ran.
        GlobalScope.launch(Dispatchers.Main) {
            val response = withContext(Dispatchers.IO) { NetworkManager.getInstance().executeSuspendable(request) }
            if (isViewDestroyed) return@launch
            // The tours are parsed by the TourDataResponse that the response delegates to, which
            // keeps the status too, so the status of the response itself is not read.
            if (response == null || !response.isHttpStatusOk) {
                showOfflineAlert()
                return@launch
            }
            adapter.setData(response.tours)
            adapter.notifyDataSetChanged()
        }
    }

    private fun onTourClick(tour: Tour) {
        // A tour without a URL does nothing. Other URLs are tagged with the related tours label
        // before they open.
        val url = tour.url ?: return
        startActivity(ActivityHelper.createExternalUrlIntent(
                TourDetailFragment.formatTourBookingUrl(url, TourEventLabel.RELATED_TOURS, activity!!, getLanguage())))
    }
}

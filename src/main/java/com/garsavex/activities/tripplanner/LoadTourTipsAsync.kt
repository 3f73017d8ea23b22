/*
 * Fetches tours related to the day's places on the IO dispatcher. Each tour matching at least one
 * known place becomes an upsell item. The items are stored as the fragment's tour tips, and the
 * list is refreshed only if the fragment is still shown.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.helpers.TwLog
import com.garsavex.models.GuideLocation
import com.garsavex.models.Language
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DayOverviewFragment.loadTourTipsAsync(pois: Map<Int, GuideLocation>, context: Context, language: Language) {
    val toursResponse = withContext(Dispatchers.IO) {
        pois.fetchRelatedTours(context, language)
    }

    val relatedTours = toursResponse?.tours ?: listOf()

    // A null response and an empty tour list both end here with an error log, leaving tourTips
    // unchanged.
    if (relatedTours.isEmpty()) {
        TwLog.e(DayOverviewFragment::class.java, "Could not load related tours!")
        return
    }

    // Take a 5-location tour matching ids 1 and 9, where only 1 is in pois. It yields one name and
    // 5 - 2 = 3 remaining. Tours with no known matches are dropped.
    val tourUpsellItems = relatedTours.mapNotNull { tour ->
        tour.matchedLocations
                .map { pois.get(it)?.let { poi -> poi.name } }
                .filterNotNull()
                .takeUnless { it.isEmpty() }
                ?.let { TripTourUpsellItem(it, tour.totalLocations - tour.matchedLocations.size, tour) }
    }

    if (tourUpsellItems.isEmpty()) {
        return
    }

    tourTips = TripTourGalleryItem(tourUpsellItems)

    if (isAdded && !isViewDestroyed) {
        AnalyticsManager.getInstance().logTripDayTourShown()

        refreshList()
    }
}

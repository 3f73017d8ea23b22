/*
 * Warms Glide's cache with the map thumbnail for the POI's coordinates off the main thread. Only
 * when that load succeeds does it record the path in mapSnapshotPath and refresh the list.
 */
package com.garsavex.activities.placedetail.poi

import android.content.Context

import com.bumptech.glide.Glide
import com.garsavex.image.PhotoManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PoiDetailFragmentB.loadMapSnapshot(poiDetail: PoiDetail, context: Context) {
    // Bails out early when the view is gone or the fragment is detached.
    if (isViewDestroyed || !isAdded) return

    val mapThumbnailPath = PhotoManager.getMapThumbnailPath(
        context,
        poiDetail.guideLocation.latitude,
        poiDetail.guideLocation.longitude
    )

    val initialLoadSuccess = withContext(Dispatchers.IO) {
        // submit() starts the load, and get() blocks this IO thread until it finishes or throws.
        val futureTarget = Glide.with(context).load(mapThumbnailPath).submit()

        // The initial load is considered to have succeeded if the loading into the Glide cache
        // didn't throw.

        var initialLoadSuccess = false
        try {
            futureTarget.get()
            // Releases the target once the load completes, while the entry stays in Glide's cache.
            Glide.with(context).clear(futureTarget)
            initialLoadSuccess = true
        } catch (e: Exception) {
        }

        initialLoadSuccess
    }

    // On any exception mapSnapshotPath keeps its previous value and no refresh happens.
    if (initialLoadSuccess) {
        mapSnapshotPath = mapThumbnailPath
        refreshList()
    }
}

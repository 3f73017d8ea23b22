/*
 * Preloads the map thumbnail for a place's coordinates on the IO dispatcher and, only if Glide
 * loads it, stores its path on the fragment and refreshes the list.
 */
package com.garsavex.activities.placedetail.pin

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.garsavex.image.PhotoManager
import com.garsavex.models.PlaceListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PinDetailFragmentB.loadMapSnapshotTask(context: Context, tripItem: PlaceListItem) {
	// Skips all work once the view is gone or the fragment is no longer added.
	if (!isViewDestroyed && isAdded) {
		val mapSnapshotPath = PhotoManager.getMapThumbnailPath(
			context,
			tripItem.androidLocation.latitude,
			tripItem.androidLocation.longitude
		)

		val loaded = withContext(Dispatchers.IO) {
			val target: FutureTarget<Drawable> = Glide.with(context)
				.load(mapSnapshotPath)
				.submit()
			try {
				// Blocks this IO thread until the load finishes; any exception makes the result
				// false.
				target.get()
				Glide.with(context).clear(target)
				true
			} catch (e: Exception) {
				false
			}
		}

		if (loaded) {
			this@loadMapSnapshotTask.mapSnapshotPath = mapSnapshotPath
			refreshList()
		}
	}
}

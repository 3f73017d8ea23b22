/*
 * Renames each photo file that PhotoManager.getAllUserPoiPhotos(false) returns, prepending "0_" in
 * the same directory, so "photo.jpg" becomes "0_photo.jpg", and logs each outcome.
 */
package com.garsavex.migration

import android.content.Context
import android.os.Handler

import com.garsavex.helpers.TwLog
import com.garsavex.image.PhotoManager

import java.io.File

class MediaIdForUserPoiPhotosMigrationHandler : MigrationManager.MigrationHandler {

	override fun migrate(context: Context, uiHandler: Handler) {
		for (photoFile in PhotoManager.getAllUserPoiPhotos(false)) {
			val parent = photoFile.parent
			val newFileName = "0_" + photoFile.name
			val newPhotoFile = File(parent, newFileName)
			// renameTo reports failure by returning false; the file then keeps its old name and
			// the loop moves on.
			if (photoFile.renameTo(newPhotoFile)) {
				TwLog.i(javaClass, "Prepended media ID to user POI photo file name: $newPhotoFile")
			} else {
				TwLog.w(javaClass, "Could not prepend media ID to user POI photo file name: $photoFile")
			}
		}
	}

}

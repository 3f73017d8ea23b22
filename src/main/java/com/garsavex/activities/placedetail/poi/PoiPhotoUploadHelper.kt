/*
 * Runs the photo flow in steps that the page drives. onAddPhotoClick makes a cache file and opens
 * the camera; onActivityResult checks the result, uploads on the IO dispatcher, then reports back
 * on the main thread. pendingPhoto is the only link between launching the camera and receiving its
 * result. save and restore carry it, together with addPhotoOnStart, across recreation of the page.
 */
package com.garsavex.activities.placedetail.poi

import android.app.Activity
import android.os.Bundle
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.StorageHelper
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.TwLog
import com.garsavex.location.LocationManager
import com.garsavex.models.Language
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.ImageUploadRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes a photo of a place with the camera app and uploads it. An uploaded photo is kept under the
 * place's folder of the user photos, its file name led by the server's media id, and handed to
 * [onUploaded]. The circle sizes are those of the upload progress marks of the gallery.
 */
class PoiPhotoUploadHelper(
        private val locationId: Int,
        private val language: Language,
        private val activity: AbstractFragmentActivity,
        private val fragment: AbstractFragment,
        private val onUploaded: (PoiPhotoUploadResult) -> Unit,
        val circleMargin: Int,
        val circleSize: Int,
        val circleBorderWidth: Int
) {
    companion object {
        /**
         * onActivityResult ignores results with any other request code.
         */
        const val REQUEST_CODE_TAKE_PHOTO = 0x504f
        private const val KEY_PENDING_PHOTO = "POI_PHOTO_UPLOAD_PENDING_PHOTO"
        private const val KEY_ADD_PHOTO_ON_START = "POI_PHOTO_UPLOAD_ADD_PHOTO_ON_START"

        /**
         * For locationId 42 this is the folder 42 under the user poi part of the internal files
         * dir.
         */
        fun userPoiPhotoDir(locationId: Int) =
                File(StorageManager.getInstance().internalFilesDir, "${StorageHelper.USER_POI_PATH_PART_INTERNAL}/$locationId")
    }

    /** Set when the photo flow is to start as soon as the page is shown again. */
    var addPhotoOnStart = false
    private var pendingPhoto: File? = null

    fun onAddPhotoClick() {
        addPhotoOnStart = false
        // The time in the name keeps each capture separate, for example poi_photo_42_<millis>.jpg.
        val photo = File(activity.cacheDir, "poi_photo_${locationId}_${System.currentTimeMillis()}.jpg")
        val intent = ActivityHelper.createCameraIntent(activity.applicationContext, photo, activity.packageName + ".fileprovider")
        // No camera intent could be made, and pendingPhoto keeps its previous value.
        if (intent == null) {
            fragment.showGenericErrorToast()
            return
        }
        pendingPhoto = photo
        fragment.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode != REQUEST_CODE_TAKE_PHOTO) return
        // Cleared before any other check, so a repeated result for the same capture returns here.
        val photo = pendingPhoto ?: return
        pendingPhoto = null
        // A cancelled capture or an empty file is deleted, and nothing is uploaded.
        if (resultCode != Activity.RESULT_OK || photo.length() == 0L) {
            photo.delete()
            return
        }
        fragment.showWaitingDialog()
        GlobalScope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) { upload(photo) }
            // Once the view is gone, neither the dialog nor the result is touched.
            if (fragment.isViewDestroyed) return@launch
            fragment.dismissWaitingDialog()
            if (result == null) fragment.showGenericErrorToast() else onUploaded(result)
        }
    }

    private suspend fun upload(photo: File): PoiPhotoUploadResult? {
        val response = NetworkManager.getInstance().executeSuspendable(ImageUploadRequest(
                activity.applicationContext, language, photo, locationId, LocationManager.getInstance().getLastKnownLocation(), true))
        if (response == null || !response.isApiStatusOK) {
            TwLog.e(PoiPhotoUploadHelper::class.java, "Photo upload failed: $response")
            return null
        }
        val dir = userPoiPhotoDir(locationId)
        dir.mkdirs()
        // With fileUploadId 7 and photo poi_photo_42_1000.jpg, the stored name is
        // 7_poi_photo_42_1000.jpg.
        val stored = File(dir, "${response.fileUploadId}_${photo.name}")
        // If the rename fails, the photo is copied over any existing file and the cache copy is
        // deleted.
        if (!photo.renameTo(stored)) {
            photo.copyTo(stored, true)
            photo.delete()
        }
        return PoiPhotoUploadResult(stored, response.fileUploadId)
    }

    fun save(outState: Bundle) {
        outState.putString(KEY_PENDING_PHOTO, pendingPhoto?.absolutePath)
        outState.putBoolean(KEY_ADD_PHOTO_ON_START, addPhotoOnStart)
    }

    /** @return whether a photo was being taken before the page was recreated. */
    fun restore(savedInstanceState: Bundle?): Boolean {
        // Without a saved state, both fields keep their current values.
        savedInstanceState ?: return false
        addPhotoOnStart = savedInstanceState.getBoolean(KEY_ADD_PHOTO_ON_START)
        // Only the path is restored; the file itself is not checked.
        pendingPhoto = savedInstanceState.getString(KEY_PENDING_PHOTO)?.let { File(it) }
        return pendingPhoto != null
    }
}

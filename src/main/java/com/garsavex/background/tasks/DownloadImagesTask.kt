/*
 * Downloads a guide's cover and then each image-bearing location's preview image, in batches of 20
 * on the IO dispatcher while runBlocking holds the calling thread. Each batch is joined before
 * progress is posted and the kill switch is checked. The network timeout divider is raised for the
 * run and reset to 1 however it ends. Success marks the guide's photos as downloaded, while an
 * exception clears the download queue instead.
 */
package com.garsavex.background.tasks

import android.content.Context
import com.garsavex.R
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.TwLog
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.network.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DownloadImagesTask constructor(guide: Guide, context: Context): AbstractGuideTask(guide, context) {

    override fun getTaskType() = IGuideTask.TaskType.IMAGES_DOWNLOAD

    override fun performTaskWork(): AbstractGuideTask {

        val networkManager = NetworkManager.getInstance()
        val photoManager = PhotoManager.getInstance()
        try {

            val locations = mGuide.locationsWithImages
            val divisor = mContext.resources.getInteger(R.integer.network_socket_timeout_bulk_download_divider)

            networkManager.timeoutDivider = divisor

            // Ensure the cover image is downloaded
            val previewFormat = photoManager.standardCardImageFormat
            photoManager.fetchAsyncIfModified(mContext, mGuide.guideId, photoManager.coverFormat, null)

            val locationCount = locations.size
            val concurrentCount = 20

            runBlocking {
                // With partial windows kept, 45 locations split into batches of 20, 20 and 5.
                locations.windowed(concurrentCount, concurrentCount, true).forEachIndexed { index, slice ->
                    slice.mapIndexed { i, location ->
                        launch(Dispatchers.IO) {
                            val locationId = location.locationId
                            // Zero-based position across all batches, e.g. the fourth location of
                            // the second batch is 1*20+3 = 23.
                            val completed = index * concurrentCount + i
                            TwLog.i(DownloadImagesTask::class.java, "Loading photo $completed of $locationCount locations, for location: $locationId")
                            photoManager.fetchIfModified(mContext, locationId, previewFormat)
                        }
                    }.forEach {
                        it.join()
                    }
                    val window = index + 1
                    setProgress(window * concurrentCount, locationCount)
                    postProgress()
                    // Checked only after a whole batch is joined, so fetches already launched are
                    // never cut short.
                    taskKillSwitch.killIfRequired()
                }
            }

            TwLog.i(javaClass, "Photo fetching complete")
            val guideManager = GuideManager.getInstance()
            guideManager.updatePhotosDownloaded(mGuide.guideId)
            setSuccess(true)

        } catch (ex: Exception) {
            // setSuccess is not reached on this path.
            photoManager.clearDownloadQueue(mContext)
            TwLog.e(javaClass, "Photo fetching failed", ex)
        } finally{
            networkManager.timeoutDivider = 1
        }

        return this
    }
}

/*
 * Deletes a guide's downloaded photos: first the cover image stored under the guide id, then the
 * standard card image of each location that has images. It reports progress and checks for
 * cancellation after each file. After the loop the photos are marked deleted in GuideManager and
 * success is set; any exception, including the cancel signal, is logged and leaves success false.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.network.api.ImageFormat;

import java.util.List;

public class DeleteImagesTask extends AbstractGuideTask {

    public DeleteImagesTask(Guide guide, Context context) {
        super(guide, context);
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.IMAGES_DELETE;
    }

    @Override
    public AbstractGuideTask performTaskWork() {
        try {
            List<GuideLocation> locList = mGuide.getLocationsWithImages();
            PhotoManagerInterface photoManager = PhotoManager.getInstance();
            ImageFormat standard = photoManager.getStandardCardImageFormat();
            ImageFormat cover = photoManager.getCoverFormat();
            StorageHelper.preparePhotoPath(mContext, mGuide.getGuideId(), cover).delete();

            int photosToGrab = locList.size();

            int progress = 0;
            for (GuideLocation loc : locList) {
                int pid = loc.getLocationId();
                TwLog.d(getClass(), "deleting photo " + (progress + 1) + " of " + photosToGrab + " loc:" + pid);

                StorageHelper.preparePhotoPath(mContext, pid, standard).delete();

                // Progress is set before the counter grows, so with 4 locations it reports 0, 25,
                // 50 and 75 percent. An empty list skips the loop entirely.
                setProgress(progress, photosToGrab);
                postProgress();
                progress++;
                // Once the task is cancelled this throws, skipping the remaining files and
                // updatePhotosDeleted.
                taskKillSwitch.killIfRequired();

            }
            GuideManager.getInstance().updatePhotosDeleted(mGuide.getGuideId());
            setSuccess(true);
        } catch (Exception e) {
            TwLog.e(getClass(), "Photo deletion failed", e);
        }
        return this;
    }
}

/*
 * Deletes a guide along with everything downloaded for it. The map, facilities, image and
 * phrasebook delete tasks are built here and their performTaskWork is called inline on this
 * thread. After that the guide is marked deleted and its guide database is removed. Any exception
 * from these steps is logged and leaves success false.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.account.UserAccountManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

import java.sql.SQLException;
import java.util.List;

public class DeleteGuideTask extends AbstractGuideTask {

    public DeleteGuideTask(Guide guide, Context context) {
        super(guide, context);
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.GUIDE_DELETE;
    }

    @Override
    public AbstractGuideTask performTaskWork() {
        boolean success;
        try {
            deleteGuideContents();
            deleteGuide();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            TwLog.e(getClass(), "Guide deletion failed", e);
            success = false;
        }
        setSuccess(success);
        return this;
    }

    private void deleteGuideContents() {
        // A null data model means only downloaded maps are removed; facilities, photos and
        // phrasebook are skipped.
        GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mGuide.getGuideId());
        List<LocationMapEntry> entries = null;
        try {
            entries = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().getDownloaded(mGuide.getGuideId());
        } catch (SQLException e) {
            // If the map lookup fails, maps are skipped and deletion goes on with the other
            // content.
            TwLog.e(getClass(), "Could not check for downloaded maps!", e);
        }
        if (entries != null && !entries.isEmpty()) {
            for (LocationMapEntry entry : entries) {
                // Each map entry is handed to the nested task through the shared guide object, one
                // at a time, and the entry is cleared after the loop.
                mGuide.setPendingMapEntry(entry);
                // The nested tasks are never started through run, so they post no start or finish
                // events. Overriding postProgress as a no-op also silences their progress,
                // including messages the map provider sends to the progress handler.
                new DeleteMapTask(mGuide, mContext) {
                    @Override
                    protected void postProgress() {
                    }
                }.performTaskWork();
            }
            mGuide.setPendingMapEntry(null);
        }

        // The success flags of the nested tasks are not read, so a failed part does not make this
        // task fail.
        if (guideDataModel != null && guideDataModel.getLastDownloadedFacilities() != null) {
            new DeleteFacilitiesTask(mGuide, mContext) {
                @Override
                protected synchronized void postProgress() {
                }
            }.performTaskWork();
        }
        if (guideDataModel != null && guideDataModel.getLastDownloadedPhotos() != null) {
            new DeleteImagesTask(mGuide, mContext) {
                @Override
                protected synchronized void postProgress() {
                }
            }.performTaskWork();
        }
        if (guideDataModel != null && guideDataModel.getLastDownloadedPhrasebook() != null) {
            new DeletePhrasebookTask(mGuide, mContext) {
                @Override
                protected synchronized void postProgress() {
                }
            }.performTaskWork();
        }
    }

    private void deleteGuide() throws SQLException {
        GuideManager guideManager = GuideManager.getInstance();
        guideManager.updateGuideDeleted(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
        DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).deleteDatabase();
    }
}

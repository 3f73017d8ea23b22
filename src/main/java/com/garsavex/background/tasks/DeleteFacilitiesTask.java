/*
 * Deletes a guide's downloaded facilities. It marks them deleted in GuideManager, then deletes
 * that guide's facilities database; an SQLException turns into a false success.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import java.sql.SQLException;

/**
 * Package-private and not created by the service; DeleteGuideTask runs it directly while deleting
 * a guide.
 */
class DeleteFacilitiesTask extends AbstractGuideTask {

    DeleteFacilitiesTask(Guide guide, Context context) {
        super(guide, context);
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.FACILITIES_DELETE;
    }

    @Override
    public AbstractGuideTask performTaskWork() {
        boolean success;
        try {
            deleteFacilities();
            success = true;
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not delete facilities!", e);
            success = false;
        }
        setSuccess(success);
        return this;
    }

    private void deleteFacilities() throws SQLException {
        GuideManager guideManager = GuideManager.getInstance();
        // The record is updated first, so if deleting the database throws, the facilities are
        // already marked deleted.
        guideManager.updateFacilitiesDeleted(mGuide.getGuideId());

        DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.FACILITIES).deleteDatabase();
    }
}

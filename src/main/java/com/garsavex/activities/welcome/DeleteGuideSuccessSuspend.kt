/*
 * Deletes a guide in three steps and reports whether they all got through: a DeleteGuideTask run
 * in place, removal of the matching cloud-guide rows from the core database, then a forced
 * sync-down of the user's guides.
 */
package com.garsavex.activities.welcome

import com.garsavex.activities.guide.AbstractGuideGridFragment
import com.garsavex.background.tasks.DeleteGuideTask
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.TwLog
import com.garsavex.models.Guide

class DeleteGuideSuccessSuspend(
    private val fragment: WelcomeAccountFragment,
    private val dataModel: GuideDataModel,
) {

    suspend operator fun invoke(): Boolean {
        val task = DeleteGuideTask(dataModel.transientGuide as Guide, fragment.applicationContext)
        task.performTaskWork()

        // A failed task returns false before any database row is touched.
        if (!task.isSuccess) return false

        try {
            val cloudGuideDao = DBHelperFactory.getHelper(DatabaseType.CORE).cloudGuideDao
            val deleteBuilder = cloudGuideDao.deleteBuilder()
            // Only rows that match both the guide id and the linked user id are deleted.
            deleteBuilder.where().eq("guideId", dataModel.guideId).and()
                .eq("linkedUserId", dataModel.linkedUserId)
            deleteBuilder.delete()
        } catch (e: Exception) {
            TwLog.e(
                AbstractGuideGridFragment::class.java,
                "Failed to remove guide row!", e
            )
            // Any database exception is logged and turned into false, so the sync below does not
            // run.
            return false
        }

        val guideManager = GuideManager.getInstance()
        guideManager.syncDown(dataModel.linkedUserId, true, fragment.language)
        guideManager.currentGuideList.isAccessible(dataModel.guideId, dataModel.linkedUserId)

        return true
    }
}

package com.garsavex.background.tasks

import android.content.Context
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.TwLog
import com.garsavex.models.Guide
import java.io.File
import java.sql.SQLException

open class DeletePhrasebookTask : AbstractGuideTask {

    constructor(guide: Guide, context: Context) : super(guide, context)

    override fun getTaskType(): IGuideTask.TaskType = IGuideTask.TaskType.PHRASEBOOK_DELETE

    override fun performTaskWork(): AbstractGuideTask {
        var success = true

        // Any failure, including the SQLException declared by deletePhrasebook, is caught and
        // turned into an unsuccessful result instead of being thrown.
        try {
            deletePhrasebook()
        } catch (e: Exception) {
            TwLog.e(javaClass, "Could not delete phrasebook!", e)
            success = false
        }

        setSuccess(success)
        return this
    }

    /**
     * Deletes the phrasebook, but not any audio files that are still needed by other guides.
     *
     * @throws SQLException
     */
    @Throws(SQLException::class)
    private fun deletePhrasebook() {
        // The core database lists which guides have language data, and that list is used to find
        // the other guides' phrasebooks.
        val cloudGuideLanguageDao = DBHelperFactory.getHelper(DatabaseType.CORE).cloudGuideLanguageDao

        // gather list of audio files still needed by other guides, so we don't accidentally delete those
        val filenamesOfOtherGuides = cloudGuideLanguageDao.distinctGuideIds
                // take all guide ids except for the current one
                .filter { it != mGuide.guideId }
                // query all of the phrasebook entries into memory
                .map { guideId ->
                    DBHelperFactory.getHelper(guideId, DatabaseType.PHRASEBOOK).phrasebookEntryDao.queryForAll()
                }
                // flatten all guides to a list of entries
                .flatten()
                // extract all file names
                .mapNotNull { entry -> entry.fileName?.takeIf { it.isNotBlank() } }
                // get unique names
                .toSet()

        // get phrasebook helper for the guide that we are deleting
        val phrasebookDBHelper = DBHelperFactory.getHelper(mGuide.guideId, DatabaseType.PHRASEBOOK)
        // gather list of all audio files we need to delete

        val filenames = phrasebookDBHelper.phrasebookEntryDao.queryForAll()
                // extract file names
                .mapNotNull { entry -> entry.fileName?.takeIf { it.isNotBlank() } }
                // get unique names
                .toMutableSet()

        // mark the phrasebook of this guide as deleted
        GuideManager.getInstance().updatePhrasebookDeleted(mGuide.guideId)
        // delete entire phrasebook database
        phrasebookDBHelper.deleteDatabase()

        // clean local stored audio files for phrasebook items
        val filesDir = StorageManager.getInstance().getPhrasebookFilesDir()
        (filenames - filenamesOfOtherGuides).forEach { path ->
            TwLog.i(javaClass, "Deleting phrase audio file $path...")

            // A failed file delete is only logged, so the task still counts as successful and
            // leftover audio files can remain.
            if (!File(filesDir, path).delete()) {
                TwLog.w(javaClass, "Failed to delete phrase audio file $path!")
            }
        }
    }
}

/*
 * Splits one combined SQLite database into per-guide databases, keeping only the most recently
 * downloaded language row for each guide. migrate picks those rows, calls export once for the CORE
 * type and then GUIDES and FACILITIES for each guide, and finally deletes the combined database.
 * export attaches the combined file to the target database as importdb, copies each table listed
 * in DB_TYPE_TABLES inside one transaction, and removes copied rows from the source. Any export
 * failure comes back as java.sql.SQLException, stopping the remaining exports.
 */
package com.garsavex.migration

import android.content.Context
import android.database.SQLException
import android.os.Handler
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.CrashLogger
import com.garsavex.helpers.TimedLogger
import com.garsavex.helpers.TwLog
import com.garsavex.models.CloudGuideLanguage
import java.util.Locale

class GuideDbSplitMigrationHandler : MigrationManager.MigrationHandler {
    override fun migrate(context: Context, uiHandler: Handler) {
        val coreHelper = DBHelperFactory.getHelper(DatabaseType.GUIDES)
        val guides = coreHelper.cloudGuideLanguageDao.queryForAll()
        if (guides.size > 1) {
            // Sorting newest first matters because groupBy keeps element order, so value[0] in
            // each group is the latest download: rows for guide 5 with lastDownloadedGuide 10 and
            // 20 yield the 20 row.
            guides.sortByDescending { g -> g.lastDownloadedGuide }
        }

        val mostRecentForEachGuide = guides.groupBy { g -> g.guideId }
                .map { e -> e.key to e.value[0] }.toMap()

        var wasSuccessful = true
        // These track the step in progress so the catch block can say which DB type and guide
        // failed; CORE covers the first export, which has no guide.
        var currentDbType: DatabaseType = DatabaseType.CORE
        var currentGuide: CloudGuideLanguage? = null

        val tl = TimedLogger(javaClass)
                .message("Splitting guides into separate DBs...")
        try {
            // CORE runs before any guide, with a null guide, so its tables are copied whole.
            export(null, coreHelper.writableDatabase.path, DatabaseType.CORE)

            mostRecentForEachGuide.forEach { guide ->
                currentGuide = guide.value
                currentDbType = DatabaseType.GUIDES
                export(guide.value, coreHelper.writableDatabase.path, DatabaseType.GUIDES)
                currentDbType = DatabaseType.FACILITIES
                export(guide.value, coreHelper.writableDatabase.path, DatabaseType.FACILITIES)
                tl.progress("Exported ${guide.value.name} entirely")
            }
        } catch (ex: java.sql.SQLException) {
            wasSuccessful = false
            val guideText = currentGuide?.let { g -> " for ${g.name}" } ?: ""
            TwLog.e(this.javaClass, "Failed while splitting $currentDbType DB$guideText...")
            CrashLogger.getInstance().logException(ex)
        }

        if (wasSuccessful) {
            tl.total("Split guides into separate DBs")
        }

        // Runs whether or not the split succeeded.
        coreHelper.deleteDatabase()
    }

    /**
     * Copies every table of the given type from the file at combinedDbPath into the matching
     * target database; a null guide selects the type-wide helper instead of a per-guide one.
     */
    private fun export(guide: CloudGuideLanguage?, combinedDbPath: String?, type: DatabaseType) {
        val guideText = guide?.let { g -> " for ${g.name}" } ?: ""
        val tl = "$type DB$guideText..."

        val helper = guide?.let { DBHelperFactory.getHelper(it.guideId, type) } ?: DBHelperFactory.getHelper(type)
        val database = helper.writableDatabase
        // Throws if type has no entry; CORE, GUIDES and FACILITIES all have one.
        val tables = DB_TYPE_TABLES[type]!!

        var exception: Exception? = null

        val logger = TimedLogger(this.javaClass)
                .message("Exporting $tl")
        try {
            database.execSQL("ATTACH DATABASE '$combinedDbPath' AS importdb;")
            database.execSQL("BEGIN;")

            tables.forEach { table ->
                logger.message("Exporting $table...")
                // The row itself is unused; the query only serves to read the table's column
                // names, compared case-insensitively for a guideId column.
                val cursor = database.rawQuery("SELECT * FROM importdb.$table LIMIT 1", arrayOf())
                cursor.moveToFirst()
                val hasGuideId = cursor.columnNames.map { c -> c.toLowerCase(Locale.US) }
                        .toSet().contains("guideid")
                cursor.close()

                // Guide exports copy only this guide's rows when the table has a guideId column.
                if (guide != null && hasGuideId) {
                    database.execSQL("INSERT INTO $table SELECT * FROM importdb.$table WHERE guideId = ?", arrayOf<Any>(guide.guideId))
                } else {
                    database.execSQL("INSERT INTO $table SELECT * FROM importdb.$table")
                }
                logger.progress("Exported $table")

                // Rows leave the source for CORE tables and for guideId-keyed tables, so a later
                // guide's export only sees rows not yet moved.
                if (type == DatabaseType.CORE || hasGuideId) {
                    // Delete rows from old DB
                    logger.message("Deleting $table from old DB...")
                    database.execSQL("DELETE FROM importdb.$table${if (hasGuideId) " WHERE guideId = ${guide?.guideId}" else ""};")
                    logger.progress("Deleted $table from old DB")
                }
            }
            database.execSQL("COMMIT;")
        } catch (e: SQLException) {
            exception = e
        } catch (e: Throwable) {
            try {
                database.execSQL("DETACH DATABASE importdb;")
            } catch (ignore: java.sql.SQLException) {
                // There might be errors buuuuuut there's nothing to do about it
            }
            throw e
        }

        if (exception == null) {
            try {
                database.execSQL("DETACH DATABASE importdb;")
            } catch (e: java.sql.SQLException) {
                exception = e
            }
        } else {
            // Rolls back the open transaction before detaching, so a failed table leaves no
            // partial copy in the target.
            try {
                database.execSQL("ROLLBACK;")
                database.execSQL("DETACH DATABASE importdb;")
            } catch (e: java.sql.SQLException) {
                exception = e
            }
        }

        if (exception != null) {
            // Every failure is rethrown as java.sql.SQLException, which is caught in migrate.
            throw java.sql.SQLException("Could not export $tl!", exception)
        }
        logger.total("Exported $tl")
    }

    companion object {
        /**
         * Table names per database type; export iterates a list in its given order, copying and
         * deleting one table at a time.
         */
        val DB_TYPE_TABLES = mapOf(
                DatabaseType.GUIDES to listOf("LocationReviews",
                        "LocationChapters",
                        "LocationFacts",
                        "FlatLocationHierarchy",
                        "CategoryLocationMapping",
                        "Location",
                        "LocationLanguage",
                        "GuideMetaData",
                        "LocationMedia",
                        "MapBoundaries",
                        "LocationType",
                        "LocationTypeGroup",
                        "LocationPath",
                        "LocationMapEntry",
                        "LocationMapGuideMapping"),
                DatabaseType.FACILITIES to listOf("Facility",
                        "FacilityType",
                        "FacilityGroup"),
                DatabaseType.CORE to listOf("Guide",
                        "GuideLanguage",
                        "PlaceList",
                        "PlaceListData",
                        "PlaceListItem",
                        "PlaceListItemData",
                        "PlaceListToPlaceListItem",
                        "ExchangeRates")
        )
    }
}

/*
 * Copies map entries and their guide mappings out of each guide database into the core database.
 * Each distinct guide ID gets its own transaction on the core helper; an exception for one guide
 * is logged and the loop moves on, so other guides still migrate.
 */
package com.garsavex.migration

import android.content.Context
import android.os.Handler
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.TwLog
import java.util.concurrent.Callable

class MapEntriesToCoreDbMigration : MigrationManager.MigrationHandler {
    override fun migrate(context: Context, uiHandler: Handler) {
        val coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        val guideIds = coreHelper.cloudGuideLanguageDao.distinctGuideIds

        guideIds.forEach { guideId ->
            try {
                val guideHelper = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)

                coreHelper.doInTransactionIfSupported(Callable {
                    // Entries are created before the mappings that refer to them, within the same
                    // transaction.
                    coreHelper.locationMapEntryDao.create(guideHelper.locationMapEntryDao.queryForAll())
                    coreHelper.locationMapGuideMappingDao.create(guideHelper.locationMapGuideMappingDao.queryForAll())
                })
            } catch (e: Exception) {
                TwLog.e(javaClass, "Could not migrate map entries from guideId $guideId!", e)
            }
        }
    }
}

/*
 * Prefills the location-fact-filterable table of each guide database from a bundled SQL resource.
 * Every line of the raw file is run as its own statement, then the DAO stamps the rows with the
 * guide ID and language. This happens once per guide-language row in the core database, each pass
 * in one transaction when the helper supports it, so a guide with several languages is processed
 * several times.
 */
package com.garsavex.migration

import android.content.Context
import android.os.Handler
import com.garsavex.R
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import java.util.concurrent.Callable

class LocationFactFilterablePrefillHandler : MigrationManager.MigrationHandler {
    override fun migrate(context: Context, uiHandler: Handler) {
        val sqlLines = context.resources.openRawResource(R.raw.location_fact_filterable_prefill)
                .bufferedReader().readLines()

        val cloudGuideLanguages = DBHelperFactory.getHelper(DatabaseType.CORE)
                .cloudGuideLanguageDao
                .queryForAll()

        cloudGuideLanguages.forEach { lang ->
            val helper = DBHelperFactory.getHelper(lang.guideId, DatabaseType.GUIDES)
            val dao = helper.locationFactFilterableDao
            helper.doInTransactionIfSupported(Callable {
                sqlLines.forEach { sql ->
                    dao.executeRaw(sql)
                }
                dao.updateGuideIdAndLanguage(lang.guideId, lang.language)
            })
        }
    }
}

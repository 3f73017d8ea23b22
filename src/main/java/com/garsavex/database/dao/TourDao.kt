/*
 * Looks up and deletes Tour rows through ORMLite, matching on the fullTourId and language columns.
 * The find overloads build a new query on each call. exists instead reuses one prepared query
 * whose two SelectArg placeholders are shared fields, which is why it is synchronized: without
 * that, a second caller could overwrite the arguments before the first query runs.
 */
package com.garsavex.database.dao

import com.j256.ormlite.stmt.PreparedQuery
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTableConfig
import com.garsavex.models.Language
import com.garsavex.models.Tour
import com.garsavex.models.TourProvider
import java.sql.SQLException

class TourDao : TwBaseDao<Tour, Void> {

    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, tableConfig: DatabaseTableConfig<Tour>)
            : super(connectionSource, tableConfig)

    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, dataClass: Class<Tour>)
            : super(connectionSource, dataClass)

    /**
     * Built on the first exists call and reused for every later call; it stays bound to tourIdArg
     * and languageArg.
     */
    private var exists: PreparedQuery<Tour>? = null
    private val tourIdArg = SelectArg()
    private val languageArg = SelectArg()

    @Throws(SQLException::class)
    fun find(fullTourId: String, language: Language): Tour? =
            queryBuilder().where().eq("fullTourId", fullTourId)
                    .and().eq("language", language)
                    .queryForFirst()

    @Throws(SQLException::class)
    fun find(fullTourIds: List<String>, language: Language): List<Tour> =
            queryBuilder().where().`in`("fullTourId", fullTourIds)
                    .and().eq("language", language)
                    .query()

    @Synchronized
    @Throws(SQLException::class)
    fun exists(fullTourId: String, language: Language): Boolean {
        // The SelectArg values are read when the prepared query executes, so both must be set
        // before queryForFirst runs.
        tourIdArg.setValue(fullTourId)
        languageArg.setValue(language)

        if (exists == null) {
            exists = queryBuilder()
                    .selectColumns("fullTourId", "language")
                    .where().eq("fullTourId", tourIdArg).and().eq("language", languageArg)
                    .prepare()
        }

        // Only the two key columns are selected, since the result is used solely to test for a
        // matching row.
        return queryForFirst(exists) != null
    }

    @Throws(SQLException::class)
    fun deletePlaceHolderTours() {
        // Removes every tour whose providerId equals the placeholder local provider's id,
        // regardless of language.
        deleteBuilder().apply {
            where().eq("providerId", TourProvider.PLACEHOLDER_LOCAL_TOURS.id)
            delete()
        }
    }
}

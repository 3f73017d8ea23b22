/*
 * Gives LocationFactFilterable rows an ORMLite DAO that adds a per-language read and a bulk
 * rewrite of guide id and language across the whole table.
 */
package com.garsavex.database.dao

import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTableConfig
import com.garsavex.models.Language
import com.garsavex.models.LocationFactFilterable
import java.sql.SQLException

class LocationFactFilterableDao : TwBaseDao<LocationFactFilterable, Unit> {

    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, dataClass: Class<LocationFactFilterable>) : super(connectionSource, dataClass)
    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, tableConfig: DatabaseTableConfig<LocationFactFilterable>) : super(connectionSource, tableConfig)

    /**
     * Returns every row for the language. The !! asserts that ORMLite returned a list.
     */
    @Throws(SQLException::class)
    fun get(language: Language): MutableList<LocationFactFilterable> {
        return queryBuilder()
                .where()
                .eq("language", language)
                .query()!!
    }

    /**
     * There is no where clause, so every row in the table gets the given guideId and language. The
     * return value is the number of rows changed.
     */
    @Throws(SQLException::class)
    fun updateGuideIdAndLanguage(guideId: Int, language: Language): Int {
        return updateBuilder()
                .updateColumnValue("guideId", guideId)
                .updateColumnValue("language", language)
                .update()
    }
}

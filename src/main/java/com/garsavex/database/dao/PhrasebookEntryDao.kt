/*
 * Queries phrasebook entries by language through ORMLite, either unsorted, sorted by seqOrder, or
 * narrowed to one target phrase language, and checks whether a language has any entries.
 */
package com.garsavex.database.dao

import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTableConfig
import com.garsavex.models.Language
import com.garsavex.models.PhrasebookEntry
import java.sql.SQLException

class PhrasebookEntryDao : TwBaseDao<PhrasebookEntry, Void> {

    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, dataClass: Class<PhrasebookEntry>) : super(connectionSource, dataClass)
    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, tableConfig: DatabaseTableConfig<PhrasebookEntry>) : super(connectionSource, tableConfig)

    /**
     * Declared as an operator so callers can write dao[language].
     */
    @Throws(SQLException::class)
    operator fun get(language: Language): List<PhrasebookEntry> {
        return queryBuilder().where().eq("language", language).query()
    }

    @Throws(SQLException::class)
    fun getAscending(language: Language): List<PhrasebookEntry> {

        return queryBuilder().orderBy("seqOrder", true).where().eq("language", language).query()!!
    }

    /**
     * Like the one-argument form, but keeps only entries whose targetPhraseLanguageName equals the
     * given name exactly.
     */
    @Throws(SQLException::class)
    fun getAscending(language: Language, targetLanguageName: String): List<PhrasebookEntry> {

        return queryBuilder().orderBy("seqOrder", true).where().eq("language", language).and().eq("targetPhraseLanguageName", targetLanguageName).query()!!
    }

    /**
     * limit 1 means at most one row is loaded just to test whether any exist.
     */
    @Throws(SQLException::class)
    fun hasAny(language: Language): Boolean {
        return queryBuilder().limit(1L).where().eq("language", language).query().isNotEmpty()
    }
}

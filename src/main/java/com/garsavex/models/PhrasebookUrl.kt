/*
 * Stores an integer kind and a URL as an ORMLite row, with the no-arg constructor ORMLite needs;
 * the kind is decoded through PhrasebookUrlType.
 */
package com.garsavex.models

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.garsavex.database.dao.PhrasebookUrlDao

@DatabaseTable(tableName = "PhrasebookUrl", daoClass = PhrasebookUrlDao::class)
class PhrasebookUrl(
        @DatabaseField
        var type: Int,

        @DatabaseField
        var url: String? = null
) {
    // used by ormlite so keep
    constructor(): this(0, null)

    /**
     * An id with no matching constant, such as the no-arg default of 0, decodes to UNKNOWN.
     */
    fun getTypeEnum(): PhrasebookUrlType {
        return PhrasebookUrlType.fromId(type)
    }

    /**
     * Both persisted fields take part here, so two rows are equal only when type and url both
     * match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PhrasebookUrl

        if (type != other.type) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }
}

/*
 * Holds one phrasebook row mapped by ORMLite. Every column is a mutable constructor property, and
 * the no-arg constructor lets ORMLite create an instance before it fills the fields. The numeric
 * type column is turned into a PhrasebookEntryType when read through getTypeEnum. Equality and
 * hashing look only at phrase, targetPhrase, fileName and type, so entries that differ only in
 * guide, language, order or normalized text count as equal.
 */
package com.garsavex.models

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.garsavex.database.dao.PhrasebookEntryDao

@DatabaseTable(tableName = "PhrasebookEntry", daoClass = PhrasebookEntryDao::class)
class PhrasebookEntry(
        @DatabaseField
        var guideId: Int,

        @DatabaseField
        var language: Language,

        @DatabaseField
        var phrase: String? = null,

        @DatabaseField
        var targetPhraseLanguage: String? = null,

        @DatabaseField
        var targetPhraseLanguageName: String? = null,

        @DatabaseField
        var targetPhrase: String? = null,

        @DatabaseField
        var fileName: String? = null,

        @DatabaseField
        var type: Int,

        @DatabaseField
        var seqOrder: Int,

        @DatabaseField
        var commonName: String? = null,

        @DatabaseField
        var phraseNormalized: String? = null,

        @DatabaseField
        var targetPhraseNormalized: String? = null

) {
    // used by ormlite so keep
    constructor() : this(
        0, Language.en, null, null, null, null, null,
            PhrasebookEntryType.UNKNOWN.id, 0, null, null,
            null)

    /**
     * Any stored id without a matching constant comes back as UNKNOWN. The no-arg constructor's
     * default of -1 also resolves to UNKNOWN.
     */
    fun getTypeEnum() : PhrasebookEntryType = PhrasebookEntryType.fromId(type)


    /**
     * This compares the same four fields that hashCode mixes, which keeps equal objects giving
     * equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means an instance of a subclass is never equal to a plain
        // PhrasebookEntry.
        if (javaClass != other?.javaClass) return false

        other as PhrasebookEntry

        if (phrase != other.phrase) return false
        if (targetPhrase != other.targetPhrase) return false
        if (fileName != other.fileName) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        // A null phrase adds 0, so entries whose nullable fields are all null differ only by type.
        var result = phrase?.hashCode() ?: 0
        result = 31 * result + (targetPhrase?.hashCode() ?: 0)
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + type
        return result
    }

    override fun toString(): String {
        return "PhrasebookEntry(guideId=$guideId, language=$language, phrase=$phrase, " +
                "targetPhraseLanguage=$targetPhraseLanguage, targetPhraseLanguageName=$targetPhraseLanguageName, " +
                "targetPhrase=$targetPhrase, fileName=$fileName, type=$type, seqOrder=$seqOrder, " +
                "commonName=$commonName, phraseNormalized=$phraseNormalized, " +
                "targetPhraseNormalized=$targetPhraseNormalized)"
    }
}

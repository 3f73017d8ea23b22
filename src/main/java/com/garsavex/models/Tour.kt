/*
 * Tour is a tour offer stored by ORMLite in the "Tour" table and built from a server-side chapter.
 * fromSsc reads one batch of facts for the chapter and parses each into a typed field, with a
 * default when a value is missing or malformed. It also reads the chapter's teaser and, when
 * needed, its wiki chapter URL. The provider getter maps the stored id back to a TourProvider.
 */
package com.garsavex.models

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.database.dao.TourDao
import java.io.Serializable
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Marking both fullTourId and language as uniqueCombo makes each provider-and-tour pair unique per
 * language rather than on its own.
 */
@DatabaseTable(daoClass = TourDao::class, tableName = "Tour")
data class Tour(

        @DatabaseField(uniqueCombo = true)
        @JvmField
        var fullTourId: String,

        @DatabaseField(uniqueCombo = true)
        @JvmField
        var language: Language,

        @DatabaseField
        @JvmField
        var providerId: Int,

        @DatabaseField
        @JvmField
        var tourId: String,

        @DatabaseField
        @JvmField
        var name: String,

        @DatabaseField
        @JvmField
        var description: String,

        @DatabaseField
        @JvmField
        var category: String? = null,

        @DatabaseField
        @JvmField
        var imageUrl: String? = null,

        @DatabaseField
        @JvmField
        var priceEurocents: Long,

        @DatabaseField
        @JvmField
        var url: String? = null,

        @DatabaseField
        @JvmField
        var durationSeconds: Long,

        @DatabaseField
        @JvmField
        var rating: Double,

        @DatabaseField
        @JvmField
        var ratingCount: Int,

        @DatabaseField
        @JvmField
        var availableLanguages: String? = null,

        @DatabaseField
        @JvmField
        var isHighlight: Boolean,

        @JvmField
        var matchedLocations: List<Int> = emptyList(),

        @JvmField
        var totalLocations: Int = 0

) : Serializable {

    /**
     * Worked example: 1250 eurocents gives 12.5 euros.
     */
    val priceEuros: Double get() = priceEurocents / 100.0

    /**
     * Ids with no matching entry resolve to TourProvider.NONE.
     */
    val provider: TourProvider get() = TourProvider.fromId(providerId)

    /**
     * Gives ORMLite the no-argument constructor it uses when loading rows, with empty strings and
     * zeros for all fields.
     */
    @Suppress("unused")
    private constructor() : this("", Language.en, TourProvider.GET_YOUR_GUIDE.id, "", "", "", "", "", 0, "", 0, 0.0, 0, "", false, emptyList(), 0)

    companion object {

        // Only these fact types are queried, so fromSsc cannot see any other fact.
        private val FACT_TYPES = listOf(
                FactType.TOUR_PROVIDER_ID.id,
                FactType.TOUR_ID.id,
                FactType.TYPE_NAME.id,
                FactType.EXT_IMAGE_URL.id,
                FactType.TOUR_PRICE_SORT_EUROCENTS.id,
                FactType.BOOKING_URL.id,
                FactType.TOUR_DURATION_SORT.id,
                FactType.EXTERNAL_RATING.id,
                FactType.NUMBER_OF_REVIEWS.id,
                FactType.TOUR_LANGUAGES.id,
                FactType.HIGHLIGHT.id
        )

        @JvmStatic
        fun fromSsc(chapter: ServerSideChapter): Tour {
            val dbHelper = DBHelperFactory.getHelper(chapter.guideId, DatabaseType.GUIDES)
            // Missing fact values become empty strings, so a present fact with a null value still
            // counts as present.
            val facts = dbHelper.factDao.findFacts(chapter as Location, chapter.language, FACT_TYPES).associateBy({ it.typeEnum }, { it.value ?: "" })

            // A missing or non-numeric provider id falls back to PLACEHOLDER_LOCAL_TOURS, id 0.
            val providerId = facts[FactType.TOUR_PROVIDER_ID]?.toIntOrNull() ?: TourProvider.PLACEHOLDER_LOCAL_TOURS.id
            // Tours without an id get a random one so the full id stays unique
            val tourId = (facts[FactType.TOUR_ID] ?: "").let { if (it.isBlank()) UUID.randomUUID().toString() else it }
            // For provider 2 and tour id "abc", fullTourId is "2-abc". The URL uses the booking
            // fact first, then the wiki chapter's URL, then "". isHighlight depends only on
            // whether the fact exists, not on its value. matchedLocations and totalLocations keep
            // their defaults.
            return Tour(
                    fullTourId = "$providerId-$tourId",
                    language = chapter.language,
                    providerId = providerId,
                    tourId = tourId,
                    name = chapter.title,
                    description = dbHelper.textsDao.getTeaser(chapter, chapter.language) ?: "",
                    category = facts[FactType.TYPE_NAME] ?: "",
                    imageUrl = facts[FactType.EXT_IMAGE_URL] ?: "",
                    priceEurocents = facts[FactType.TOUR_PRICE_SORT_EUROCENTS]?.toLongOrNull() ?: 0L,
                    url = facts[FactType.BOOKING_URL] ?: dbHelper.chapterDao.getWikiChapter(chapter, chapter.language)?.url ?: "",
                    durationSeconds = facts[FactType.TOUR_DURATION_SORT]?.toLongOrNull() ?: 0L,
                    rating = facts[FactType.EXTERNAL_RATING]?.toDoubleOrNull() ?: 0.0,
                    ratingCount = facts[FactType.NUMBER_OF_REVIEWS]?.toIntOrNull() ?: 0,
                    availableLanguages = facts[FactType.TOUR_LANGUAGES] ?: "",
                    isHighlight = facts[FactType.HIGHLIGHT] != null
            )
        }
    }
}

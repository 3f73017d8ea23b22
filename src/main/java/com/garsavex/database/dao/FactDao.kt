/*
 * Reads and updates location fact rows, keyed by guide, trip, language, location and fact type,
 * through ORMLite. The single-row lookups and the value update build their prepared statement
 * once, on first use. They bind it to SelectArg fields that every call rewrites before running the
 * statement, so setting the args always comes before the query. The multi-location and existence
 * checks build a new query on each call. getDistinctFacts runs raw SQL that joins facts to
 * locations and location paths.
 */
package com.garsavex.database.dao

import com.j256.ormlite.stmt.PreparedQuery
import com.j256.ormlite.stmt.PreparedUpdate
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTableConfig
import com.garsavex.helpers.CollectionUtils
import com.garsavex.helpers.KeySelector
import com.garsavex.models.Fact
import com.garsavex.models.FactType
import com.garsavex.models.Language
import com.garsavex.models.Location
import java.sql.SQLException

class FactDao : TwBaseDao<Fact, Void> {

    /**
     * Each cached statement is built on first use and then reused. It refers to the SelectArg
     * fields below, so changing those args changes what later runs of it match.
     */
    private var mFactValueExistsQuery: PreparedQuery<Fact>? = null
    private var mExtractFactValueQuery: PreparedQuery<Fact>? = null
    private var mQueryFactValuesOrderedByValue: PreparedQuery<Fact>? = null
    private var mQueryFactValuesOrdered: PreparedQuery<Fact>? = null
    private var mUpdateFactValueByType: PreparedUpdate<Fact>? = null
    /**
     * These argument holders are shared by all cached statements. Each method sets every arg its
     * statement reads before running it.
     */
    private val mFactValueArg = SelectArg()
    private val mFactTypeIdArg = SelectArg()
    private val mLocationIdArg = SelectArg()
    private val mGuideIdArg = SelectArg()
    private val mLanguageArg = SelectArg()
    private val mTripIdArg = SelectArg()

    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, dataClass: Class<Fact>) : super(connectionSource, dataClass)
    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, tableConfig: DatabaseTableConfig<Fact>) : super(connectionSource, tableConfig)

    /**
     * Reports whether a guide-level fact exists for the location, language and type. tripId is
     * fixed to the literal 0, so trip-specific facts are ignored and mTripIdArg is not needed
     * here.
     */
    @Throws(SQLException::class)
    fun factExists(locationId: Int, guideId: Int, language: Language, factTypeId: Int): Boolean {

        mGuideIdArg.setValue(guideId)
        mLocationIdArg.setValue(locationId)
        mFactTypeIdArg.setValue(factTypeId)
        mLanguageArg.setValue(language)

        if (mFactValueExistsQuery == null) {

            // Selecting one column with limit 1 keeps the existence check to at most one small
            // row.
            mFactValueExistsQuery = queryBuilder().limit(1L).selectColumns("guideId").where()
                    .eq("guideId", mGuideIdArg)
                    .and().eq("tripId", 0)
                    .and().eq("language", mLanguageArg)
                    .and().eq("locationId", mLocationIdArg)
                    .and().eq("typeId", mFactTypeIdArg).prepare()
        }

        return query(mFactValueExistsQuery!!).isNotEmpty()
    }

    /**
     * Returns the first fact that matches the full key, including the location's trip, or null
     * when no fact matches.
     */
    @Throws(SQLException::class)
    fun findFact(location: Location, language: Language, type: FactType): Fact? {

        mGuideIdArg.setValue(location.guideId)
        mTripIdArg.setValue(location.tripId)
        mLocationIdArg.setValue(location.locationId)
        mFactTypeIdArg.setValue(type.id)
        mLanguageArg.setValue(language)

        if (mExtractFactValueQuery == null) {
            mExtractFactValueQuery = queryBuilder().where()
                    .eq("guideId", mGuideIdArg)
                    .and().eq("tripId", mTripIdArg)
                    .and().eq("language", mLanguageArg)
                    .and().eq("locationId", mLocationIdArg)
                    .and().eq("typeId", mFactTypeIdArg)
                    .prepare()
        }

        return queryForFirst(mExtractFactValueQuery!!)
    }

    /**
     * Built fresh on each call, because typeId is matched against a list of any length rather than
     * a single bound value.
     */
    @Throws(SQLException::class)
    fun findFacts(location: Location, language: Language, types: List<Int>): List<Fact> {
        return queryBuilder()
                .where()
                .eq("locationId", location.locationId)
                .and()
                .eq("guideId", location.guideId)
                .and()
                .eq("tripId", location.tripId)
                .and()
                .eq("language", language)
                .and()
                .`in`("typeId", types)
                .query()
    }

    /**
     * Fetches the guide-level facts (tripId 0) for many locations in a single query, then groups
     * them by each fact's locationId. For example, facts of types 1 and 2 for locations 5 and 9
     * come back as lists under keys 5 and 9.
     */
    @Throws(SQLException::class)
    fun findFacts(locations: List<Location>, guideId: Int, language: Language, types: List<Int>): Map<Int, List<Fact>> {
        // The list is presized to the number of locations, since it holds exactly one id per
        // location.
        val locIds = ArrayList<Int>(locations.size)

        locations.mapTo(locIds) { it.locationId }

        return CollectionUtils.groupBy(queryBuilder()
                .where()
                .`in`("locationId", locIds)
                .and()
                .eq("guideId", guideId)
                .and()
                .eq("tripId", 0)
                .and()
                .eq("language", language)
                .and()
                .`in`("typeId", types)
                .query(), KeySelector { fact: Fact -> fact.locationId })
    }

    /**
     * Same key as findFact, but returns every matching row sorted by value ascending.
     */
    @Throws(SQLException::class)
    fun getFactsOrderedByValue(location: Location, language: Language, type: FactType): List<Fact> {

        mGuideIdArg.setValue(location.guideId)
        mTripIdArg.setValue(location.tripId)
        mLocationIdArg.setValue(location.locationId)
        mFactTypeIdArg.setValue(type.id)
        mLanguageArg.setValue(language)

        if (mQueryFactValuesOrderedByValue == null) {
            mQueryFactValuesOrderedByValue = queryBuilder().orderBy("value", true).where()
                    .eq("guideId", mGuideIdArg)
                    .and().eq("tripId", mTripIdArg)
                    .and().eq("language", mLanguageArg)
                    .and().eq("locationId", mLocationIdArg)
                    .and().eq("typeId", mFactTypeIdArg)
                    .prepare()
        }

        return query(mQueryFactValuesOrderedByValue!!)
    }

    /**
     * Filters only on location, guide and language, so it returns facts of every type and every
     * trip id, sorted by seqOrder.
     */
    @Throws(SQLException::class)
    fun getFactsOrdered(location: Location, language: Language): List<Fact> {

        mGuideIdArg.setValue(location.guideId)
        mTripIdArg.setValue(location.tripId)
        mLocationIdArg.setValue(location.locationId)
        mLanguageArg.setValue(language)

        if (mQueryFactValuesOrdered == null) {
            mQueryFactValuesOrdered = queryBuilder().orderBy("seqOrder", true).where()
                    .eq("locationId", mLocationIdArg)
                    .and().eq("guideId", mGuideIdArg)
                    .and().eq("language", mLanguageArg)
                    .prepare()
        }

        return query(mQueryFactValuesOrdered!!)
    }

    /**
     * Writes value into every row that matches the full key and returns the number of rows
     * changed. When no fact exists it returns 0 and inserts nothing.
     */
    @Throws(SQLException::class)
    fun updateFactValue(location: Location, language: Language,
                        value: String?, type: FactType): Int {

        mGuideIdArg.setValue(location.guideId)
        mTripIdArg.setValue(location.tripId)
        mLocationIdArg.setValue(location.locationId)
        mFactTypeIdArg.setValue(type.id)
        mLanguageArg.setValue(language)
        mFactValueArg.setValue(value)

        if (mUpdateFactValueByType == null) {
            val updateBuilder = updateBuilder()
            updateBuilder.where()
                    .eq("guideId", mGuideIdArg)
                    .and().eq("tripId", mTripIdArg)
                    .and().eq("language", mLanguageArg)
                    .and().eq("locationId", mLocationIdArg)
                    .and().eq("typeId", mFactTypeIdArg)

            // The new value is bound through a SelectArg, so the cached update picks up each
            // call's value.
            updateBuilder.updateColumnValue("value", mFactValueArg)

            mUpdateFactValueByType = updateBuilder.prepare()
        }

        return update(mUpdateFactValueByType!!)
    }

    /**
     * Returns one fact per distinct value and type pair across the chosen locations, sorted by
     * value. guideId, language and the id lists are written into the SQL text, while the path is
     * bound. An empty factTypes drops the type filter. The guide's own location (locationId equal
     * to guideId) is always excluded, and only locations whose categorySubId is in locationTypes
     * are kept.
     */
    @Throws(SQLException::class)
    fun getDistinctFacts(guideId: Int, language: Language,
                         path: String, descendPath: Boolean,
                         factTypes: Collection<Int> = emptyList(), locationTypes: Collection<Int>): List<Fact> {

        // There are three path cases. A path of "/guideId/" takes the whole guide; with
        // descendPath false, only locations whose path equals path are taken. With descendPath
        // true, paths are matched case-insensitively between path and path + ":". For example,
        // "/12/40/" matches "/12/40/" and "/12/40/77/", because '/' and the digits sort before
        // ':'.
        val query =
                "SELECT lf.*\n" +
                        "FROM LocationFacts lf\n" +
                        "JOIN Location l\n" +
                        "ON lf.locationId = l.locationId\n" +
                        "AND lf.guideId = $guideId\n" +
                        "AND lf.language = '$language'\n" +
                        (if (factTypes.isNotEmpty()) "AND lf.typeId IN (${factTypes.joinToString(",")})\n" else "") +

                        (if ("/$guideId/" == path)
                            "WHERE l.guideId =\n$guideId\n"
                        else if (!descendPath)
                            "WHERE l.locationId IN( \n" +
                                    "SELECT lp.locationId FROM LocationPath lp\n" +
                                    "WHERE lp.guideId = $guideId\n" +
                                    "AND lp.path = ?)\n" +
                                    "AND l.guideId =\n$guideId\n"
                        else
                            "JOIN LocationPath lp\n" +
                                    "ON l.guideId =\n$guideId\n" +
                                    "AND l.locationId = lp.locationId\n" +
                                    "AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n" +
                                    "WHERE l.guideId =\n$guideId\n") +
                        "AND l.locationId <> $guideId\n" +
                        "AND l.categorySubId IN (${locationTypes.joinToString(",")})\n" +
                        "GROUP BY lf.value, lf.typeId\n" +
                        "ORDER BY lf.value ASC;"

        // path values are bound as arguments in the order of their placeholders
        val pathArgs = if ("/$guideId/" == path) emptyArray<String>()
        else if (!descendPath) arrayOf(path)
        else arrayOf(path, "$path:")
        // rawRowMapper turns each lf.* row into a Fact, and results collects all rows into a list.
        return queryRaw(query, rawRowMapper, *pathArgs).results
    }

    /**
     * Returns true only when the guide has at least one TOUR_ID fact and at least one
     * TOUR_PROVIDER_ID fact in the language. Because of &&, the second query runs only when the
     * first finds a row.
     */
    @Throws(SQLException::class)
    fun toursHaveIdAndProvider(guideId: Int, language: Language): Boolean {

        return queryBuilder().limit(1L).selectColumns("locationId", "guideId", "tripId", "language").where()
                .eq("guideId", guideId)
                .and().eq("language", language)
                .and().eq("typeId", FactType.TOUR_ID.id).countOf() != 0L &&

                queryBuilder().limit(1L).selectColumns("locationId", "guideId", "tripId", "language").where()
                        .eq("guideId", guideId)
                        .and().eq("language", language)
                        .and().eq("typeId", FactType.TOUR_PROVIDER_ID.id).countOf() != 0L
    }
}

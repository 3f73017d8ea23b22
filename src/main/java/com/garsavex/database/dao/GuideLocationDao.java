/*
 * Reads guide locations from the database through ORMLite, either with builder queries bound to a
 * guide id and language or with raw SQL assembled as text and run through queryRaw with the DAO's
 * raw row mapper. Two lookups reuse prepared statements that share SelectArg fields, so they are
 * synchronized and set the arguments before running the statement. The main listing method joins
 * Location with its per-language LocationLanguage row and optionally a LocationPath subtree and
 * LocationFacts rows, then filters, groups by location, sorts and pages; two wrappers call into
 * it. Each raw query collects its '?' values in a list whose order must match the placeholders in
 * the SQL text.
 */
package com.garsavex.database.dao;

import android.location.Location;
import android.os.Build;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.filtering.DurationRangeFactFilterOption;
import com.garsavex.helpers.filtering.FactFilterOption;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceSortCriterion;
import com.garsavex.helpers.filtering.PriceRangeFactFilterOption;
import com.garsavex.helpers.filtering.TextFactFilterOption;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeGroupLabel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data provider for GuideLocations.<br>
 * Call {@link #getFilteredAndOrderedLocations(Guide, Location, PlaceSortCriterion, boolean, Set, String, boolean, String, boolean, long, long, BoundingBox)} for the main data.
 */
public class GuideLocationDao extends TwBaseDao<GuideLocation, Void> {

    /**
     * Bound values for the cached prepared statements; each call overwrites them before executing,
     * and the guide-id and language arguments are shared by both cached queries.
     */
    private final SelectArg mGuideIdArg = new SelectArg();
    private final SelectArg mLanguageArg = new SelectArg();
    private final SelectArg mLocationIdArg = new SelectArg();

    /**
     * Built on the first id lookup and reused afterwards; only the SelectArg values change between
     * calls.
     */
    private PreparedQuery<GuideLocation> mQueryLocationWithId;
    /**
     * Built on the first count call and reused; only the guide id and language arguments change.
     */
    private PreparedQuery<GuideLocation> mQueryLocationsWithImageByGuideId;

    public GuideLocationDao(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, GuideLocation.class);
    }

    public GuideLocationDao(final ConnectionSource connectionSource, final DatabaseTableConfig<GuideLocation> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Counts this guide's rows in the given language that have an image, reusing one prepared
     * count query across calls. Like the id lookup, it is synchronized because it writes the shared
     * arguments.
     */
    public synchronized long getNumberOfLocationsWithImage(final int pGuideId, final Language pLanguage) throws SQLException {
        mGuideIdArg.setValue(pGuideId);
        mLanguageArg.setValue(pLanguage);
        // Arguments are set before this lazy build, so even the first run sees the current values.
        if (mQueryLocationsWithImageByGuideId == null) {
            mQueryLocationsWithImageByGuideId = queryBuilder().setCountOf(true)
                    .selectColumns("guideId", "language", "hasImage")
                    .where()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("language", mLanguageArg).and()
                    .eq("hasImage", true)
                    .prepare();
        }
        // Returns a row count because setCountOf(true) turns the statement into a COUNT query.
        return countOf(mQueryLocationsWithImageByGuideId);
    }

    public List<GuideLocation> getOrderedAttractionsWithImage(final int pGuideId, final Language pLanguage,
                                                              final long pMaxNumberOfResults) throws SQLException {
        final QueryBuilder<GuideLocation, Void> queryBuilder = queryBuilder();
        // A limit of zero or less leaves the number of results unbounded.
        if (pMaxNumberOfResults > 0) {
            queryBuilder.limit(pMaxNumberOfResults);
        }
        // Highest score first; the category is fixed to the attractions group and only rows with
        // an image qualify.
        final Where<GuideLocation, Void> where = queryBuilder.orderBy("score", false).where();
        return where.eq("guideId", pGuideId).and()
                .eq("language", pLanguage).and()
                .eq("categoryId", LocationTypeGroupLabel.ATTRACTIONS.id).and()
                .eq("hasImage", true).query();
    }

    public List<GuideLocation> getRankedGuideLocationsForTypes(final Guide pGuide,
                                                               final Set<LocationTypeFilterOption> locationTypeOptions,
                                                               final boolean pValidIdRangeOnly,
                                                               final long pMaxNumberOfResults, final BoundingBox pSelectionArea) throws SQLException {
        // The root path "/<guideId>/" skips the path join, a null location and empty query text
        // drop the distance column and the name search, sorting is by score descending, and offset
        // 0 adds no OFFSET. For guide 42 the path is "/42/".
        return getFilteredAndOrderedLocations(pGuide, null, PlaceSortCriterion.POPULARITY, false,
                locationTypeOptions, "/" + pGuide.getGuideId() + "/", false, "", pValidIdRangeOnly, pMaxNumberOfResults, 0L, pSelectionArea);
    }

    public List<GuideLocation> getGuideLocationsForIds(final Guide pGuide,
                                                       final Collection<Integer> pLocationIds,
                                                       final Collection<Integer> pTypeIds,
                                                       final long pMaxNumberOfResults,
                                                       final BoundingBox pSelectionArea) throws SQLException {

        // groupBy collapses several rows of the same location into one; the limit is always
        // applied with the given value.
        QueryBuilder<GuideLocation, Void> queryBuilder = queryBuilder()
                .groupBy("locationId")
                .limit(pMaxNumberOfResults);

        // All conditions are ANDed: location id and type id must be in the given collections, and
        // the guide and language must match.
        Where<GuideLocation, Void> where = queryBuilder.where()
                .in("locationId", pLocationIds).and()
                .in("categorySubId", pTypeIds).and()
                .eq("guideId", pGuide.getLocationId()).and()
                .eq("language", pGuide.getLanguage());

        // BETWEEN includes both bounds, so locations on the box edge are kept.
        if (pSelectionArea != null) {
            where.and().between("latitude", pSelectionArea.getMinimumLatitude(), pSelectionArea.getMaximumLatitude())
                    .and().between("longitude", pSelectionArea.getMinimumLongitude(), pSelectionArea.getMaximumLongitude());
        }

        return queryBuilder.query();
    }

    /**
     * Get {@link GuideLocation} with a particular id.
     *
     * @param pGuide    The current guide.
     * @param pLocation The id of the location.
     * @return The {@link GuideLocation}.
     */
    public GuideLocation getGuideLocationWithId(final Guide pGuide, final int pLocation) throws SQLException {
        // Reorders the arguments into location id, guide id and language for the synchronized
        // overload.
        return getGuideLocationWithId(pLocation, pGuide.getGuideId(), pGuide.getLanguage());
    }

    /**
     * Synchronized because the three shared SelectArgs are set and then read by the same
     * statement; interleaved calls could run one lookup with another call's values.
     */
    public synchronized GuideLocation getGuideLocationWithId(final int pLocationId,
                                                             final int pGuideId,
                                                             final Language pLanguage) throws SQLException {
        mGuideIdArg.setValue(pGuideId);
        mLanguageArg.setValue(pLanguage);
        mLocationIdArg.setValue(pLocationId);
        if (mQueryLocationWithId == null) {
            mQueryLocationWithId = queryBuilder().where()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("language", mLanguageArg).and()
                    .eq("locationId", mLocationIdArg)
                    .prepare();
        }
        // Returns the first matching row, or null when no row matches.
        return queryForFirst(mQueryLocationWithId);
    }

    /**
     * Get a list of {@link GuideLocation}s for a search by name.
     *
     * @param pGuide              The current guide.
     * @param pLocation           The current location.
     * @param pSearchText         The text by which to search {@link GuideLocation}s.
     * @param pMaxNumberOfResults The maximum number of results that should be returned.
     * @return The list of {@link GuideLocation}s.
     */
    public List<GuideLocation> getFilteredRankedGuideLocationsByDistance(final Guide pGuide,
                                                                         final Location pLocation,
                                                                         final String pSearchText, final long pMaxNumberOfResults)
            throws SQLException {
        final int guideId = pGuide.getGuideId();
        final Language language = pGuide.getLanguage();
        final List<Integer> locationIds = new ArrayList<>();
        // Wildcards on both sides make a substring match; "park" becomes "%park%".
        final String searchText = "%" + pSearchText + "%";
        final List<String> queryArgs = new ArrayList<>();

        // On API levels above KITKAT_WATCH, other names, the native name and the address facts are
        // searched too; on older devices only the localized name is matched and the facts join is
        // left out.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            locationIds.add(FactType.OTHER_NAMES.id);
            locationIds.add(FactType.NATIVE_NAME.id);
            locationIds.add(FactType.ADDRESS.id);
        }

        // scoreByDistance divides the location score by the Manhattan distance in degrees from the
        // given position; a score of 10 at 0.5° latitude and 1.5° longitude away gives 10 / 2.0 =
        // 5. Coordinates and guide id are written into the text; only the search pattern is bound.
        String query =
                "SELECT l.*, ll.name as name, ll.categorySubName as categorySubName"
                        + ", ll.language as language, l.score / (abs("
                        + pLocation.getLatitude() + " - latitude) + abs(" + pLocation.getLongitude() + " - longitude"
                        + ")) as scoreByDistance " +
                        "FROM Location l " +
                        "JOIN LocationLanguage ll " +
                        "ON ll.locationId = l.locationId " +
                        "AND ll.guideId = " + guideId + " " +
                        "AND ll.language = '" + language + "' ";

        // A LEFT JOIN keeps locations that have none of these facts, so they can still match by
        // name alone.
        if (!locationIds.isEmpty()) {
            query += "LEFT JOIN LocationFacts lf " +
                    "ON lf.locationId = l.locationId " +
                    "AND lf.guideId = " + guideId + " " +
                    "AND lf.language = '" + language + "' " +
                    "AND lf.typeId IN (" + StringUtils.join(locationIds, ',') + ") ";
        }
        // Only ids from 1 to 999999999 are kept; the opening parenthesis is closed after the
        // optional fact condition.
        query += "WHERE l.guideId = " + pGuide.getGuideId() + " " +
                "AND ll.language = '" + language + "' " +
                "AND l.locationId > 0 AND l.locationId < " + 1000000000 + " " +
                "AND (name LIKE ? ";

        // The first placeholder binds the name pattern.
        queryArgs.add(searchText);

        // The second placeholder exists only with the facts join and binds the same pattern
        // against fact values.
        if (!locationIds.isEmpty()) {
            query += "OR lf.value LIKE ? ";
            queryArgs.add(searchText);
        }

        // Grouping undoes the extra rows the LEFT JOIN adds for each matching fact; the best score
        // per distance comes first.
        query += ") GROUP BY l.locationId ORDER BY scoreByDistance DESC " +
                "LIMIT " + pMaxNumberOfResults + ";";

        // Bound values are passed as strings in placeholder order.
        return queryRaw(query, getRawRowMapper(), CollectionUtils.toArray(queryArgs, String.class)).getResults();
    }

    public List<GuideLocation> getFilteredAndOrderedLocations(final Guide pGuide,
                                                              final Location pLocation,
                                                              final PlaceSortCriterion pSortCriterion, final boolean pAscending,
                                                              final Set<LocationTypeFilterOption> pLocationTypeOptions,
                                                              final String pPath,
                                                              final boolean pUseMoreBetaFeatures,
                                                              final String pQueryText,
                                                              final boolean pValidIdRangeOnly,
                                                              final long pMaxNumberOfResults,
                                                              final long pResultOffset
    ) throws SQLException {

        // Same listing with no bounding box.
        return getFilteredAndOrderedLocations(pGuide, pLocation, pSortCriterion, pAscending, pLocationTypeOptions, pPath, pUseMoreBetaFeatures,
                pQueryText, pValidIdRangeOnly, pMaxNumberOfResults, pResultOffset, null);
    }


    /**
     * Get a list of {@link GuideLocation}s for a search by name.
     *
     * @param pGuide                The current guide.
     * @param pLocation             The current location.
     * @param pSortCriterion        The sort criterion to use.
     * @param pAscending            If locations should be ordered ascending or not.
     * @param pLocationTypeOptions  The {@link LocationTypeFilterOption}s to apply.
     * @param pPath                 The absolute path within the guide.
     * @param pUseMoreBetaFeatures  Whether to use new (atm betafeatures) mechanisms.
     * @param pQueryText            The text by which to search {@link GuideLocation}s.
     * @param pValidIdRangeOnly     If true, only locations with ids between 0 and 1000000000 (exclusive) will be considered.
     * @param pMaxNumberOfResults   The maximum number of results that should be returned. May be `0`, if unlimited results are desired.
     * @param pResultOffset         The number of rows to skip before starting to return rows from the query.
     * @param pBounds               The bounding area into which the result locations must fit. May be `null`, if no boundary is given.
     * @return The list of {@link GuideLocation}s.
     */
    public List<GuideLocation> getFilteredAndOrderedLocations(final Guide pGuide,
                                                              final Location pLocation,
                                                              final PlaceSortCriterion pSortCriterion, final boolean pAscending,
                                                              final Set<LocationTypeFilterOption> pLocationTypeOptions,
                                                              final String pPath,
                                                              final boolean pUseMoreBetaFeatures,
                                                              final String pQueryText,
                                                              final boolean pValidIdRangeOnly,
                                                              final long pMaxNumberOfResults,
                                                              final long pResultOffset,
                                                              final BoundingBox pBounds)
            throws SQLException {

        final int guideId = pGuide.getGuideId();
        final Language language = pGuide.getLanguage();
        final StringBuilder query = new StringBuilder();
        final List<Integer> locationIds = new ArrayList<>();
        final List<Integer> searchIds = new ArrayList<>();
        // Fact types used by any filter option; the Set gives each type a single join below.
        final Set<Integer> factIds = new HashSet<>();
        for (final LocationTypeFilterOption option : pLocationTypeOptions) {
            // Maps each fact filter of this location type to its fact type id.
            factIds.addAll(CollectionUtils.map(option.factTypeToOptions, new Mapper<FactFilterOption, Integer>() {
                @Override
                public Integer apply(final FactFilterOption pValue) {
                    return pValue.getFactType();
                }
            }));
        }

        final PlaceSortCriterion sortCriterion = pSortCriterion;
        // A fact type other than UNKNOWN is added to the shared facts join.
        final FactType sortFactType = sortCriterion.factType;
        final boolean hasSearchTerm = pQueryText != null && !pQueryText.isEmpty();
        final String searchText = "%" + pQueryText + "%";
        // Holds a value for each '?' in the order it appears in the SQL: path bounds first, then
        // search patterns, then text-filter values.
        final List<String> queryArgs = new ArrayList<>();

        query.append("SELECT l.*,\n");
        query.append("ll.").append("name").append(" as ").append("name").append(",\n");
        query.append("ll.").append("categorySubName")
                .append(" as ").append("categorySubName").append(",\n");
        // The language column is a literal taken from the guide rather than read from the joined
        // row.
        query.append("'").append(language).append("' as ").append("language").append("\n");

        if (sortFactType != FactType.UNKNOWN) {
            locationIds.add(sortFactType.id);
        }
        // The distance column is only selected when sorting by DISTANCE with a known location. If
        // pLocation is null, the ORDER BY uses the score instead.
        if (sortCriterion == PlaceSortCriterion.DISTANCE && pLocation != null) {
            query.append(",abs(").append(pLocation.getLatitude()).append(" - ")
                    .append("latitude").append(") + abs(")
                    .append(pLocation.getLongitude()).append(" - ")
                    .append("longitude").append(") as ")
                    .append("distance").append("\n");
        }
        // Alternate names are searched only with search text on API levels above KITKAT_WATCH;
        // their ids go both into the shared join and into the search condition.
        if (hasSearchTerm && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            searchIds.add(FactType.OTHER_NAMES.id);
            searchIds.add(FactType.NATIVE_NAME.id);
            locationIds.addAll(searchIds);
        }

        query.append("FROM Location l\n");
        query.append("JOIN LocationLanguage ll\n");
        query.append("ON ll.locationId = l.locationId\n");
        query.append("AND ll.guideId = ").append(guideId).append("\n");
        query.append("AND ll.language = '").append(language).append("'\n");
        // The guide's root path "/<guideId>/" covers the whole guide, so no path restriction is
        // added.
        if (!pPath.equals("/" + guideId + "/")) {
            if (pUseMoreBetaFeatures) {
                // BETWEEN pPath and pPath + ":" keeps pPath itself and paths that continue with a
                // character sorting before ':', such as digits or '/'. With pPath "/5/7/",
                // "/5/7/9/" matches but "/5/8/" does not; COLLATE NOCASE ignores case.
                query.append("JOIN LocationPath lp\n");
                query.append("ON l.locationId = lp.locationId\n");
                query.append("AND l.guideId = ").append(guideId).append("\n");
                query.append("AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n");
                queryArgs.add(pPath);
                queryArgs.add(pPath + ":");
            } else {
                // Without beta features only locations whose path equals pPath exactly are kept;
                // the condition extends the ON clause of the language join.
                query.append("AND l.locationId IN (");
                query.append("SELECT locationId\n");
                query.append("FROM LocationPath\n");
                query.append("WHERE guideId = ").append(guideId);
                query.append(" AND path = ?)\n");
                queryArgs.add(pPath);
            }
        }
        // One LEFT JOIN aliased lf carries the sort and search fact types; locations without those
        // facts still appear.
        if (!locationIds.isEmpty()) {
            query.append("LEFT JOIN LocationFacts lf\n");
            query.append("ON lf.locationId = l.locationId\n");
            query.append("AND lf.guideId = ").append(guideId).append("\n");
            query.append("AND lf.language = '").append(language).append("'\n");
            query.append("AND lf.typeId IN (")
                    .append(StringUtils.join(locationIds, ','))
                    .append(")\n");
        }
        // Each filter fact type gets its own LEFT JOIN named lf plus the type id, so type 7
        // becomes lf7 and conditions on different facts test different LocationFacts rows.
        if (!factIds.isEmpty()) {
            for (final Integer typeId : factIds) {
                query.append("LEFT JOIN LocationFacts lf").append(typeId).append("\n");
                query.append("ON lf").append(typeId).append(".locationId = l.locationId\n");
                query.append("AND lf").append(typeId).append(".guideId = ").append(guideId).append("\n");
                query.append("AND lf").append(typeId).append(".language = '").append(language).append("'\n");
                query.append("AND lf").append(typeId).append(".typeId = ").append(typeId).append("\n");
            }
        }

        // The guide's own row, whose location id equals the guide id, is never listed.
        query.append("WHERE l.guideId =\n").append(guideId).append("\n");
        query.append("AND l.locationId <> ").append(guideId).append("\n");

        if (pValidIdRangeOnly) {
            query.append("AND l.locationId > 0").append("\n");
            query.append("AND l.locationId < ").append(1000000000).append("\n");
        }

        if (pQueryText != null && !pQueryText.isEmpty()) {
            query.append("AND (ll.name LIKE ?\n");
            queryArgs.add(searchText);
            // Fact values are matched only on shared-join rows of a search type, since that join
            // may also hold the sort fact.
            if (!searchIds.isEmpty()) {
                query.append("OR (lf.typeId IN (");
                query.append(StringUtils.join(searchIds, ','));
                query.append(") AND lf.value LIKE ?)\n");
                queryArgs.add(searchText);
            }
            query.append(")\n");
        }
        // Options are ORed and each option's fact filters are ANDed. Type 3 without facts plus
        // type 5 with a text filter on fact 7 for "a","b" gives "(l.categorySubId = 3) OR
        // (l.categorySubId = 5 AND ((lf7.value IN(?,?))))" with "a" and "b" bound.
        if (!pLocationTypeOptions.isEmpty()) {
            query.append("AND (\n");
            // Combine filter options with logical OR.
            boolean isFirst = false;
            // isFirst starts false and is set after the first option, so "OR" goes before every
            // option except the first.
            for (final LocationTypeFilterOption locationTypeOption : pLocationTypeOptions) {
                if (isFirst) {
                    query.append("\nOR ");
                } else {
                    isFirst = true;
                }
                query.append("(l.").append("categorySubId").append(" = ").append(locationTypeOption.locationTypeId);

                // An option without fact filters closes its parenthesis here and skips the AND
                // group.
                if (locationTypeOption.factTypeToOptions.isEmpty()) {
                    query.append(")");
                    continue;
                } else {
                    query.append(" AND (\n");
                }

                // Combine fact filter options with logical AND.
                boolean isFirstOption = false;
                for (final FactFilterOption factFilterOption : locationTypeOption.factTypeToOptions) {
                    if (isFirstOption) {
                        query.append("\nAND ");
                    } else {
                        isFirstOption = true;
                    }

                    // A text filter matches any of its listed values exactly, with one placeholder
                    // per value.
                    if (factFilterOption instanceof TextFactFilterOption) {
                        final TextFactFilterOption textFactFilterOption = (TextFactFilterOption) factFilterOption;

                        // Add braces for complete `AND` statement.
                        query.append("(")

                                // Filter condition.
                                .append("lf").append(factFilterOption.getFactType())
                                .append(".value IN(")
                                .append(StringUtils.join(Collections.nCopies(textFactFilterOption.getValues().size(), "?"), ','))
                                .append(")")

                                // Close braces for complete `AND` statement.
                                .append(")");
                        // Values are added right after their placeholders are written, keeping
                        // queryArgs in step with the SQL.
                        queryArgs.addAll(textFactFilterOption.getValues());
                    } else if (factFilterOption instanceof PriceRangeFactFilterOption) {
                        // Price bounds are written into the SQL, not bound; the fact value is cast
                        // to an integer and compared inclusively in eurocents.
                        final PriceRangeFactFilterOption priceRangeFactFilterOption = (PriceRangeFactFilterOption) factFilterOption;

                        // Add braces for complete `AND` statement.
                        query.append("(")

                                // Filter condition.
                                .append("CAST(lf").append(factFilterOption.getFactType())
                                .append(".value AS INTEGER)")
                                .append(" BETWEEN ")
                                .append(priceRangeFactFilterOption.getMinEurocents())
                                .append(" AND ")
                                .append(priceRangeFactFilterOption.getMaxEurocents())

                                // Close braces for complete `AND` statement.
                                .append(")");
                    } else if (factFilterOption instanceof DurationRangeFactFilterOption) {
                        // Duration bounds are in seconds and compared the same way.
                        final DurationRangeFactFilterOption durationRangeFactFilterOption = (DurationRangeFactFilterOption)
                                factFilterOption;

                        // Add braces for complete `AND` statement.
                        query.append("(")

                                // Filter condition.
                                .append("CAST(lf").append(factFilterOption.getFactType())
                                .append(".value AS INTEGER)")
                                .append(" BETWEEN ")
                                .append(durationRangeFactFilterOption.getMinSeconds())
                                .append(" AND ")
                                .append(durationRangeFactFilterOption.getMaxSeconds())

                                // Close braces for complete `AND` statement.
                                .append(")");
                    }
                }
                // Closes the AND group and then the option's parenthesis.
                query.append("\n)\n)\n");
            }
            query.append(")\n");
        }

        // Restrict to the selected location types.
        if (!pLocationTypeOptions.isEmpty()) {
            // Repeats the chosen types as an IN list; options for types 3 and 5 add "AND
            // l.categorySubId IN (3,5)".
            query.append("AND l.").append("categorySubId").append(" IN (");
            query.append(
                    StringUtils.join(
                            CollectionUtils.map(
                                    pLocationTypeOptions,
                                    new Mapper<LocationTypeFilterOption, Integer>() {
                                        @Override
                                        public Integer apply(LocationTypeFilterOption locationTypeOption) {
                                            return locationTypeOption.locationTypeId;
                                        }
                                    }
                            ),
                            ","
                    )
            );
            query.append(")\n");
        }

        // Inclusive latitude and longitude ranges of the box.
        if (pBounds != null) {
            query.append("AND ").append("l.").append("latitude")
                    .append(" BETWEEN ").append(pBounds.getMinimumLatitude())
                    .append(" AND ").append(pBounds.getMaximumLatitude()).append("\n");
            query.append("AND ").append("l.").append("longitude")
                    .append(" BETWEEN ").append(pBounds.getMinimumLongitude())
                    .append(" AND ").append(pBounds.getMaximumLongitude()).append("\n");
        }

        // Grouping removes duplicates from joins that return several fact or path rows per
        // location.
        query.append("GROUP BY l.locationId\n");
        query.append("ORDER BY ");

        switch (sortCriterion) {
            case POPULARITY:
                query.append("l." + "score").append(" ");
                break;
            case DISTANCE:
                query.append(pLocation != null ? "distance" : "l." + "score").append(" ");
                break;
            case ALPHABET:
                // Alphabetical order compares names case-insensitively.
                query.append("ll." + "name").append(" COLLATE NOCASE ");
                break;
        }
        // The direction applies to whichever sort key was written above.
        query.append(pAscending ? "ASC\n" : "DESC\n");
        // Zero means unlimited. An OFFSET needs a LIMIT, so -1 (no limit) is used then.
        if (pMaxNumberOfResults != 0) {
            query.append("LIMIT ").append(pMaxNumberOfResults).append("\n");
        } else if (pResultOffset != 0) {
            query.append("LIMIT -1\n");
        }
        if (pResultOffset != 0) {
            query.append("OFFSET ").append(pResultOffset);
        }
        query.append(";");

        // Placeholders are bound in list order, and rows are mapped with the DAO's raw row mapper.
        return queryRaw(query.toString(), getRawRowMapper(), CollectionUtils.toArray(queryArgs, String.class))
                .getResults();
    }

    /**
     * Counts locations of a guide and language under a path, optionally limited to type ids, using
     * the same path rules as the listing query but no facts, search or bounds.
     */
    public long getPathAndTypeLocationCount(final String pPath,
                                            final boolean pUseMoreBetaFeatures,
                                            final List<Integer> pLocationTypeIds,
                                            final int pGuideId,
                                            final Language pLanguage)
            throws SQLException {

        final StringBuilder query = new StringBuilder();
        final List<String> queryArgs = new ArrayList<>();

        // DISTINCT keeps a location from being counted twice when the path join yields several
        // rows for it.
        query.append("SELECT COUNT(distinct l.locationId)\n");
        query.append("FROM Location l\n");
        query.append("JOIN LocationLanguage ll\n");
        query.append("ON ll.locationId = l.locationId\n");
        query.append("AND ll.guideId = ").append(pGuideId).append("\n");
        query.append("AND ll.language = '").append(pLanguage).append("'\n");
        if (!pPath.equals("/" + pGuideId + "/")) {
            if (pUseMoreBetaFeatures) {
                query.append("JOIN LocationPath lp\n");
                query.append("ON l.locationId = lp.locationId\n");
                query.append("AND l.guideId = ").append(pGuideId).append("\n");
                query.append("AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n");
                queryArgs.add(pPath);
                queryArgs.add(pPath + ":");
            } else {
                query.append("AND l.locationId IN (");
                query.append("SELECT locationId\n");
                query.append("FROM LocationPath\n");
                query.append("WHERE guideId = ").append(pGuideId);
                query.append(" AND path = ?)\n");
                queryArgs.add(pPath);
            }
        }

        query.append("WHERE l.guideId =\n").append(pGuideId).append("\n");
        query.append("AND l.locationId <> ").append(pGuideId).append("\n");

        // An empty list adds no type restriction, so all types are counted.
        if (!pLocationTypeIds.isEmpty()) {
            query.append("AND l.").append("categorySubId").append(" IN (");
            query.append(
                    StringUtils.join(pLocationTypeIds, ","));
            query.append(")\n");
        }

        query.append(";");

        // queryRawValue returns the single number in the result's first column.
        return queryRawValue(query.toString(), CollectionUtils.toArray(queryArgs, String.class));
    }

    @Override
    protected Set<String> getUnmappedColumnNames() {
        // scoreByDistance exists only in the raw search query's result and has no GuideLocation
        // field, so it is listed here as unmapped.
        return new HashSet<>(Collections.singletonList("scoreByDistance"));
    }

    /**
     * Fetches rows for the guide and language whose location id is in the list, with no ordering.
     */
    public List<GuideLocation> getForLocationIds(int guideId, Language language, List<Integer> locationIds) throws SQLException {
        return
                queryBuilder()
                        .where()
                            .eq("guideId", guideId)
                            .and()
                            .eq("language", language)
                            .and()
                            .in("locationId", locationIds)
                        .query();
    }
}

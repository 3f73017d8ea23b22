/*
 * Resolves a location's city, region and country names in one language. It joins
 * FlatLocationHierarchy to LocationLanguage three times, matching the region and country text to
 * the city's language. The location id and language filter is built with the query builder and
 * turned into SQL with the raw text by prepareQuery. executeRawSelectQuerySingle runs the result.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.FlatLocationHierarchy;
import com.garsavex.models.Language;
import com.garsavex.models.Location;

import java.sql.SQLException;

public class FlatLocationHierarchyDao extends BaseRawQueryDao<FlatLocationHierarchy, Void> {

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_LANGUAGE = "language";

    public FlatLocationHierarchyDao(ConnectionSource connectionSource, DatabaseTableConfig<FlatLocationHierarchy> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public FlatLocationHierarchyDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FlatLocationHierarchy.class);
    }

    /**
     * The filtered language is the city's language, because region and country are tied to it. The
     * finished SQL is logged at debug level before it runs.
     */
    public FlatLocationHierarchy getLocationHierarchyForLanguage(Location location, Language language) throws SQLException {
        String query = prepareQuery(queryBuilder().where()
                .eq(COLUMN_LOCATION_ID, location.getLocationId())
                .and().eq(COLUMN_LANGUAGE, language));
        TwLog.d(getClass(), "getLocationHierarchyForLanguage, query: " + query);
        return executeRawSelectQuerySingle(query);
    }

    @Override
    protected String getRawQuery() {
        // These are inner joins, so a location whose city, region or country has no text in that
        // language gives no row. For example, location 5 with city 1, region 2 and country 3 needs
        // text for 1, 2 and 3 in the same language.
        return "SELECT flh.locationId as locationId, flh.cityId as cityId,\n" +
                "           flh.regionId as regionId, flh.countryId as countryId,\n" +
                "           city.language as language,\n" +
                "           city.name as cityName,\n" +
                "           region.name as regionName,\n" +
                "           country.name as countryName\n" +
                "         FROM FlatLocationHierarchy flh\n" +
                "         JOIN LocationLanguage city ON flh.cityId = city.locationId\n" +
                "         JOIN LocationLanguage region ON flh.regionId = region.locationId\n" +
                "                                     AND region.language = city.language\n" +
                "         JOIN LocationLanguage country ON flh.countryId = country.locationId\n" +
                "                                     AND country.language = city.language";
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }
}

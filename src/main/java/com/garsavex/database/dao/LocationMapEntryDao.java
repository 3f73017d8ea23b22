/*
 * Queries location map entries and links them to guides through the location map guide mapping
 * table, which is reached via the CORE database helper. The guide-scoped methods join each entry's
 * locationId to mapping rows filtered by guide id. The other methods check for entries whose
 * version differs from a given one, or delete every entry.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import java.sql.SQLException;
import java.util.List;

public class LocationMapEntryDao extends TwBaseDao<LocationMapEntry, Integer> {
    public LocationMapEntryDao(Class<LocationMapEntry> dataClass) throws SQLException {
        super(dataClass);
    }

    public LocationMapEntryDao(ConnectionSource connectionSource, Class<LocationMapEntry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationMapEntryDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationMapEntry> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Joins on locationId against the guide's mapping rows and fetches at most one row, with only
     * locationId selected; returns true if that row exists.
     */
    public boolean hasAnyDownloaded(int guideId) throws SQLException {
        LocationMapGuideMappingDao locationMapGuideMappingDao =
                DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapGuideMappingDao();
        QueryBuilder<LocationMapGuideMapping, Void> mappings = locationMapGuideMappingDao.queryBuilder();
        mappings.where().eq("guideId", guideId);

        QueryBuilder<LocationMapEntry, Integer> queryBuilder = queryBuilder().selectColumns("locationId");
        return !queryBuilder
                .limit(1L)
                .join("locationId", "locationId", mappings)
                .query()
                .isEmpty();
    }

    /**
     * Null versions are excluded explicitly, so only entries carrying a different version count.
     * For example, with version "2", rows holding "1" match, while rows holding "2" or null do
     * not.
     */
    public boolean hasAnyOld(String version) throws SQLException {
        QueryBuilder<LocationMapEntry, Integer> queryBuilder = queryBuilder();
        return !queryBuilder
                .limit(1L)
                .selectColumns("locationId")
                .where()
                .isNotNull("version").and()
                .ne("version", version)
                .query()
                .isEmpty();
    }

    /**
     * Returns the full entries for every location mapped to the guide, or an empty list when there
     * are none.
     */
    public List<LocationMapEntry> getDownloaded(int guideId) throws SQLException {
        LocationMapGuideMappingDao locationMapGuideMappingDao = DBHelperFactory
                .getHelper(DatabaseType.CORE)
                .getLocationMapGuideMappingDao();

        QueryBuilder<LocationMapGuideMapping, Void> mappings = locationMapGuideMappingDao.queryBuilder();
        mappings.where().eq("guideId", guideId);

        QueryBuilder<LocationMapEntry, Integer> queryBuilder = queryBuilder();
        return queryBuilder
                .join("locationId", "locationId", mappings)
                .query();
    }

    /**
     * A delete builder with no where clause removes every row of the table; the number of deleted
     * rows is returned.
     */
    public int deleteAll() throws SQLException {
        return deleteBuilder().delete();
    }
}

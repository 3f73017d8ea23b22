/*
 * Reads stored path strings for locations within a guide and wraps them as LocationPath values,
 * returning LocationPath.EMPTY when no row matches. Two lookups use prepared queries bound to
 * shared SelectArg fields, created on first use. The shortest and longest path lookups instead
 * build a raw select on each call and order by the SQL length of the path. A pathLength column is
 * reported to the base class as unmapped.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.LocationPath;
import com.garsavex.models.LocationPathRow;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LocationPathDao extends TwBaseDao<LocationPathRow, Void> {
    private final SelectArg locationIdArg = new SelectArg();
    private final SelectArg guideIdArg = new SelectArg();

    private PreparedQuery<LocationPathRow> queryLocationPaths;
    private PreparedQuery<LocationPathRow> queryAllPathsForGuide;

    public LocationPathDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationPathRow> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public LocationPathDao(ConnectionSource connectionSource, Class<LocationPathRow> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationPathDao(Class<LocationPathRow> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Returns whichever matching row the database yields first; no ordering is applied, so when
     * there are several paths, this query does not define which one is chosen.
     */
    public LocationPath getFirstPath(int locationId, int guideId) throws SQLException {
        locationIdArg.setValue(locationId);
        guideIdArg.setValue(guideId);

        if (queryLocationPaths == null) {
            queryLocationPaths = queryBuilder().where()
                    .eq("locationId", locationIdArg).and()
                    .eq("guideId", guideIdArg)
                    .prepare();
        }
        LocationPathRow locationPathRow = queryForFirst(queryLocationPaths);
        return locationPathRow != null ? LocationPath.ofSingle(locationPathRow.getPath()) : LocationPath.EMPTY;
    }

    /**
     * Names pathLength as an unmapped column for the base class; a new set is built on each call.
     */
    @Override
    protected Set<String> getUnmappedColumnNames() {
        return new HashSet<>(Collections.singletonList("pathLength"));
    }

    /**
     * Selects the path and its character count aliased as length, sorts ascending and keeps one
     * row; result[0] is the path column. For example, the paths /1/5/ and /1/5/9/ have lengths 5
     * and 7, so /1/5/ is returned.
     */
    public LocationPath getShortestPath(int locationId, int guideId) throws SQLException {
        String[] result = queryBuilder()
                .limit(1L)
                .orderByRaw("length ASC")
                .selectRaw("path, length(path) as length")
                .where()
                .eq("locationId", locationId).and()
                .eq("guideId", guideId)
                .queryRawFirst();

        return result != null ? LocationPath.ofSingle(result[0]) : LocationPath.EMPTY;
    }

    /**
     * Mirrors getShortestPath with descending order, so the path with the most characters wins;
     * ties fall to whatever order the database returns.
     */
    public LocationPath getLongestPath(int locationId, int guideId) throws SQLException {
        String[] result = queryBuilder()
                .limit(1L)
                .orderByRaw("length DESC")
                .selectRaw("path, length(path) as length")
                .where()
                .eq("locationId", locationId).and()
                .eq("guideId", guideId)
                .queryRawFirst();

        return result != null ? LocationPath.ofSingle(result[0]) : LocationPath.EMPTY;
    }

    /**
     * Fetches at most one row with only guideId selected; returns true if any path exists for the
     * guide.
     */
    public boolean hasRecords(int guideId) throws SQLException {
        guideIdArg.setValue(guideId);

        if (queryAllPathsForGuide == null) {
            queryAllPathsForGuide = queryBuilder()
                    .limit(1L)
                    .selectColumns("guideId")
                    .where()
                    .eq("guideId", guideIdArg)
                    .prepare();
        }
        return !query(queryAllPathsForGuide).isEmpty();
    }

}

/*
 * Looks up localized location type groups by one id or a list of ids, each lookup restricted to a
 * single language, using TwBaseDao's query builder.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeGroup;

import java.sql.SQLException;
import java.util.List;

public class LocationTypeGroupDao extends TwBaseDao<LocationTypeGroup,Void> {

    public LocationTypeGroupDao(Class<LocationTypeGroup> dataClass) throws SQLException {
        super(dataClass);
    }

    public LocationTypeGroupDao(ConnectionSource connectionSource, Class<LocationTypeGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationTypeGroupDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationTypeGroup> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns every group whose id is in the list and whose language matches; ids with no row in
     * that language are simply missing from the result.
     */
    public List<LocationTypeGroup> getTypeGroupsForIds(List<Integer> locationTypeGroupIds, Language language) throws SQLException {
        //@formatter:off
        return queryBuilder()
                .where()
                    .in("locationTypeGroupId", locationTypeGroupIds)
                    .and()
                    .eq("language", language)
                .query();
        //@formatter:on
    }

    /**
     * Returns the first group matching both the id and the language, or null when none exists.
     */
    public LocationTypeGroup getTypeGroupForId(int locationTypeGroupId, Language language) throws SQLException {
        //@formatter:off
        return queryBuilder()
                .where()
                    .eq("locationTypeGroupId", locationTypeGroupId)
                    .and()
                    .eq("language", language)
                .queryForFirst();
        //@formatter:on
    }
}

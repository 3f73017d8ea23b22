/*
 * Provides access to rows that map location map entries to guides, with a Void id type. It adds
 * only constructors over TwBaseDao; LocationMapEntryDao obtains it from the CORE helper to build
 * the guideId filter it joins against.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.LocationMapGuideMapping;

import java.sql.SQLException;

public class LocationMapGuideMappingDao extends TwBaseDao<LocationMapGuideMapping, Void> {
    public LocationMapGuideMappingDao(Class<LocationMapGuideMapping> dataClass) throws SQLException {
        super(dataClass);
    }

    public LocationMapGuideMappingDao(ConnectionSource connectionSource, Class<LocationMapGuideMapping> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationMapGuideMappingDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationMapGuideMapping> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}

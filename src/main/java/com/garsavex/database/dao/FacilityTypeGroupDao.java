/*
 * Looks up facility type groups by id in one language, either as a list ordered by seqOrder or as
 * a single group.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class FacilityTypeGroupDao extends TwBaseDao<FacilityTypeGroup, Integer>{

    public FacilityTypeGroupDao(Class<FacilityTypeGroup> dataClass) throws SQLException {
        super(dataClass);
    }

    public FacilityTypeGroupDao(ConnectionSource connectionSource, Class<FacilityTypeGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacilityTypeGroupDao(ConnectionSource connectionSource, DatabaseTableConfig<FacilityTypeGroup> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns the matching groups in the given language, with the lowest seqOrder first.
     */
    public List<FacilityTypeGroup> getGroupsForIds(Collection<Integer> groupIds, Language language) throws SQLException {
        return queryBuilder()
                .orderBy("seqOrder", true)
                .where()
                    .in("facilityGroupId", groupIds).and()
                    .eq("language", language)
                .query();
    }

    /**
     * Returns the group in that language, or null when none matches.
     */
    public FacilityTypeGroup getGroupForId(int groupId, Language language) throws SQLException {
        return queryBuilder()
                .where()
                    .eq("facilityGroupId", groupId).and()
                    .eq("language", language)
                .queryForFirst();
    }
}

/*
 * Reads FacilityType rows for one language. The two guide methods keep only the types that have at
 * least one facility for the guide with tripId 0. They do this with an IN subquery built on the
 * Facility DAO from the guide's FACILITIES helper. The subquery is embedded as SQL in this DAO's
 * query and runs on this DAO's connection.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class FacilityTypeDao extends TwBaseDao<FacilityType, Integer> {

    public FacilityTypeDao(Class<FacilityType> dataClass) throws SQLException {
        super(dataClass);
    }

    public FacilityTypeDao(ConnectionSource connectionSource, Class<FacilityType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacilityTypeDao(ConnectionSource connectionSource, DatabaseTableConfig<FacilityType> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public List<FacilityType> getNonEmptyTypesForGuide(final int guideId, final Language language) throws SQLException {
        final QueryBuilder<Facility, Integer> facilityQueryBuilder = DBHelperFactory
                .getHelper(guideId, DatabaseType.FACILITIES)
                .getFacilityDao()
                .queryBuilder();
        // Groups by facilityTypeId so the subquery yields each used type id once.
        facilityQueryBuilder
                .selectColumns("facilityTypeId")
                .groupBy("facilityTypeId")
                .where()
                .eq("guideId", guideId).and()
                .eq("tripId", 0);

        // Orders the result by seqOrder, ascending.
        return queryBuilder()
                .orderBy("seqOrder", true)
                .where()
                .eq("language", language).and()
                .in("facilityTypeId", facilityQueryBuilder)
                .query();
    }

    /**
     * Like getNonEmptyTypesForGuide, but also restricted to one facility group.
     */
    public List<FacilityType> getNonEmptyTypesForGuideAndGroup(final int guideId, final int groupId,
                                                               final Language language) throws SQLException {
        final QueryBuilder<Facility, Integer> facilityQueryBuilder = DBHelperFactory
                .getHelper(guideId, DatabaseType.FACILITIES)
                .getFacilityDao()
                .queryBuilder();
        facilityQueryBuilder
                .selectColumns("facilityTypeId")
                .groupBy("facilityTypeId")
                .where()
                .eq("guideId", guideId).and()
                .eq("tripId", 0);

        return queryBuilder()
                .orderBy("seqOrder", true)
                .where()
                .eq("language", language).and()
                .eq("facilityGroupId", groupId).and()
                .in("facilityTypeId", facilityQueryBuilder)
                .query();
    }

    /**
     * Has no language filter, so the rows for those ids are returned in every language stored.
     */
    public List<FacilityType> getTypesForTypeIds(Collection<Integer> facilityTypeIds) throws SQLException {
        return queryBuilder()
                .where()
                .in("facilityTypeId", facilityTypeIds)
                .query();
    }
}

/*
 * Loads distinct fact name, type id and value triples for locations through a raw SQLite query.
 * The query joins category mappings, locations and localized location rows, and left-joins
 * location facts. getRawQuery supplies the SQL template with a $WHERE_CLAUSE$ marker.
 * findByIdRange extends a caller-built where clause with an id filter, hands its statement text to
 * the inherited prepareQuery, and runs the result as a raw select.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.HardFactValue;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

public class HardFactValueDao extends BaseRawQueryDao<HardFactValue, Void> {

    /**
     * The inner select aliases each column so the outer WHERE can filter on names such as guideId,
     * tripId and language. The LEFT JOIN keeps locations that have no facts, which gives them null
     * fact columns. Rows are ordered by the fact type id.
     */
    private static final String SQLITE_QUERY = "SELECT DISTINCT factName as name, factTypeId as id, factValue as value FROM (  SELECT ll.categorySubName as categorySubName,  l.categorySubId as categorySubId,  clm.parentViewId as parentViewId,  clm.currentViewId as currentViewId,  clm.childViewId as childViewId,  clm.guideId as guideId,  clm.tripId as tripId,  clm.language as language,  lf.typeId as factTypeId,  lf.type as factName,  lf.value as factValue,  l.locationId as locationId  FROM categoryLocationMapping clm  JOIN location l ON clm.childViewId = l.locationId AND                    clm.guideId = l.guideId AND                    clm.tripId = l.tripId  JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND                              clm.guideId = ll.guideId AND                              clm.tripId = ll.tripId AND                              ll.language = clm.language  LEFT JOIN locationfacts lf ON lf.locationid=l.locationid AND                                lf.guideId = l.guideId AND                                lf.tripId = l.tripId AND                                ll.language = lf.language ) $WHERE_CLAUSE$  ORDER BY id ";

    public HardFactValueDao(ConnectionSource connectionSource, DatabaseTableConfig<HardFactValue> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public HardFactValueDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, HardFactValue.class);
    }

    @Override
    protected String getRawQuery() {
        return SQLITE_QUERY;
    }

    /**
     * Appends AND id IN (...) to guideWhere, which changes that Where object, and then uses only
     * its statement text; the id it names is the outer select's alias for factTypeId.
     */
    public List<HardFactValue> findByIdRange(List<String> ids, Where<ServerSideChapter, Void> guideWhere) throws SQLException {
        String queryStatement = prepareQuery(guideWhere.and()
                .in("id",ids)
                .getStatement());

        return executeRawSelectQuery(queryStatement);
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return false;
    }
}

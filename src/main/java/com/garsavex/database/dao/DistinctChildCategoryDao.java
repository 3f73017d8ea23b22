/*
 * Lists the distinct sub-category name and id pairs for the children of a server-side chapter. A
 * WHERE clause is built on the ServerSideChapter DAO's query builder, taken from the guide's
 * GUIDES database helper, and then narrowed by view ids. It is turned into SQL by prepareQuery
 * together with the raw text from getRawQuery and run with executeRawSelectQuery. The inner
 * subquery exposes parentViewId, currentViewId, guideId, tripId and language, so that clause can
 * filter it.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

public class DistinctChildCategoryDao extends BaseRawQueryDao<DistinctChildCategory, Void> {

    public DistinctChildCategoryDao(ConnectionSource connectionSource, DatabaseTableConfig<DistinctChildCategory> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public DistinctChildCategoryDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DistinctChildCategory.class);
    }

    //CHECKSTYLE:OFF
    public List<DistinctChildCategory> getDistinctChaptersForSSC(ServerSideChapter chapter) throws SQLException {
        // The clause is built on another DAO's builder only to produce SQL text over the column
        // names it shares with the subquery.
        final Where<ServerSideChapter, Void> selectionWhere = constructMainSelectionWhere(chapter.getGuideId(), chapter.getTripId(), chapter.getLanguage());
        // Moves one level down from the chapter. For example, a chapter with currentViewId 10 and
        // childViewId 20 selects mapping rows whose parentViewId is 10 and whose currentViewId is
        // 20.
        final String query = prepareQuery(
                selectionWhere
                .and().eq("currentViewId", chapter.getChildViewId())
                .and().eq("parentViewId", chapter.getCurrentViewId())
                .getStatement()
        );

        return executeRawSelectQuery(query);
    }

    /**
     * Public so that callers can add their own conditions. It fixes language, guide and trip and
     * leaves the chain open for further and() calls.
     */
    public Where<ServerSideChapter, Void> constructMainSelectionWhere(int guideId, int tripId, Language language) throws SQLException {
        return DBHelperFactory
                .getHelper(guideId, DatabaseType.GUIDES)
                .getServerSideChapterDao()
                .queryBuilder()
                .where()
                .eq("language", language)
                .and().eq("guideId", guideId)
                .and().eq("tripId", tripId);
    }

    @Override
    protected String getRawQuery() {
        // Joins each category-location mapping to its child location and to that location's text
        // in the mapping's language. Rows without a sub-category name are dropped, and DISTINCT
        // collapses children that share the same name and id into one value/id pair.
        return "" +
                "SELECT distinct categorySubName as value, categorySubId as id " +
                "FROM ( " +
                " SELECT ll.categorySubName as categorySubName, " +
                " l.categorySubId as categorySubId, " +
                " clm.parentViewId as parentViewId, " +
                " clm.currentViewId as currentViewId, " +
                " clm.childViewId as childViewId, " +
                " clm.guideId as guideId, " +
                " clm.tripId as tripId, " +
                " clm.language as language, " +
                " l.locationId as locationId " +
                " FROM categoryLocationMapping clm " +
                " JOIN location l ON clm.childViewId = l.locationId AND " +
                "                   clm.guideId = l.guideId AND " +
                "                    clm.tripId = l.tripId " +
                " JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND " +
                "                             clm.guideId = ll.guideId AND " +
                "                             clm.tripId = ll.tripId AND " +
                "                             ll.language = clm.language " +
                " WHERE ll.categorySubName IS NOT NULL " +
                ") ";
    }
    //CHECKSTYLE:ON

    @Override
    protected boolean isWrapQueryNeeded() {
        return false;
    }
}

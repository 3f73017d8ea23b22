/*
 * Builds the SQL for filterable chapter rows as a template instead of through query builder calls.
 * An inner query joins each category-location mapping row with its location, its translated
 * location text and its location facts. An outer DISTINCT select passes the named columns on to
 * ServerSideChapterFilter.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.ServerSideChapterFilter;

import java.sql.SQLException;

public class ServerSideChapterFilterDao extends BaseRawQueryDao<ServerSideChapterFilter, Void> {

    public ServerSideChapterFilterDao(ConnectionSource connectionSource,
                                      DatabaseTableConfig<ServerSideChapterFilter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public ServerSideChapterFilterDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ServerSideChapterFilter.class);
    }

    @Override
    protected String getRawQuery() {
        // The inner query matches clm.childViewId to the location id for the same guide and trip,
        // and also matches language for locationlanguage. Because of these join conditions,
        // guideId and tripId come out the same whether taken from clm or l. The LEFT JOINs keep
        // locations that have no facts. Each fact adds an inner row, and the outer DISTINCT over
        // the listed columns folds these back to one row per distinct combination. factValue and
        // the outer locationfacts join are not in the outer column list. $WHERE_CLAUSE$ sits after
        // the inner joins, ^2 closes the inner query and ^1 follows the outer join; all three are
        // returned here as literal text. listTypeId is exposed as both listItemTypeId and
        // itemType, count as possibleChildCount and seqOrder as position.
        return " SELECT DISTINCT\n" +
                "              subquery.title,\n" +
                "              subquery.categorySubName,\n" +
                "              subquery.contentSourceId,\n" +
                "              subquery.listItemTypeId,\n" +
                "              subquery.itemType,\n" +
                "              subquery.ancestorViewId,\n" +
                "              subquery.parentViewId,\n" +
                "              subquery.currentViewId,\n" +
                "              subquery.childViewId,\n" +
                "              subquery.guideId,\n" +
                "              subquery.tripId,\n" +
                "              subquery.language,\n" +
                "              subquery.locationId,\n" +
                "              subquery.parentId,\n" +
                "              subquery.categoryId,\n" +
                "              subquery.votes,\n" +
                "              subquery.added_to_trip_count,\n" +
                "              subquery.hasImage,\n" +
                "              subquery.latitude,\n" +
                "              subquery.longitude,\n" +
                "              subquery.mediaSourceType,\n" +
                "              subquery.mediaSourceAuthor,\n" +
                "              subquery.ltpLevel,\n" +
                "              subquery.categorySubId,\n" +
                "              subquery.elevation,\n" +
                "              subquery.possibleChildCount,\n" +
                "              subquery.iconId,\n" +
                "              subquery.path,\n" +
                "              subquery.commonName,\n" +
                "              subquery.position,\n" +
                "              subquery.isPreviewRestrictable\n" +
                "          FROM (\n" +
                "          SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n" +
                "                 ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
                "                 clm.listTypeId as itemType,\n" +
                "                 clm.ancestorViewId as ancestorViewId,\n" +
                "                 clm.parentViewId as parentViewId,\n" +
                "                 clm.currentViewId as currentViewId,\n" +
                "                 clm.childViewId as childViewId,\n" +
                "                 clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n" +
                "                 clm.count as possibleChildCount, clm.seqOrder as position,\n" +
                "                 clm.iconId as iconId,\n" +
                "                 l.path as path,\n" +
                "                 clm.commonName as commonName,\n" +
                "                 l.locationId as locationId, l.parentId as parentId,\n" +
                "                 l.guideId as guideId, l.tripId as tripId,\n" +
                "                 l.categoryId as categoryId, l.votes as votes,\n" +
                "                 l.added_to_trip_count as added_to_trip_count,\n" +
                "                 l.hasImage as hasImage,\n" +
                "                 l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
                "                 l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
                "                 l.categorySubId as categorySubId, l.elevation as elevation,\n" +
                "                  l.isPreviewRestrictable as isPreviewRestrictable,\n" +
                "                  lf.value as factValue          FROM categoryLocationMapping clm\n" +
                "          JOIN location l ON clm.childViewId = l.locationId AND clm.guideId = l.guideId AND clm.tripId = l.tripId \n" +
                "          JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND clm.guideId = ll.guideId AND clm.tripId = ll.tripId AND ll.language = clm.language\n" +
                "          LEFT JOIN locationfacts lf ON lf.locationid=l.locationid AND lf.guideId = l.guideId AND lf.tripId = l.tripId \n" +
                "          $WHERE_CLAUSE$\n" +
                "          ^2\n" +
                "          ) as subquery\n" +
                "      LEFT JOIN locationfacts lf ON lf.locationid=subquery.locationid AND lf.guideId=subquery.guideId AND lf.tripId=subquery.tripId ^1";
    }

    /**
     * Returns false; the template already places its own outer SELECT around a subquery.
     */
    @Override
    protected boolean isWrapQueryNeeded() {
        return false;
    }
}

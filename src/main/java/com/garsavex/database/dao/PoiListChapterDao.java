/*
 * Reads the chapters of a POI list by running a fixed raw SELECT that joins location mappings with
 * locations, their language rows and POI list items, then narrowing it to one guide, language and
 * list. getChapters builds ORMLite where conditions, prepares them and hands the result to the
 * base class with an ordering on sequence. The base class combines that with the select from
 * getRawQuery, with isWrapQueryNeeded returning true.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.PoiList;
import com.garsavex.models.PoiListChapter;

import java.sql.SQLException;
import java.util.List;

public class PoiListChapterDao extends BaseRawQueryDao<PoiListChapter, Void> {

    public PoiListChapterDao(ConnectionSource cs, DatabaseTableConfig<PoiListChapter> databaseTable) throws SQLException {
        super(cs, databaseTable);
    }

    public PoiListChapterDao(ConnectionSource cs) throws SQLException {
        super(cs, PoiListChapter.class);
    }

    /**
     * The filter columns guideId, language and poilistid are names produced by the raw select's
     * column list, so they apply to its output rows.
     */
    public List<PoiListChapter> getChapters(PoiList poiList) throws SQLException {
        return executeRawSelectQuery(addOrderBy(prepareQuery(queryBuilder().where()
                .eq("guideId", poiList.getGuideId())
                .and().eq("language", poiList.getLanguage())
                .and().eq("poilistid", poiList.getPoiListId())), "sequence", true));
    }

    @Override
    protected String getRawQuery() {
        return "SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,"
                + "\n"
                + "           ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,"
                + "\n" + "           clm.childViewId as childViewId,"
                + "\n"
                + "           clm.guideId as guideId, clm.tripId as tripId, clm.language as language,"
                + "\n"
                + "           l.locationId as locationId, l.parentId as parentId,"
                + "\n"
                + "           l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage,"
                + "\n"
                + "           l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,"
                + "\n"
                + "           l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,"
                + "\n"
                + "           l.categorySubId as categorySubId, l.elevation as elevation,"
                + "\n"
                + "           l.added_to_trip_count as added_to_trip_count,"
                + "\n"
                + "           l.isPreviewRestrictable as isPreviewRestrictable,"
                + "\n"
                + "           pli.sequence,"
                + "\n"
                + "           pli.poilistid"
                + "\n"
                + "    FROM categoryLocationMapping clm"
                + "\n"
                + "    JOIN location l ON clm.childViewId = l.locationId AND                        clm.guideId = l.guideId AND                        clm.tripId = l.tripId "
                + "\n"
                + "    JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND                                 clm.guideId = ll.guideId AND                                 clm.tripId = ll.tripId AND                                 ll.language = clm.language"
                + "\n" + "    JOIN poilistitem pli on pli.locationId = l.locationId";
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }
}

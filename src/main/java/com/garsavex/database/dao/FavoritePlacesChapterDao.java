/*
 * Builds list entries for a set of favourite places inside a server-side chapter from a raw SQL
 * template. A WHERE clause on guide id and language is turned into SQL with the template by
 * prepareQuery. TextUtils.expandTemplate then fills the ^1, ^2 and ^3 markers. The resulting SQL
 * is run with executeRawSelectQuery.
 */
package com.garsavex.database.dao;

import android.text.TextUtils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

public class FavoritePlacesChapterDao extends BaseRawQueryDao<FavoritePlacesChapter, Void> {

    public FavoritePlacesChapterDao(ConnectionSource connectionSource, DatabaseTableConfig<FavoritePlacesChapter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public FavoritePlacesChapterDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FavoritePlacesChapter.class);
    }

    //CHECKSTYLE:OFF
    public List<FavoritePlacesChapter> getFavoritePlaces(String favoritePlaceIds, ServerSideChapter serverSideChapter,
                                                         Language language) throws SQLException {
        final QueryBuilder<FavoritePlacesChapter, Void> queryBuilder = queryBuilder();
        final Where<FavoritePlacesChapter, Void> where = queryBuilder
                .where()
                    .eq("guideId", serverSideChapter.getGuideId()).and()
                    .eq("language", language);
        final String query = prepareQuery(where);
        // Replaces ^1 with favoritePlaceIds, ^2 with the chapter's currentViewId and ^3 with its
        // parentViewId. favoritePlaceIds is placed inside IN ( ), so it must be a comma-separated
        // list of location ids such as "12,40".
        final String queryWithData =
                TextUtils.expandTemplate(query, favoritePlaceIds,
                                            Integer.toString(serverSideChapter.getCurrentViewId()),
                                            Integer.toString(serverSideChapter.getParentViewId())).toString();
        return executeRawSelectQuery(queryWithData);
    }


    @Override
    protected String getRawQuery() {
        // Each place becomes a child of the chapter: the chapter's own view becomes parentViewId
        // and its parent becomes ancestorViewId. The position column is the negated vote count, so
        // ordering by position ascending puts the places with the most votes first.
        return "" +
                "SELECT ll.name as title, ll.description as text,  " +
                "ll.categorySubName as categorySubName,  " +
                "ll.authorid as contentSourceId,  " +
                "1 as listItemTypeId, " +
                "^3 as ancestorViewId, " +
                "^2 as parentViewId,  " +
                "1000000103 as currentViewId, " +
                "glm.locationId as childViewId,  " +
                "glm.guideId as guideId, " +
                "glm.tripId as tripId, " +
                "ll.language as language,  " +
                "0 as possibleChildCount, " +
                "0 - l.votes as position,  " +
                "l.locationId as locationId,  " +
                "l.guideId as guideId,  " +
                "l.tripId as tripId,  " +
                "l.parentId as parentId,  " +
                "l.isPreviewRestrictable as isPreviewRestrictable, " +
                "l.categoryId as categoryId, " +
                "l.votes as votes, " +
                "l.hasImage as hasImage,  " +
                "l.latitude as latitude, " +
                "l.longitude as longitude, " +
                "l.mediaSourceType as mediaSourceType,  " +
                "l.mediaSourceAuthor as mediaSourceAuthor, " +
                "l.ltpLevel as ltpLevel,  " +
                "l.categorySubId as categorySubId, " +
                "l.elevation as elevation  " +
                "FROM guidelocationmapping glm  " +
                "JOIN location l ON glm.locationId = l.locationId AND " +
                "                    glm.guideId = l.guideId AND " +
                "                    glm.tripId = l.tripId  " +
                "JOIN locationlanguage ll ON glm.locationId = ll.locationId AND " +
                "                            glm.guideId = ll.guideId AND " +
                "                            glm.tripId = ll.tripId  " +
                "WHERE glm.locationId in ( ^1 ) ";
    }
    //CHECKSTYLE:ON

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }
}

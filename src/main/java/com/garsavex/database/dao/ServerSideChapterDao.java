/*
 * Looks up chapter rows for a guide, trip and language through ormlite query builders, each method
 * adding equality filters on its own columns. Rows form a hierarchy through four view ids,
 * ancestorViewId, parentViewId, currentViewId and childViewId. Child queries shift a reference
 * row's ids one level down and parent queries shift them one level up. The ID type is Void, so
 * these column-filter queries are how rows are found.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.filtering.SortCriterionOverride;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

public class ServerSideChapterDao extends TwBaseDao<ServerSideChapter, Void> {

    public ServerSideChapterDao(ConnectionSource connectionSource, DatabaseTableConfig<ServerSideChapter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public ServerSideChapterDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ServerSideChapter.class);
    }

    public List<ServerSideChapter> getChaptersByItemType(final Guide guide, final ListItemType itemType) throws SQLException {
        // Matches the guide's id and the item type's id against the guideId and listItemTypeId
        // columns.
        return queryBuilder().where().eq("guideId", guide.getGuideId()).and().eq("listItemTypeId", itemType.getId()).query();
    }

    public List<ServerSideChapter> getChaptersByLocationId(final int locationId) throws SQLException {
        return queryBuilder().where().eq("locationId", locationId).query();
    }

    public ServerSideChapter findServerSideChapter(int ancestorViewId,
                                                   int parentViewId,
                                                   int locationViewId,
                                                   int guideId,
                                                   Language language) throws SQLException {
        // The arguments are matched one level up from their names: ancestorViewId against the
        // parentViewId column, parentViewId against currentViewId and locationViewId against
        // childViewId. Only the first matching row is returned, or null if none match.
        return queryBuilder().where()
                .eq("parentViewId", ancestorViewId).and()
                .eq("currentViewId", parentViewId).and()
                .eq("childViewId", locationViewId).and()
                .eq("language", language).and()
                .eq("guideId", guideId)
                .queryForFirst();
    }

    public ServerSideChapter findServerSideChapter(final int guideId,
                                                   final int tripId,
                                                   final Language language,
                                                   final int locationId) throws SQLException {
        return queryBuilder().where()
                .eq("guideId", guideId).and()
                .eq("tripId", tripId).and()
                .eq("language", language).and()
                .eq("locationId", locationId)
                .queryForFirst();
    }

    public List<ServerSideChapter> getAllParentChapters(final int referenceViewId,
                                                        final int referenceGuideId,
                                                        final Language language) throws SQLException {
        // Returns every row whose childViewId is the given view id, which can be more than one
        // parent across the hierarchy.
        return queryBuilder().where()
                .eq("childViewId", referenceViewId).and()
                .eq("language", language).and()
                .eq("guideId", referenceGuideId)
                .query();
    }

    public List<ServerSideChapter> getChildChapters(ServerSideChapter referenceChapter, long limit, long offset) throws SQLException {
        // Uses SortCriterionOverride.NONE, so children come back ordered by score, highest first.
        return getChildChapters(referenceChapter, limit, offset, SortCriterionOverride.NONE);
    }

    public List<ServerSideChapter> getChildChapters(final ServerSideChapter referenceChapter,
                                                    final long limit,
                                                    final long offset,
                                                    final SortCriterionOverride sortCriterion) throws SQLException {

        QueryBuilder<ServerSideChapter, Void> queryBuilder = queryBuilder();

        // A limit or offset of 0 adds no clause, so getChildChapters(ref, 0, 0) returns all
        // children.
        if (limit != 0) {
            queryBuilder.limit(limit);
        }
        if (offset != 0) {
            queryBuilder.offset(offset);
        }

        // Only SEQ_ORDER sorts by position, ascending. Every other criterion sorts by score with
        // ascending set to false, so a score of 9 comes before 3.
        boolean sortByPosition = sortCriterion == SortCriterionOverride.SEQ_ORDER;
        String sortCriterionString = sortByPosition ? "position" : "score";
        queryBuilder.orderBy(sortCriterionString, sortByPosition);

        // A child has the reference's childViewId as its currentViewId, its currentViewId as
        // parentViewId and its parentViewId as ancestorViewId. For a reference with ids (A, P, C,
        // X), children have ancestor P, parent C and current X.
        return queryBuilder.where()
                .eq("language", referenceChapter.getLanguage()).and()
                .eq("guideId", referenceChapter.getGuideId()).and()
                .eq("tripId", referenceChapter.getTripId()).and()
                .eq("currentViewId", referenceChapter.getChildViewId()).and()
                .eq("parentViewId", referenceChapter.getCurrentViewId()).and()
                .eq("ancestorViewId", referenceChapter.getParentViewId()).query();
    }

    public ServerSideChapter getFirstChild(final ServerSideChapter referenceChapter) throws SQLException {
        QueryBuilder<ServerSideChapter, Void> queryBuilder = queryBuilder();
        // Sorting by position ascending makes queryForFirst return the child with the lowest
        // position, or null when there are no children.
        queryBuilder.orderBy("position", true);
        return queryBuilder.where()
                .eq("language", referenceChapter.getLanguage()).and()
                .eq("guideId", referenceChapter.getGuideId()).and()
                .eq("tripId", referenceChapter.getTripId()).and()
                .eq("currentViewId", referenceChapter.getChildViewId()).and()
                .eq("parentViewId", referenceChapter.getCurrentViewId()).and()
                .eq("ancestorViewId", referenceChapter.getParentViewId()).queryForFirst();
    }

    public ServerSideChapter getGuidedToursWithMostChildren(final int guideId, final Language language) throws SQLException {
        // Sorting possibleChildCount descending makes queryForFirst return the row with the most
        // children, restricted to trip 0 and one fixed location id.
        return queryBuilder().orderBy("possibleChildCount", false).where()
                .eq("language", language).and()
                .eq("guideId", guideId).and()
                .eq("tripId", 0).and()
                .eq("locationId", 1000000607)
                .queryForFirst();
    }

    public List<ServerSideChapter> getParentChapters(ServerSideChapter referenceChapter) throws SQLException {
        Where<ServerSideChapter, Void> where = prepareParentChapterQuery(referenceChapter);
        return where.query();
    }

    public ServerSideChapter getFirstParentChapter(ServerSideChapter referenceChapter) throws SQLException {
        Where<ServerSideChapter, Void> where = prepareParentChapterQuery(referenceChapter);
        return where.queryForFirst();
    }

    /**
     * Shifts ids one level up: a parent's currentViewId is the reference's parentViewId, its
     * parentViewId the reference's ancestorViewId, and its childViewId the reference's
     * currentViewId. The rows are ordered by position ascending, so getFirstParentChapter gets the
     * lowest position.
     */
    private Where<ServerSideChapter, Void> prepareParentChapterQuery(ServerSideChapter referenceChapter) throws SQLException {
        QueryBuilder<ServerSideChapter, Void> queryBuilder = queryBuilder();
        queryBuilder.orderBy("position", true);
        return queryBuilder.where()
                .eq("language", referenceChapter.getLanguage()).and()
                .eq("guideId", referenceChapter.getGuideId()).and()
                .eq("tripId", referenceChapter.getTripId()).and()
                .eq("currentViewId", referenceChapter.getParentViewId()).and()
                .eq("parentViewId", referenceChapter.getAncestorViewId()).and()
                .eq("childViewId", referenceChapter.getCurrentViewId());
    }

    /**
     * Applies the same one-level-down child filter as getChildChapters, but also needs a location
     * id under the threshold. limit(1) is enough because only existence is tested.
     */
    public boolean hasChildPois(ServerSideChapter chapter) throws SQLException {
        // location ids below 1000000000 are regular POIs
        List<ServerSideChapter> serverSideChapters = queryBuilder().limit(1L).where()
                .eq("language", chapter.getLanguage()).and()
                .eq("guideId", chapter.getGuideId()).and()
                .eq("tripId", chapter.getTripId()).and()
                .eq("currentViewId", chapter.getChildViewId()).and()
                .eq("parentViewId", chapter.getCurrentViewId()).and()
                .eq("ancestorViewId", chapter.getParentViewId()).and()
                .lt("locationId", 1000000000)
                .query();

        return !serverSideChapters.isEmpty();
    }

    public List<ServerSideChapter> findGroupedServerSideChapters(final int guideId,
                                                                 final int tripId,
                                                                 final Language language,
                                                                 final List<Integer> locationIds) throws SQLException {
        // Grouping by locationId gives at most one row per location id in locationIds, even when
        // several chapters share that location.
        return queryBuilder().groupBy("locationId").where()
                .eq("language", language).and()
                .eq("guideId", guideId).and()
                .eq("tripId", tripId).and()
                .in("locationId", locationIds)
                .query();
    }

    public List<ServerSideChapter> findGroupedServerSideChapters(final ServerSideChapter referenceSsc,
                                                                 final List<Integer> locationIds) throws SQLException {
        return findGroupedServerSideChapters(referenceSsc.getGuideId(),
                referenceSsc.getTripId(),
                referenceSsc.getLanguage(),
                locationIds);
    }

    public ServerSideChapter findPoiChapterWithChildren(final int locationId,
                                                        final int guideId,
                                                        final Language language) throws SQLException {
        // possibleChildCount must be greater than 1, so a chapter with exactly one possible child
        // does not qualify.
        return queryBuilder().where()
                .eq("language", language).and()
                .eq("guideId", guideId).and()
                .eq("locationId", locationId).and()
                .gt("possibleChildCount", 1)
                .queryForFirst();
    }
}

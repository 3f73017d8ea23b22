/*
 * Reads and updates PlaceList rows through ORMLite, mostly scoped by guide id and user id, with
 * soft deletion through an isDeleted flag and an integer sequence that orders a user's lists
 * within a guide. Most methods build their query or update on first use, keep it in a field as a
 * prepared statement, and on later calls only change the values of SelectArg fields bound into it.
 * Several statements share the same SelectArg objects, so each method sets every arg its statement
 * reads before running it. Reorder and delete helpers renumber neighbouring sequences, and the
 * trip-count methods reach link and item-data tables through subqueries.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * DAO for PlaceList keyed by UUID; the constructors only pass their arguments to the base DAO, and
 * the lazily prepared statements below live as long as this instance.
 */
public class PlaceListDao extends TwBaseDao<PlaceList, UUID> {

    public PlaceListDao(ConnectionSource connectionSource, DatabaseTableConfig<PlaceList> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PlaceListDao(ConnectionSource connectionSource, Class<PlaceList> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceListDao(Class<PlaceList> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Bind slots shared by many prepared statements in this class; a statement reads whatever
     * value was last set, so a caller must set these right before executing, never rely on values
     * left by an earlier method.
     */
    private SelectArg mGuideIdArg = new SelectArg(), mFullTourIdArg = new SelectArg(), mUserIdArg = new SelectArg();
    private PreparedQuery<PlaceList> mQueryByGuideAndUserOrdered;

    /**
     * Returns the non-deleted lists of one guide and user in ascending sequence order; the
     * statement is prepared on the first call and reused with new arg values afterwards.
     */
    public List<PlaceList> getAllOrdered(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        if (mQueryByGuideAndUserOrdered == null)
            mQueryByGuideAndUserOrdered = queryBuilder().orderBy("sequence", true)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("userId", mUserIdArg)
                    .and()
                    .eq("isDeleted", false)
                    .prepare();
        // An empty list comes back when the guide and user have no non-deleted lists.
        return query(mQueryByGuideAndUserOrdered);
    }

    /**
     * Non-deleted standard lists sorted descending by created; the first row (the newest) is
     * returned, or null if there are none.
     */
    public PlaceList getLatest(int guideId, long userId) throws SQLException {
        // Builds a fresh query on every call with literal values, so it touches none of the shared
        // SelectArgs.
        return queryBuilder().orderBy("created", false)
                .where()
                .eq("guideId", guideId)
                .and()
                .eq("typeId", PlaceListType.STANDARD_LIST.getId())
                .and()
                .eq("userId", userId)
                .and()
                .eq("isDeleted", false)
                .queryForFirst();
    }

    // region Reorder
    private SelectArg mFirstAffectedSequenceArg = new SelectArg(), mLastAffectedSequenceArg = new SelectArg(),
            mPlaceListIdArg = new SelectArg(), mMovedNewSequenceArg = new SelectArg();
    /**
     * Three statements built together on the first reorder call: shift a sequence range up, shift
     * it down, and set the moved list's own sequence.
     */
    private PreparedUpdate<PlaceList> mUpdateIncrementSequenceAfterReorder, mUpdateDecrementSequenceAfterReorder,
            mUpdateSequenceMovedAfterReorder;

    /**
     * Moves one list and shifts the lists between its old and new position; firstAffected and
     * lastAffected bound an inclusive range that contains both positions. Example, moving from 5
     * to 2 with increment true: rows 2..5 become 3..6, then the moved row (now 6) is set to 2,
     * giving 2,3,4,5. Moving from 2 to 5 with increment false: rows 2..5 become 1..4, then the
     * moved row (now 1) is set to 5.
     */
    public void updateSequenceAfterReorder(final int guideId, final long userId, final UUID movedId,
                                           final int firstAffected, final int lastAffected, final boolean increment) throws SQLException {
        // One null check guards all three statements, because they are only ever assigned together
        // in this block.
        if (mUpdateIncrementSequenceAfterReorder == null) {
            // Inclusive range condition on sequence within one guide and user; built once and
            // attached to both the increment and the decrement update.
            Where<PlaceList, UUID> where = queryBuilder().where()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("userId", mUserIdArg).and()
                    .ge("sequence", mFirstAffectedSequenceArg).and()
                    .le("sequence", mLastAffectedSequenceArg);
            UpdateBuilder<PlaceList, UUID> ub = updateBuilder();

            // Increment: first->last
            ub.updateColumnExpression(
                    "sequence",
                    "sequence + 1");
            ub.setWhere(where);
            // The statement is captured before reset, so clearing the builder afterwards leaves it
            // intact for reuse.
            mUpdateIncrementSequenceAfterReorder = ub.prepare();

            // Decrement: last->first
            ub.reset();
            ub.updateColumnExpression(
                    "sequence",
                    "sequence - 1");
            ub.setWhere(where); // reset with same args
            mUpdateDecrementSequenceAfterReorder = ub.prepare();

            // Update itself
            ub.reset();
            // Targets the moved row by id, so its final value does not depend on whether the range
            // shift above already changed its sequence.
            ub.updateColumnValue("sequence", mMovedNewSequenceArg)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("userId", mUserIdArg)
                    .and()
                    .eq("placeListId", mPlaceListIdArg);
            mUpdateSequenceMovedAfterReorder = ub.prepare();
        }

        // Do all or nothing
        DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
        // Both updates run inside one Callable handed to the core helper, so the range shift and
        // the moved row's assignment are applied together.
        helper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Update affected neighbours
                mGuideIdArg.setValue(guideId);
                // Args are set inside the callable, right before the statements run, since other
                // methods write the same shared SelectArgs.
                mUserIdArg.setValue(userId);
                mFirstAffectedSequenceArg.setValue(firstAffected);
                mLastAffectedSequenceArg.setValue(lastAffected);
                mPlaceListIdArg.setValue(movedId);
                // The moved row lands on the range end it travelled to: the low end when others
                // were pushed up, the high end when others were pulled down.
                mMovedNewSequenceArg.setValue(increment ? firstAffected : lastAffected);
                // Must run before the moved-row update; the shift also changes the moved row, and
                // only the later assignment by id gives it its final value.
                update(increment ? mUpdateIncrementSequenceAfterReorder : mUpdateDecrementSequenceAfterReorder);

                // Update itself
                update(mUpdateSequenceMovedAfterReorder);
                return null;
            }
        });
    }
    // endregion

    public void updateLastModified(List<UUID> placeListIds, Date modifiedDate) throws SQLException {
        // Stamps the same modification date on every listed id in one UPDATE, built fresh each
        // call without the shared args.
        UpdateBuilder<PlaceList, UUID> ub = updateBuilder().updateColumnValue("modified", modifiedDate);
        ub.where().in("placeListId", placeListIds);
        ub.update();
    }

    // region Delete
    private PreparedUpdate<PlaceList> mDeletedUpdateTrue;

    /**
     * Soft delete: only the isDeleted flag is set and the row stays; the sequences of other lists
     * are not changed here.
     */
    public void setDeleted(PlaceList placeList) throws SQLException {
        // Arg is set before the lazy preparation; the prepared update holds a reference to the
        // SelectArg, so the order does not matter to the value it reads.
        mPlaceListIdArg.setValue(placeList.getPlaceListId());
        if (mDeletedUpdateTrue == null) {
            UpdateBuilder<PlaceList, UUID> ub = updateBuilder();
            ub.where().eq("placeListId", mPlaceListIdArg);
            ub.updateColumnValue("isDeleted", true);
            mDeletedUpdateTrue = ub.prepare();
        }
        update(mDeletedUpdateTrue);
    }

    // endregion

    // region After Delete
    private PreparedUpdate<PlaceList> mUpdateDecrementSequenceAfterDelete;

    /**
     * Closes the gap left by a deleted list by decrementing every higher sequence among the same
     * guide's and user's non-deleted lists. Example: sequences 1,2,3,4 with 2 deleted become
     * 1,2,3. The strict greater-than keeps the deleted row itself unchanged.
     */
    public void updateSequenceAfterDeleted(PlaceList placeList) throws SQLException {
        mFirstAffectedSequenceArg.setValue(placeList.getSequence());
        mGuideIdArg.setValue(placeList.getGuideId());
        mUserIdArg.setValue(placeList.getUserId());
        // The three args set above are bound into this statement, which is prepared once and
        // reused.
        if (mUpdateDecrementSequenceAfterDelete == null) {
            UpdateBuilder<PlaceList, UUID> ub = updateBuilder();
            ub.updateColumnExpression("sequence", "sequence - 1")
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("userId", mUserIdArg)
                    .and()
                    .gt("sequence", mFirstAffectedSequenceArg);
            mUpdateDecrementSequenceAfterDelete = ub.prepare();
        }
        update(mUpdateDecrementSequenceAfterDelete);
    }
    // endregion

    // region My pins list
    private PreparedQuery<PlaceList> mGetMyPinsListForGuideAndUser;

    /**
     * Returns the single non-deleted list of the my-pins type for this guide and user, or null if
     * none exists; only the guide's id is read from the Guide.
     */
    public PlaceList getMyPinsList(Guide guide, long userId) throws SQLException {
        mGuideIdArg.setValue(guide.getGuideId());
        mUserIdArg.setValue(userId);
        if (mGetMyPinsListForGuideAndUser == null)
            mGetMyPinsListForGuideAndUser = queryBuilder()
                    .where()
                    .eq("userId", mUserIdArg)
                    .and()
                    .eq("isDeleted", false)
                    .and()
                    .eq("typeId", PlaceListType.MY_PINS_LIST.getId())
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .prepare();
        // If several rows match, the first one the database returns is used, with no ordering
        // applied.
        return queryForFirst(mGetMyPinsListForGuideAndUser);
    }
    // endregion

    private PreparedQuery<PlaceList> mQueryForLastByGuideAndUser;

    /**
     * Next sequence is the highest non-deleted sequence plus one. Example: highest is 4, so 5 is
     * returned; with no lists, 1 is returned.
     */
    public int getNextAvailableSequence(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        if (mQueryForLastByGuideAndUser == null)
            mQueryForLastByGuideAndUser = queryBuilder().orderBy("sequence", false)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("userId", mUserIdArg)
                    .and()
                    .eq("isDeleted", false)
                    .prepare();
        // Descending order on sequence makes the first row the highest one.
        PlaceList p = queryForFirst(mQueryForLastByGuideAndUser);
        return (p != null ? p.getSequence() + 1 : 1);
    }

    private PreparedQuery<PlaceList> mQueryHasAny;

    /**
     * Limits to one row and selects only the id column, so existence is checked without loading
     * whole lists.
     */
    public boolean hasAny(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        if (mQueryHasAny == null)
            mQueryHasAny = queryBuilder().limit(1L).selectColumns("placeListId")
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("userId", mUserIdArg)
                    .prepare();
        return !query(mQueryHasAny).isEmpty();
    }

    // region Stats
    private PreparedQuery<PlaceList> mQueryAddedToTripCountByItemGuideAndUser;
    /**
     * Item-id slot used only by the item-based trip count, so it cannot be overwritten by the item
     * slot of getAllWithItem.
     */
    private SelectArg mPlaceListItemIdArg1 = new SelectArg();

    /**
     * Counts this guide's and user's non-deleted standard lists that hold the item through a
     * non-deleted link row. The subquery yields distinct list ids, so a list linked to the item
     * twice is counted once.
     */
    public int getAddedToTripCount(UUID itemId, int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        mPlaceListItemIdArg1.setValue(itemId);
        if (mQueryAddedToTripCountByItemGuideAndUser == null) {
            // The subquery comes from the link-table DAO but is embedded in a statement prepared
            // on this DAO; its SelectArg stays bound, so later calls only need a new value.
            DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
            QueryBuilder<PlaceListToPlaceListItem, UUID> queryBuilder = helper
                    .getPlaceListToPlaceListItemDao()
                    .queryBuilder();
            queryBuilder.distinct()
                    .selectColumns("placeListId")
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListItemId", mPlaceListItemIdArg1);
            mQueryAddedToTripCountByItemGuideAndUser = queryBuilder()
                    .setCountOf(true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("typeId", PlaceListType.STANDARD_LIST.getId())
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("userId", mUserIdArg)
                    .and()
                    .in("placeListId", queryBuilder)
                    .prepare();
        }
        // The count is returned by the DAO as a long and narrowed to int here.
        return (int) countOf(mQueryAddedToTripCountByItemGuideAndUser);
    }

    private PreparedQuery<PlaceList> mQueryAddedToTripCountByTourAndUser;

    /**
     * Same count as the item-based variant, but matching items through item-data rows of the
     * full-tour type whose value equals fullTourId.
     */
    public int getAddedToTripCount(String fullTourId, int guideId, long userId) throws SQLException {
        mFullTourIdArg.setValue(fullTourId);
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        if (mQueryAddedToTripCountByTourAndUser == null) {
            DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
            // Find the PlaceListItemDatas that match the tourId
            QueryBuilder<PlaceListItemData, UUID> innerQueryBuilder = helper
                    .getPlaceListItemDataDao().queryBuilder();
            innerQueryBuilder.where()
                    .eq("placeListItemDataTypeId", PlaceListItemDataType.FULL_TOUR_ID.getId())
                    .and()
                    .eq("value", mFullTourIdArg);

            // Find the PlaceListToPlaceListItems that match the PlaceListItemDatas
            QueryBuilder<PlaceListToPlaceListItem, UUID> pl2pliQueryBuilder = helper
                    .getPlaceListToPlaceListItemDao().queryBuilder();
            // Joining on placeListItemId keeps only link rows whose item carries the matching tour
            // data; distinct list ids stop a list being counted once per matching item.
            pl2pliQueryBuilder.distinct()
                    .selectColumns("placeListId")
                    .join("placeListItemId", "placeListItemId", innerQueryBuilder)
                    .where()
                    .eq("isDeleted", false);

            // Count PlaceLists where they are among PlaceListToPlaceListItems
            mQueryAddedToTripCountByTourAndUser = queryBuilder()
                    .setCountOf(true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("typeId", PlaceListType.STANDARD_LIST.getId())
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("userId", mUserIdArg)
                    .and()
                    .in("placeListId", pl2pliQueryBuilder)
                    .prepare();

        }
        // Each call runs the cached statement with the three args set at the top of this method.
        return (int) countOf(mQueryAddedToTripCountByTourAndUser);
    }

    private SelectArg mLocationIdArg = new SelectArg();
    private PreparedQuery<PlaceList> mQueryAddedToTripCountByLocationGuideAndUser;

    /**
     * Same count again, matching items through item-data rows of the location type whose value
     * equals locationId.
     */
    public int getAddedToTripCount(int locationId, int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        mLocationIdArg.setValue(locationId);
        if (mQueryAddedToTripCountByLocationGuideAndUser == null) {
            DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
            // Find the PlaceListItemDatas that match the locationId
            QueryBuilder<PlaceListItemData, UUID> innerQueryBuilder = helper
                    .getPlaceListItemDataDao().queryBuilder();
            innerQueryBuilder.where()
                    .eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId())
                    .and()
                    .eq("value", mLocationIdArg);

            // Find the PlaceListToPlaceListItems that match the PlaceListItemDatas
            QueryBuilder<PlaceListToPlaceListItem, UUID> pl2pliQueryBuilder = helper
                    .getPlaceListToPlaceListItemDao().queryBuilder();
            // Join and distinct work as in the tour variant: one id per list that links a
            // non-deleted entry to an item with this location.
            pl2pliQueryBuilder.distinct()
                    .selectColumns("placeListId")
                    .join("placeListItemId", "placeListItemId", innerQueryBuilder)
                    .where()
                    .eq("isDeleted", false);

            // Count PlaceLists where they are among PlaceListToPlaceListItems
            mQueryAddedToTripCountByLocationGuideAndUser = queryBuilder()
                    .setCountOf(true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("typeId", PlaceListType.STANDARD_LIST.getId())
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("userId", mUserIdArg)
                    .and()
                    .in("placeListId", pl2pliQueryBuilder)
                    .prepare();

        }
        return (int) countOf(mQueryAddedToTripCountByLocationGuideAndUser);
    }
    // endregion

    public List<PlaceList> getWithIds(List<UUID> ids) throws SQLException {
        // Built fresh each call; ids that are deleted or not found are simply absent from the
        // result, so it can be shorter than the input.
        return queryBuilder().where()
                .eq("isDeleted", false)
                .and()
                .in("placeListId", ids)
                .query();
    }

    /**
     * Returns the ids of this guide's and user's non-deleted lists for which any row of the list,
     * its data, its link rows, its items or item data has a non-null, non-zero modified value.
     * Example: a list with no children and a null modified yields 0 and is left out.
     */
    public Set<UUID> getIdsWithUnsyncedChanges(int guideId, long userId) throws SQLException {
        // Each inner MAX is an aggregate over the group; IFNULL turns a missing value from a left
        // join into 0, and the outer MAX with several arguments takes the largest of the five.
        // userId and guideId are numeric parameters concatenated as text.
        String sql = "SELECT\n" +
                "pl.placeListId,\n" +
                "pl.userId,\n" +
                "pl.guideId,\n" +
                "MAX(\n" +
                "    IFNULL(MAX(pl.modified),0),\n" +
                "    IFNULL(MAX(pl_data.modified),0),\n" +
                "    IFNULL(MAX(pl2pli.modified),0),\n" +
                "    IFNULL(MAX(pli.modified),0),\n" +
                "    IFNULL(MAX(pli_data.modified),0)\n" +
                "    ) AS overall_modified\n" +
                "FROM PlaceList pl\n" +
                "LEFT JOIN PlaceListData pl_data ON pl.placeListId=pl_data.placeListId\n" +
                "LEFT JOIN PlaceListToPlaceListItem pl2pli ON pl.placeListId=pl2pli.placeListId\n" +
                "LEFT JOIN PlaceListItem pli ON pl2pli.placeListItemId=pli.placeListItemId\n" +
                "LEFT JOIN PlaceListItemData pli_data ON pl2pli.placeListItemId=pli_data.placeListItemId\n" +
                "WHERE pl.isDeleted = 0 and pl.userId = " + userId + " AND pl.guideId = " + guideId + "\n" +
                "GROUP BY pl.placeListId\n" +
                "HAVING overall_modified <> 0;";

        // Raw results come back as string arrays; column 0 is the list id, parsed as a UUID below,
        // so a non-UUID value would make UUID.fromString throw.
        GenericRawResults<String[]> results = queryRaw(sql);
        Set<UUID> set = new HashSet<>();
        for (String[] row : results) {
            set.add(UUID.fromString(row[0]));
        }
        return set;
    }

    private PreparedQuery<PlaceList> mQueryByUser;

    /**
     * Returns every list of the user across all guides, deleted ones included, since no isDeleted
     * filter is applied.
     */
    public List<PlaceList> getAllForUser(long userId) throws SQLException {
        mUserIdArg.setValue(userId);
        if (mQueryByUser == null)
            mQueryByUser = queryBuilder().where().eq("userId", mUserIdArg).prepare();
        return query(mQueryByUser);
    }

    /**
     * Ids of all the user's lists in the guide, deleted ones included; only the id column is
     * selected, so the loaded objects are used just for their ids.
     */
    public List<UUID> getAllPlaceListIdsForGuideAndUser(int guideId, long userId) throws SQLException {
        List<PlaceList> all = queryBuilder()
                .selectColumns("placeListId")
                .where()
                .eq("userId", userId)
                .and()
                .eq("guideId", guideId)
                .query();
        // Maps each loaded row to its id through the shared collection helper.
        return CollectionUtils.map(all, new Mapper<PlaceList, UUID>() {
            @Override
            public UUID apply(PlaceList placeList) {
                return placeList.getPlaceListId();
            }
        });
    }

    private PreparedQuery<PlaceList> mQueryByGuideAndUser;

    /**
     * Like getAllOrdered but with no sequence order and no isDeleted filter, so deleted lists are
     * returned too.
     */
    public List<PlaceList> getAllForGuideAndUser(int guideId, long userId) throws SQLException {
        mUserIdArg.setValue(userId);
        mGuideIdArg.setValue(guideId);
        if (mQueryByGuideAndUser == null)
            mQueryByGuideAndUser = queryBuilder().where()
                    .eq("userId", mUserIdArg).and()
                    .eq("guideId", mGuideIdArg)
                    .prepare();
        return query(mQueryByGuideAndUser);
    }

    // region Link / Unlink
    private PreparedUpdate<PlaceList> mUpdateLinkUnlinked;

    /**
     * A userId of 0 marks an unlinked list; every such row in any guide gets the given user id,
     * and the number of updated rows is returned.
     */
    public int linkUnlinkedToUser(long userId) throws SQLException {
        mUserIdArg.setValue(userId);
        if (mUpdateLinkUnlinked == null) {
            UpdateBuilder<PlaceList, UUID> ub = updateBuilder();
            ub.updateColumnValue("userId", mUserIdArg);
            // Zero is a literal in this statement, not a SelectArg, so only the new user id
            // changes between calls.
            ub.where().eq("userId", 0);
            mUpdateLinkUnlinked = ub.prepare();
        }
        return update(mUpdateLinkUnlinked);
    }

    private PreparedUpdate<PlaceList> mUpdateUnlinkAll;

    /**
     * Reverse of linkUnlinkedToUser: every row with a non-zero userId is reset to 0, and the
     * number of updated rows is returned.
     */
    public int unlinkAll() throws SQLException {
        if (mUpdateUnlinkAll == null) {
            UpdateBuilder<PlaceList, UUID> ub = updateBuilder();
            ub.updateColumnValue("userId", 0);
            ub.where().ne("userId", 0);
            mUpdateUnlinkAll = ub.prepare();
        }
        return update(mUpdateUnlinkAll);
    }
    // endregion

    private SelectArg mPlaceListItemIdArg2 = new SelectArg();

    /**
     * Statement for getAllWithItem, prepared once and bound to mPlaceListItemIdArg2.
     */
    private PreparedQuery<PlaceList> mQueryByItem;

    /**
     * Returns non-deleted lists that contain the item through a non-deleted link row, in ascending
     * sequence; it is not limited to one guide or user.
     */
    public List<PlaceList> getAllWithItem(PlaceListItem placeListItem) throws SQLException {
        mPlaceListItemIdArg2.setValue(placeListItem.getPlaceListItemId());
        if (mQueryByItem == null) {
            DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
            // Distinct list ids from the link table form the IN subquery, so a list holding the
            // item more than once appears once.
            QueryBuilder<PlaceListToPlaceListItem, UUID> pl2pliQueryBuilder = helper.getPlaceListToPlaceListItemDao().queryBuilder();
            pl2pliQueryBuilder.selectColumns("placeListId")
                    .distinct()
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListItemId", mPlaceListItemIdArg2);
            mQueryByItem = queryBuilder().orderBy("sequence", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .in("placeListId", pl2pliQueryBuilder)
                    .prepare();
        }
        return query(mQueryByItem);
    }

}

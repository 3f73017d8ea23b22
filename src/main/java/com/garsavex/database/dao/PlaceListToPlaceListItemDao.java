/*
 * Reads and rewrites the rows that place items into place lists. Each row carries a list id, an
 * item id, a sequence number giving the item's position, a modified date and an isDeleted
 * soft-delete flag. Most statements are built on first use and kept in fields; they are bound
 * through SelectArg fields shared by the methods, so a call first sets the argument values and
 * then runs the cached statement, and the synchronized methods do both under the DAO's lock. Reads
 * mostly skip soft-deleted rows, and several queries join or sub-select against the item and
 * item-data tables reached through the CORE helper. Sequence updates shift blocks of positions so
 * that positions close up after a delete, move during a reorder and open up before an insert.
 */
package com.garsavex.database.dao;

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
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class PlaceListToPlaceListItemDao extends TwBaseDao<PlaceListToPlaceListItem, UUID> {
    /**
     * Shared bind arguments: each cached statement refers to these objects rather than to values,
     * so whatever a method last set here is what the next executed statement sees.
     */
    private SelectArg mPlaceListIdArg = new SelectArg();
    private SelectArg mPlaceListItemIdArg = new SelectArg();
    /**
     * Prepared statements stay null until their method first runs and are then reused for the life
     * of the DAO, with only the SelectArg values changing between calls.
     */
    private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceList;

    private PreparedUpdate<PlaceListToPlaceListItem> mUpdateIncrementSequenceAfterReorder;
    private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDecrementSequenceAfterReorder;
    private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForPlaceList;
    private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForItem;
    private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForMapping;
    private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForItemAndList;
    private PreparedUpdate<PlaceListItem> mUpdateItemDeletedForAllMappingsDeleted;
    private PreparedUpdate<PlaceListToPlaceListItem> mUpdateSequenceMovedAfterReorder;
    private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDecrementSequenceAfterDelete;
    private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceListOrdered;

    private SelectArg mFirstAffectedSequenceArg = new SelectArg();
    private SelectArg mLastAffectedSequenceArg = new SelectArg();
    private SelectArg mMovedNewSequenceArg = new SelectArg();
    private SelectArg mPlaceListToPlaceListItemIdArg = new SelectArg();
    private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceListAndItemOrdered;
    private PreparedQuery<PlaceListItem> mQueryPlaceListNonSeparatorChildCount;
    private PreparedQuery<PlaceListToPlaceListItem> mQueryLastActiveMappingInPlaceList;
    private PreparedQuery<PlaceListToPlaceListItem> mQueryPlaceListSeparatorChildren;
    private SelectArg mLocationIdArg = new SelectArg();
    private PreparedQuery<PlaceListItem> mQueryPlaceListSeparatorChildCount;
    private PreparedQuery<PlaceListToPlaceListItem> mQueryPlaceListSeparatorChildrenWithoutHomeBase;
    private PreparedQuery<PlaceListToPlaceListItem> mQueryLastSequenceInList;
    private PreparedQuery<PlaceListToPlaceListItem> mQueryLastSequenceInDay;
    private SelectArg mSequenceArg = new SelectArg();
    private PreparedUpdate<PlaceListToPlaceListItem> mUpdateModifiedInSequenceRange;
    private SelectArg mModifiedArg = new SelectArg();
    private PreparedQuery<PlaceListItem> mQueryFirstNonSeparatorChild;
    private PreparedQuery<PlaceListToPlaceListItem> mQueryIsItemInList;
    private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceListAndPlaceListItemOrdered;
    private PreparedQuery<PlaceListToPlaceListItem> mQueryIsPoiInList;

    /**
     * The three constructors only pass their arguments to the base DAO; no statement is prepared
     * here, because each one is prepared lazily by its own method.
     */
    public PlaceListToPlaceListItemDao(ConnectionSource connectionSource, Class<PlaceListToPlaceListItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceListToPlaceListItemDao(Class<PlaceListToPlaceListItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public PlaceListToPlaceListItemDao(ConnectionSource connectionSource, DatabaseTableConfig<PlaceListToPlaceListItem> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns the list's active mappings by ascending sequence, with each mapping's item filled in
     * from the item table.
     */
    public List<PlaceListToPlaceListItem> getPlaceListItemMappingsOrdered(PlaceList placeList) throws SQLException {
        List<PlaceListToPlaceListItem> result;
        // The lock covers both the setting of mPlaceListIdArg and the query that reads it, so a
        // concurrent caller cannot rebind the list id in between.
        synchronized (this) {
            mPlaceListIdArg.setValue(placeList.getPlaceListId());

            prepareGetByPlaceListOrderedQuery();
            result = query(mQueryByPlaceListOrdered);

            //build full objects
            final int N = result.size();
            // The mapping query loads the item only as a reference; refreshing each one through
            // the item DAO reads the item's remaining columns, at the cost of one extra query per
            // mapping.
            PlaceListItemDao placeListItemDao = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao();
            for (int i = 0; i < N; i++) {
                PlaceListToPlaceListItem mappingItem = result.get(i);
                placeListItemDao.refresh(mappingItem.getPlaceListItem());
            }
        }
        return result;

    }

    /**
     * Returns every active mapping of one item within one list, by ascending sequence; more than
     * one row comes back when the item is placed in the list several times.
     */
    public List<PlaceListToPlaceListItem> getPlaceListItemMappingsOrdered(PlaceList placeList, PlaceListItem placeListItem) throws SQLException {
        List<PlaceListToPlaceListItem> result;
        synchronized (this) {
            mPlaceListIdArg.setValue(placeList.getPlaceListId());
            mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());

            if (mQueryByPlaceListAndItemOrdered == null) {
                mQueryByPlaceListAndItemOrdered = queryBuilder()
                        .orderBy("sequence", true)
                        .where()
                        .eq("isDeleted", false)
                        .and()
                        .eq("placeListId", mPlaceListIdArg)
                        .and()
                        .eq("placeListItemId", mPlaceListItemIdArg)
                        .prepare();
            }
            result = query(mQueryByPlaceListAndItemOrdered);

            //build full objects
            for (PlaceListToPlaceListItem mappingItem : result) {
                // No item query is run here: each result gets the caller's own list and item
                // objects, so later changes to those objects are visible through the mappings.
                mappingItem.setPlaceList(placeList);
                mappingItem.setPlaceListItem(placeListItem);
            }

        }
        return result;

    }

    /**
     * Builds the ordered per-list query once; callers must hold the lock and set mPlaceListIdArg
     * themselves, because this method only prepares the statement.
     */
    private void prepareGetByPlaceListOrderedQuery() throws SQLException {
        if (mQueryByPlaceListOrdered == null) {
            mQueryByPlaceListOrdered = queryBuilder()
                    .orderBy("sequence", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg).prepare();
        }
    }

    /**
     * Gets mappings, note: doesn't get PlaceListItem but only it's ID!
     */
    public synchronized List<PlaceListToPlaceListItem> getAllFor(PlaceList placeList) throws SQLException {
        // This method writes the shared list-id argument, so it holds the lock.
        mPlaceListIdArg.setValue(placeList.getPlaceListId());
        // Unlike the ordered query, this one has no orderBy, so the rows come back in whatever
        // order the database returns them.
        if (mQueryByPlaceList == null) {
            mQueryByPlaceList = queryBuilder()
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg)
                    .prepare();
        }
        return query(mQueryByPlaceList);
    }

    /**
     * Eager query with no isDeleted filter, so soft-deleted mappings are included.
     */
    public List<PlaceListToPlaceListItem> getAllForPlaceLists(List<UUID> placeListIds) throws SQLException {
        // Not cached either; the returned rows include mappings whose isDeleted flag is set.
        return queryBuilder().where().in("placeListId", placeListIds).query();
    }

    /**
     * Returns the active mapping with the lowest sequence for this item in this list, or null when
     * the item has no active mapping there.
     */
    public synchronized PlaceListToPlaceListItem getFirstMapping(PlaceList placeList, PlaceListItem placeListItem) throws SQLException {
        mPlaceListIdArg.setValue(placeList.getPlaceListId());
        mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());

        if (mQueryByPlaceListAndPlaceListItemOrdered == null) {
            mQueryByPlaceListAndPlaceListItemOrdered = queryBuilder()
                    .orderBy("sequence", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg)
                    .and()
                    .eq("placeListItemId", mPlaceListItemIdArg)
                    .prepare();
        }
        return queryForFirst(mQueryByPlaceListAndPlaceListItemOrdered);
    }

    /**
     * Sorting by sequence descending makes the first row the last active position in the list;
     * with no active mapping the result is null. This method is not synchronized even though it
     * writes mPlaceListIdArg, so getLastSequenceInDay can call it while holding the lock.
     */
    public PlaceListToPlaceListItem getLastMapping(UUID placeListId) throws SQLException {
        mPlaceListIdArg.setValue(placeListId);

        if (mQueryLastActiveMappingInPlaceList == null) {
            mQueryLastActiveMappingInPlaceList = queryBuilder()
                    .orderBy("sequence", false)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg).prepare();
        }

        return queryForFirst(mQueryLastActiveMappingInPlaceList);
    }

    /**
     * Counts the list's active mappings whose item type is one of the known non-separator types,
     * by joining the item query to the mapping query and counting the joined rows through the item
     * DAO.
     */
    public synchronized int getNonSeparatorChildCount(PlaceList parent) throws SQLException {
        mPlaceListIdArg.setValue(parent.getPlaceListId());

        if (mQueryPlaceListNonSeparatorChildCount == null) {
            QueryBuilder<PlaceListToPlaceListItem, UUID> mappingQuery = queryBuilder();
            mappingQuery.where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg);

            // The join runs from the item side, so the statement belongs to the item DAO and must
            // be counted with that DAO's countOf rather than with this one.
            QueryBuilder<PlaceListItem, UUID> placeListItemQuery = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryBuilder();

            placeListItemQuery.where().in("typeId", PlaceListItemType.KNOWN_NON_SEPARATOR_IDS);
            mQueryPlaceListNonSeparatorChildCount = placeListItemQuery.join(mappingQuery).setCountOf(true).prepare();
        }
        return (int) DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().countOf(mQueryPlaceListNonSeparatorChildCount);
    }

    /**
     * Same join as the non-separator count, but limited to the separator type.
     */
    public synchronized int getSeparatorChildCount(PlaceList parent) throws SQLException {
        mPlaceListIdArg.setValue(parent.getPlaceListId());

        if (mQueryPlaceListSeparatorChildCount == null) {
            QueryBuilder<PlaceListToPlaceListItem, UUID> mappingQuery = queryBuilder();
            mappingQuery.where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg);

            QueryBuilder<PlaceListItem, UUID> placeListItemQuery = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryBuilder();
            placeListItemQuery.where().eq("typeId", PlaceListItemType.SEPARATOR.getId());
            mQueryPlaceListSeparatorChildCount = placeListItemQuery.join(mappingQuery).setCountOf(true).prepare();
        }
        return (int) DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().countOf(mQueryPlaceListSeparatorChildCount);
    }

    /**
     * Returns the list's active separator mappings, ordered by sequence, leaving out any separator
     * that has an active home-base data row.
     */
    public synchronized List<PlaceListToPlaceListItem> getSeparatorsWithoutHomeBase(PlaceList parent) throws SQLException {
        DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        mPlaceListIdArg.setValue(parent.getPlaceListId());
        if (mQueryPlaceListSeparatorChildrenWithoutHomeBase == null) {
            QueryBuilder<PlaceListToPlaceListItem, UUID> builder = queryBuilder();

            QueryBuilder<PlaceListItemData, UUID> queryItemListItemData = dbHelper.getPlaceListItemDataDao().queryBuilder();
            QueryBuilder<PlaceListItem, UUID> separatorsWithoutHBItemId = dbHelper.getPlaceListItemDao().queryBuilder();

            // Innermost subquery: the ids of items that have an active home-base data entry.
            queryItemListItemData.selectColumns("placeListItemId")
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListItemDataTypeId", PlaceListItemDataType.HOME_BASE_ID.getId());


            // Middle subquery: active separator items whose id is not among those home-base item
            // ids.
            separatorsWithoutHBItemId.selectColumns("placeListItemId")
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("typeId", PlaceListItemType.SEPARATOR.getId())
                    .and()
                    .notIn("placeListItemId", queryItemListItemData);

            // Outer query: active mappings of the bound list whose item id falls in the middle
            // subquery's set.
            builder.orderBy("sequence", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg)
                    .and()
                    .in("placeListItemId", separatorsWithoutHBItemId);

            mQueryPlaceListSeparatorChildrenWithoutHomeBase = builder.prepare();
        }
        return dbHelper.getPlaceListToPlaceListItemDao().query(mQueryPlaceListSeparatorChildrenWithoutHomeBase);
    }

    /**
     * Same as getSeparatorsWithoutHomeBase without the home-base exclusion: every active separator
     * mapping in the list, by ascending sequence.
     */
    public synchronized List<PlaceListToPlaceListItem> getSeparators(PlaceList parent) throws SQLException {
        DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        mPlaceListIdArg.setValue(parent.getPlaceListId());
        if (mQueryPlaceListSeparatorChildren == null) {
            QueryBuilder<PlaceListToPlaceListItem, UUID> builder = queryBuilder();
            QueryBuilder<PlaceListItem, UUID> plliQuery = dbHelper.getPlaceListItemDao().queryBuilder();
            plliQuery.selectColumns("placeListItemId")
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("typeId", PlaceListItemType.SEPARATOR.getId());

            builder.orderBy("sequence", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg)
                    .and()
                    .in("placeListItemId", plliQuery);

            mQueryPlaceListSeparatorChildren = builder.prepare();
        }
        return dbHelper.getPlaceListToPlaceListItemDao().query(mQueryPlaceListSeparatorChildren);

    }

    /**
     * Looks for an item in the list whose type is not the separator type, joining the item query
     * to a mapping query limited to one row and sorted by sequence.
     */
    public synchronized PlaceListToPlaceListItem getFirstNonSeparatorChild(PlaceList parent) throws SQLException {
        mPlaceListIdArg.setValue(parent.getPlaceListId());
        if (mQueryFirstNonSeparatorChild == null) {
            QueryBuilder<PlaceListToPlaceListItem, UUID> builder = queryBuilder();
            builder.limit(1L).orderBy("sequence", true).where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg);

            QueryBuilder<PlaceListItem, UUID> placeListItemQuery = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryBuilder();
            placeListItemQuery.where().ne("typeId", PlaceListItemType.SEPARATOR.getId());
            mQueryFirstNonSeparatorChild = placeListItemQuery.join(builder).prepare();
        }
        PlaceListToPlaceListItem result = null;
        // The query returns an item, not a mapping, so the result is a new mapping object built
        // from the parent and that item rather than a row read from the mapping table; null means
        // no non-separator item matched.
        PlaceListItem resultItem = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryForFirst(mQueryFirstNonSeparatorChild);
        if (resultItem != null) {
            result = new PlaceListToPlaceListItem(parent, resultItem);
        }
        return result;
    }

    /**
     * Gives one more than the highest active sequence in the list. For example, if the last active
     * mapping has sequence 5 the result is 6, and an empty list gives 1.
     */
    public synchronized int getNextAvailableSequence(PlaceList parent) throws SQLException {
        mPlaceListIdArg.setValue(parent.getPlaceListId());

        if (mQueryLastSequenceInList == null) {
            QueryBuilder<PlaceListToPlaceListItem, UUID> builder = queryBuilder();
            // Only the sequence column is selected, so the mapping returned by queryForFirst has
            // no other field loaded and is used just for its number.
            builder.selectColumns("sequence")
                    .orderBy("sequence", false)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg);
            mQueryLastSequenceInList = builder.prepare();
        }
        int result = 1;
        PlaceListToPlaceListItem lastInList = queryForFirst(mQueryLastSequenceInList);
        if (lastInList != null) {
            result = 1 + lastInList.getSequence();
        }
        return result;
    }

    /**
     * Treats separators as day boundaries and returns the last sequence that belongs to the day
     * containing the given position.
     */
    public synchronized int getLastSequenceInDay(UUID placeListId, int sequence) throws SQLException {
        DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        mPlaceListIdArg.setValue(placeListId);
        mSequenceArg.setValue(sequence);

        if (mQueryLastSequenceInDay == null) {
            QueryBuilder<PlaceListToPlaceListItem, UUID> builder = queryBuilder();

            QueryBuilder<PlaceListItem, UUID> plliQuery = dbHelper.getPlaceListItemDao().queryBuilder();
            plliQuery.selectColumns("placeListItemId")
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("typeId", PlaceListItemType.SEPARATOR.getId());

            // Finds the first active separator after the given sequence. For example, with
            // separators at sequences 1 and 6 and a call with sequence 2, the first match is 6, so
            // the day ends at 5.
            builder.orderBy("sequence", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg)
                    .and()
                    .gt("sequence", mSequenceArg)
                    .and()
                    .in("placeListItemId", plliQuery);

            mQueryLastSequenceInDay = builder.prepare();
        }
        int result;
        PlaceListToPlaceListItem firstNext = queryForFirst(mQueryLastSequenceInDay);
        if (firstNext != null) {
            result = firstNext.getSequence() - 1;
        }
        else {
            // With no later separator, the day runs to the end of the list, and the result is the
            // last mapping. This expects the list to have at least one active mapping, because
            // getLastMapping returns null for an empty list.
            result = getLastMapping(placeListId).getSequence();
        }
        return result;
    }

    /**
     * Soft-deletes every mapping of the list, whatever its current flag, so rows that are already
     * deleted are written again.
     */
    public void setDeletedFor(PlaceList placeListToBeDeleted) throws SQLException {
        mPlaceListIdArg.setValue(placeListToBeDeleted.getPlaceListId());

        if (mUpdateDeletedTrueForPlaceList == null) {
            UpdateBuilder<PlaceListToPlaceListItem, UUID> builder = updateBuilder();
            builder.updateColumnValue("isDeleted", true)
                    .where()
                    .eq("placeListId", mPlaceListIdArg);
            mUpdateDeletedTrueForPlaceList = builder.prepare();
        }
        update(mUpdateDeletedTrueForPlaceList);
    }

    /**
     * Soft-deletes the item's active mappings in all lists; the isDeleted filter skips rows
     * already flagged.
     */
    public void setDeletedFor(PlaceListItem placeListItemToBeDeleted) throws SQLException {
        mPlaceListItemIdArg.setValue(placeListItemToBeDeleted.getPlaceListItemId());

        if (mUpdateDeletedTrueForItem == null) {
            UpdateBuilder<PlaceListToPlaceListItem, UUID> builder = updateBuilder();
            builder.updateColumnValue("isDeleted", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListItemId", mPlaceListItemIdArg);
            mUpdateDeletedTrueForItem = builder.prepare();
        }
        update(mUpdateDeletedTrueForItem);
    }

    /**
     * Soft-deletes one mapping chosen by its own id; this does not renumber the list, which is the
     * job of updateSequenceAfterDelete.
     */
    public void setDeleted(PlaceListToPlaceListItem mappingToBeDeleted) throws SQLException {
        mPlaceListToPlaceListItemIdArg.setValue(mappingToBeDeleted.getPlaceListToPlaceListItemId());

        if (mUpdateDeletedTrueForMapping == null) {
            UpdateBuilder<PlaceListToPlaceListItem, UUID> builder = updateBuilder();
            builder.updateColumnValue("isDeleted", true)
                    .where()
                    .eq("placeListToPlaceListItemId", mPlaceListToPlaceListItemIdArg);
            mUpdateDeletedTrueForMapping = builder.prepare();
        }
        update(mUpdateDeletedTrueForMapping);
    }

    /**
     * Soft-deletes every mapping of the item within the given list, including repeated placements
     * of the same item.
     */
    public void setDeletedFor(PlaceListItem placeListItemToBeDeleted, PlaceList placeListWithMappingsToDeleted) throws SQLException {
        mPlaceListItemIdArg.setValue(placeListItemToBeDeleted.getPlaceListItemId());
        mPlaceListIdArg.setValue(placeListWithMappingsToDeleted.getPlaceListId());

        if (mUpdateDeletedTrueForItemAndList == null) {
            UpdateBuilder<PlaceListToPlaceListItem, UUID> builder = updateBuilder();
            builder.updateColumnValue("isDeleted", true)
                    .where()
                    .eq("placeListItemId", mPlaceListItemIdArg)
                    .and()
                    .eq("placeListId", mPlaceListIdArg);
            mUpdateDeletedTrueForItemAndList = builder.prepare();
        }
        update(mUpdateDeletedTrueForItemAndList);
    }

    /**
     * Flags as deleted every active item that no active mapping references in any list, including
     * items that never had a mapping. Running it after the mapping deletes above leaves behind
     * items that belong to no list.
     */
    public void setItemDeletedWhereAllMappingsDeleted() throws SQLException {
        PlaceListItemDao placeListItemDao = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao();
        if (mUpdateItemDeletedForAllMappingsDeleted == null) {
            // The update is issued through the item DAO because it changes the item table, while
            // the subquery comes from this DAO's mapping table.
            UpdateBuilder<PlaceListItem, UUID> builder = placeListItemDao.updateBuilder();
            QueryBuilder<PlaceListToPlaceListItem, UUID> allNotDeletedMappingsQuery = queryBuilder();
            allNotDeletedMappingsQuery.selectColumns("placeListItemId")
                    .where()
                    .eq("isDeleted", false);
            builder.updateColumnValue("isDeleted", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .notIn("placeListItemId", allNotDeletedMappingsQuery);
            mUpdateItemDeletedForAllMappingsDeleted = builder.prepare();
        }
        placeListItemDao.update(mUpdateItemDeletedForAllMappingsDeleted);
    }

    /**
     * Moves one mapping to a new position by shifting the range between the old and new positions
     * by one and then writing the moved row's new sequence, all inside a transaction when the
     * database supports one.
     */
    public synchronized void updateSequenceAfterReorder(final UUID placeListId, final UUID movedToBeUpdated, final int firstAffectedSequence, final int lastAffectedSequence, final boolean orderIsBackwards) throws SQLException {
        if (mUpdateIncrementSequenceAfterReorder == null) {
            //predefine batch strings
            UpdateBuilder<PlaceListToPlaceListItem, UUID> builder = updateBuilder();
            // One range clause serves both shift statements; it has no isDeleted condition, so
            // soft-deleted mappings in the range also shift.
            Where<PlaceListToPlaceListItem, UUID> sequenceRangeClause = queryBuilder().where().eq("placeListId", mPlaceListIdArg)
                    .and()
                    .ge("sequence", mFirstAffectedSequenceArg)
                    .and()
                    .le("sequence", mLastAffectedSequenceArg);
            builder.updateColumnExpression("sequence", "sequence + 1");
            builder.setWhere(sequenceRangeClause);
            mUpdateIncrementSequenceAfterReorder = builder.prepare();

            // reset clears the previous column updates and where clause, so each of the three
            // statements is prepared from an empty builder.
            builder.reset();
            builder.updateColumnExpression("sequence", "sequence - 1");
            builder.setWhere(sequenceRangeClause);
            mUpdateDecrementSequenceAfterReorder = builder.prepare();

            builder.reset();
            builder.updateColumnValue("sequence", mMovedNewSequenceArg)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListToPlaceListItemId", mPlaceListToPlaceListItemIdArg);
            mUpdateSequenceMovedAfterReorder = builder.prepare();
        }

        DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        dbHelper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The arguments are bound inside the callable, so the values and the two updates
                // run together within the same transaction.
                mPlaceListIdArg.setValue(placeListId);
                mFirstAffectedSequenceArg.setValue(firstAffectedSequence);
                mLastAffectedSequenceArg.setValue(lastAffectedSequence);
                mPlaceListToPlaceListItemIdArg.setValue(movedToBeUpdated);
                // Backwards (moving up): moving the item from 7 to 3 means first 3 and last 7; the
                // range 3..7 goes up by one, so 3..6 become 4..7, and the moved row, briefly 8, is
                // set to 3. Forwards, moving from 3 to 7, the range goes down by one, so 4..7
                // become 3..6, and the moved row is set to 7.
                mMovedNewSequenceArg.setValue(orderIsBackwards ? firstAffectedSequence : lastAffectedSequence);

                // The range shift has to run before the moved-row update; in the reverse order the
                // shift would overwrite the new position of the moved row, which lies inside the
                // range.
                update(orderIsBackwards ? mUpdateIncrementSequenceAfterReorder : mUpdateDecrementSequenceAfterReorder);
                update(mUpdateSequenceMovedAfterReorder);
                return null;
            }
        });
    }

    /**
     * Closes the gap left by a deleted mapping: with the deleted mapping at 4, active mappings at
     * 5 and 6 become 4 and 5. The deleted row itself keeps its number because the condition is
     * strictly greater than.
     */
    public void updateSequenceAfterDelete(PlaceListToPlaceListItem deletedPLM) throws SQLException {
        mFirstAffectedSequenceArg.setValue(deletedPLM.getSequence());
        mPlaceListIdArg.setValue(deletedPLM.getPlaceList().getPlaceListId());
        if (mUpdateDecrementSequenceAfterDelete == null) {
            UpdateBuilder<PlaceListToPlaceListItem, UUID> builder = updateBuilder();
            builder.updateColumnExpression("sequence", "sequence - 1");
            builder.where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg)
                    .and()
                    .gt("sequence", mFirstAffectedSequenceArg);
            mUpdateDecrementSequenceAfterDelete = builder.prepare();
        }
        update(mUpdateDecrementSequenceAfterDelete);
    }

    /**
     * Stamps the current time as the modified date on active mappings whose sequence lies in the
     * range, with both ends included by between.
     */
    public void updateModified(UUID placeListId, int firstAffectedSequence, int lastAffectedSequence) throws SQLException {
        mPlaceListIdArg.setValue(placeListId);
        mModifiedArg.setValue(new Date());
        mFirstAffectedSequenceArg.setValue(firstAffectedSequence);
        mLastAffectedSequenceArg.setValue(lastAffectedSequence);
        if (mUpdateModifiedInSequenceRange == null) {
            UpdateBuilder<PlaceListToPlaceListItem, UUID> builder = updateBuilder();
            builder.updateColumnValue("modified", mModifiedArg)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg)
                    .and()
                    .between("sequence", mFirstAffectedSequenceArg, mLastAffectedSequenceArg);
            mUpdateModifiedInSequenceRange = builder.prepare();
        }
        update(mUpdateModifiedInSequenceRange);
    }

    /**
     * Built on each call; it sets the given date on the listed mappings whatever their isDeleted
     * flag.
     */
    public void updateLastModified(List<UUID> mappingIds, Date lastModified) throws SQLException {
        UpdateBuilder<PlaceListToPlaceListItem, UUID> builder = updateBuilder().updateColumnValue("modified", lastModified);
        builder.where().in("placeListToPlaceListItemId", mappingIds);
        builder.update();
    }

    /**
     * Opens room for an insert by shifting the active mappings after a position. For example,
     * afterSequence 3 and byValue 2 turn 4 and 5 into 6 and 7, freeing 4 and 5. The step is put
     * straight into the SQL expression text, and the statement is rebuilt on each call.
     */
    public void incrementSequenceAfter(PlaceList placeList, int afterSequence, int byValue) throws SQLException {
        UpdateBuilder<PlaceListToPlaceListItem, UUID> builder = updateBuilder();
        builder.updateColumnExpression("sequence", "sequence + " + byValue);
        builder.where().eq("isDeleted", false).and().eq("placeListId", placeList.getPlaceListId()).and().gt("sequence", afterSequence);
        builder.update();
    }

    /**
     * True when at least one active mapping links this item to this list; limit 1 stops the query
     * after the first match.
     */
    public boolean isItemInList(PlaceListItem placeListItem, PlaceList placeList) throws SQLException {
        mPlaceListIdArg.setValue(placeList.getPlaceListId());
        mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());

        if (mQueryIsItemInList == null) {
            mQueryIsItemInList = queryBuilder().limit(1L).selectColumns("placeListItemId")
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListItemId", mPlaceListItemIdArg)
                    .and()
                    .eq("placeListId", mPlaceListIdArg)
                    .prepare();
        }
        return !query(mQueryIsItemInList).isEmpty();
    }

    /**
     * True when the list has an active mapping to an item whose location-id data entry equals the
     * poi's location id. The data subquery has no isDeleted condition, so a data row flagged
     * deleted still counts.
     */
    public boolean isPoiInList(ServerSideChapter poi, PlaceList placeList) throws SQLException {
        mLocationIdArg.setValue(poi.getLocationId());
        mPlaceListIdArg.setValue(placeList.getPlaceListId());
        if (mQueryIsPoiInList == null) {
            QueryBuilder<PlaceListItemData, UUID> placeListItemDataQuery = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDataDao().queryBuilder();
            placeListItemDataQuery.selectColumns("placeListItemId")
                    .where()
                    .eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId())
                    .and()
                    .eq("value", mLocationIdArg);

            QueryBuilder<PlaceListToPlaceListItem, UUID> mappingQuery = queryBuilder();
            mappingQuery.limit(1L)
                    .selectColumns("placeListItemId")
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListId", mPlaceListIdArg)
                    .and()
                    .in("placeListItemId", placeListItemDataQuery);
            mQueryIsPoiInList = mappingQuery.prepare();
        }
        return !query(mQueryIsPoiInList).isEmpty();
    }

    /**
     * Same query as getAllForPlaceLists, but taking any Iterable of ids; soft-deleted mappings are
     * included.
     */
    public List<PlaceListToPlaceListItem> getForPlaceLists(Iterable<UUID> list) throws SQLException {
        return queryBuilder().where().in("placeListId", list).query();
    }
}

/*
 * Keeps string values attached to place list items, one row per item and data type, and mirrors
 * the place list data store: create, collection create and createOrUpdate all upsert by trying an
 * UPDATE on that key before inserting. Soft deletion can target one key or every live row with a
 * given type and value, and deleteForDeletedPlaceListItems hard-deletes rows whose item is flagged
 * deleted in the CORE database. Prepared statements are built once and cached, and the item-id,
 * type-id and value SelectArgs are shared between update and both updateDeleted methods, each of
 * which sets them just before executing.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PlaceListItemDataDao extends TwBaseDao<PlaceListItemData, UUID> {

    public PlaceListItemDataDao(ConnectionSource cs,
                                DatabaseTableConfig<PlaceListItemData> databaseTable) throws SQLException {
        super(cs, databaseTable);
    }

    public PlaceListItemDataDao(ConnectionSource cs,
                                Class<PlaceListItemData> dataClass) throws SQLException {
        super(cs, dataClass);
    }

    public PlaceListItemDataDao(Class<PlaceListItemData> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Read at execution time by the cached statements, so every method assigns what it uses first;
     * mValueArg serves both as the new value in update and as a filter in updateDeleted by type
     * and value.
     */
    private final SelectArg mPlaceListItemIdArg = new SelectArg();
    private final SelectArg mTypeIdArg = new SelectArg();
    private final SelectArg mModifiedDateArg = new SelectArg();
    private final SelectArg mValueArg = new SelectArg();
    private final SelectArg mIsDeletedArg = new SelectArg();
    private PreparedUpdate<PlaceListItemData> mUpdate;

    /**
     * Returns rows changed for this item and type; 0 tells createOrUpdate that no row exists yet.
     */
    @Override
    public int update(PlaceListItemData data) throws SQLException {
        mPlaceListItemIdArg.setValue(data.getPlaceListItem().getPlaceListItemId());
        mTypeIdArg.setValue(data.getTypeId());
        mModifiedDateArg.setValue(data.getModifiedDate());
        mValueArg.setValue(data.getValue());
        mIsDeletedArg.setValue(data.isDeleted());

        if (mUpdate == null) {
            UpdateBuilder<PlaceListItemData, UUID> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("value", mValueArg)
                    .updateColumnValue("modified", mModifiedDateArg)
                    .updateColumnValue("isDeleted", mIsDeletedArg)
                    .where()
                    .eq("placeListItemId", mPlaceListItemIdArg)
                    .and()
                    .eq("placeListItemDataTypeId", mTypeIdArg);
            mUpdate = updateBuilder.prepare();

        }

        return update(mUpdate);
    }

    /**
     * Acts as an upsert: an existing item and type pair is updated in place rather than inserted
     * again.
     */
    @Override
    public int create(PlaceListItemData data) throws SQLException {
        CreateOrUpdateStatus status = createOrUpdate(data);
        return status.getNumLinesChanged();
    }

    /**
     * Sum over all items of rows updated or inserted.
     */
    @Override
    public int create(Collection<PlaceListItemData> datas) throws SQLException {
        int numCreated = 0;
        for (PlaceListItemData data : datas) {
            CreateOrUpdateStatus status = createOrUpdate(data);
            numCreated += status.getNumLinesChanged();
        }
        return numCreated;
    }

    /**
     * Matching ignores isDeleted, so a soft-deleted row for the pair is returned instead of
     * writing the given one.
     */
    @Override
    public PlaceListItemData createIfNotExists(PlaceListItemData data)
            throws SQLException {
        PlaceListItemData result =
                queryBuilder().where()
                        .eq("placeListItemId", data.getPlaceListItem().getPlaceListItemId())
                        .and()
                        .eq("placeListItemDataTypeId", data.getTypeId())
                        .queryForFirst();
        if (result == null) {
            result = data;
            createOrUpdate(data);
        }
        return result;
    }


    @Override
    public CreateOrUpdateStatus createOrUpdate(PlaceListItemData data)
            throws SQLException {
        boolean created = false;
        boolean updated = false;
        // Updating first keeps a single row when the pair already exists.
        int numLines = update(data);
        if (numLines != 0) {
            updated = true;
        } else {
            numLines = super.create(data);
            created = true;
        }
        // created is true only when the insert path wrote at least one row.
        return new CreateOrUpdateStatus(created && numLines != 0, updated, numLines);
    }

    /**
     * All data rows for the given items, deleted ones included.
     */
    public List<PlaceListItemData> getForItemIds(Iterable<UUID> placeListItemIds) throws SQLException {
        Where<PlaceListItemData, UUID> where = queryBuilder().where();
        return where.in("placeListItemId", placeListItemIds).query();
    }

    /**
     * Live rows of one data type across all items.
     */
    public List<PlaceListItemData> getForTypeId(PlaceListItemDataType typeId) throws SQLException {
        Where<PlaceListItemData, UUID> where = queryBuilder().where();
        List<PlaceListItemData> items = where.eq("placeListItemDataTypeId", typeId.getId())
                                        .and().eq("isDeleted", false)
                                        .query();
        return items;
    }


    private PreparedDelete<PlaceListItemData> mDeleteForDeletedPlaceListItems;

    /**
     * The subquery selects ids of items flagged deleted and their data rows are removed outright;
     * the statement has no arguments, so the cached one is reused unchanged.
     */
    public int deleteForDeletedPlaceListItems() throws SQLException {
        if (mDeleteForDeletedPlaceListItems == null) {
            DeleteBuilder<PlaceListItemData, UUID> deleteBuilder = deleteBuilder();
            QueryBuilder<PlaceListItem, UUID> placeListItemQb = DBHelperFactory.getHelper(DatabaseType.CORE)
                    .getPlaceListItemDao().queryBuilder();
            placeListItemQb.selectColumns("placeListItemId").where().eq("isDeleted", true);
            deleteBuilder.where()
                    .in("placeListItemId", placeListItemQb);

            mDeleteForDeletedPlaceListItems = deleteBuilder.prepare();
        }

        return delete(mDeleteForDeletedPlaceListItems);
    }

    private PreparedUpdate<PlaceListItemData> mSetDeleted;

    /**
     * Only rows still live are flagged, so the count is 0 if the pair is absent or already
     * deleted.
     */
    public int updateDeleted(PlaceListItemData data) throws SQLException {
        mPlaceListItemIdArg.setValue(data.getPlaceListItem().getPlaceListItemId());
        mTypeIdArg.setValue(data.getTypeId());

        if (mSetDeleted == null) {
            UpdateBuilder<PlaceListItemData, UUID> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("isDeleted", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("placeListItemId", mPlaceListItemIdArg)
                    .and()
                    .eq("placeListItemDataTypeId", mTypeIdArg);

            mSetDeleted = updateBuilder.prepare();
        }

        return update(mSetDeleted);
    }

    private PreparedUpdate<PlaceListItemData> mSetDeletedForTypeAndValue;
    /**
     * Flags every live row of this type holding exactly this value, across all items, and returns
     * how many were flagged.
     */
    public int updateDeleted(PlaceListItemDataType type, String value) throws SQLException {
        mTypeIdArg.setValue(type.getId());
        mValueArg.setValue(value);
        if (mSetDeletedForTypeAndValue == null) {
            UpdateBuilder<PlaceListItemData, UUID> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("isDeleted", true)
            .where()
            .eq("isDeleted", false)
            .and()
            .eq("placeListItemDataTypeId", mTypeIdArg)
            .and()
            .eq("value", mValueArg);
            mSetDeletedForTypeAndValue = updateBuilder.prepare();
        }
        return update(mSetDeletedForTypeAndValue);
    }

    /**
     * Stamps the modified date on all data rows of the listed items.
     */
    public void updateLastModified(List<UUID> placeListItemIds, Date date) throws SQLException {
        UpdateBuilder<PlaceListItemData, UUID> ub = updateBuilder().updateColumnValue("modified", date);
        ub.where().in("placeListItemId", placeListItemIds);
        ub.update();
    }
}

/*
 * Stores key-value rows attached to a place list, one row per list and data type, and reads them
 * back as typed values. Writes go through createOrUpdate, which first tries an UPDATE keyed on
 * list id plus type id and inserts only when nothing matched, so both create methods act as
 * upserts. Deletion is soft: updateDeleted flags rows, and deleteForDeletedPlaceLists later
 * removes the rows whose parent list is flagged deleted. The typed getters all go through
 * getStringData and getNonDeleted. Statements are prepared on first use and cached, and they share
 * SelectArg fields that each method fills just before executing.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListDataType;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PlaceListDataDao extends TwBaseDao<PlaceListData, Void> {

	public PlaceListDataDao(ConnectionSource cs,
			DatabaseTableConfig<PlaceListData> databaseTable) throws SQLException {
		super(cs, databaseTable);
	}

	public PlaceListDataDao(ConnectionSource cs, Class<PlaceListData> dataClass)
			throws SQLException {
		super(cs, dataClass);
	}

	public PlaceListDataDao(Class<PlaceListData> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Placeholders bound into the cached statements; their values are read when a statement
	 * executes, so each method sets what it needs right before running it, and the list-id and
	 * type-id args are reused by update, updateDeleted and getNonDeleted.
	 */
	private final SelectArg mPlaceListIdArg = new SelectArg();
	private final SelectArg mTypeIdArg = new SelectArg();
	private final SelectArg mModifiedDateArg = new SelectArg();
	private final SelectArg mValueArg = new SelectArg();
	private final SelectArg mIsDeletedArg = new SelectArg();
	/**
	 * Built on the first update call and reused afterwards; it holds the SelectArg objects, not
	 * their values.
	 */
	private PreparedUpdate<PlaceListData> mUpdate;
	/**
	 * Reports the rows touched by the upsert, so a row already present for this list and type is
	 * updated rather than inserted again.
	 */
	@Override
	public int create(PlaceListData data) throws SQLException {
		CreateOrUpdateStatus status = createOrUpdate(data);
		return status.getNumLinesChanged();
	}

	/**
	 * Sums rows changed across all items; e.g. two items, one updating an existing row and one
	 * inserted, give 2.
	 */
	@Override
	public int create(Collection<PlaceListData> datas) throws SQLException {
		int numCreated = 0;
		for (PlaceListData data : datas) {
			CreateOrUpdateStatus status = createOrUpdate(data);
			numCreated += status.getNumLinesChanged();
		}
		return numCreated;
	}

	/**
	 * The lookup by list and type does not filter on isDeleted, so an existing soft-deleted row is
	 * returned as is; only when nothing matches is the given object written and returned.
	 */
	@Override
	public PlaceListData createIfNotExists(PlaceListData data)
			throws SQLException {
		PlaceListData result =
				queryBuilder().where()
						.eq("placeListId", data.getPlaceList().getPlaceListId())
						.and()
						.eq("placeListDataTypeId", data.getTypeId())
						.queryForFirst();
		if (result == null) {
			result = data;
			createOrUpdate(data);
		}
		return result;
	}

	/**
	 * Overwrites value, modified date and deleted flag of the row matching this list and type, and
	 * returns the rows changed; 0 means no such row, which createOrUpdate takes as the cue to
	 * insert.
	 */
	@Override
	public int update(PlaceListData data) throws SQLException {
		mPlaceListIdArg.setValue(data.getPlaceList().getPlaceListId());
		mTypeIdArg.setValue(data.getTypeId());
		mModifiedDateArg.setValue(data.getModifiedDate());
		mValueArg.setValue(data.getValue());
		mIsDeletedArg.setValue(data.isDeleted());
		
		if (mUpdate == null) {
			UpdateBuilder<PlaceListData, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("value", mValueArg)
						.updateColumnValue("modified", mModifiedDateArg)
						.updateColumnValue("isDeleted", mIsDeletedArg)
						.where()
						.eq("placeListId", mPlaceListIdArg)
						.and()
						.eq("placeListDataTypeId", mTypeIdArg);
			mUpdate = updateBuilder.prepare();
					
		}
		
		return update(mUpdate);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(PlaceListData data)
			throws SQLException {
		boolean created = false;
		boolean updated = false;
		// Trying the update first keeps a single row per list and type pair when one already
		// exists.
		int numLines = update(data);
		if (numLines != 0) {
			updated = true;
		} else {
			numLines = super.create(data);
			created = true;
		}
		// created is reported only if the insert actually wrote a row; updated and created are
		// never both true.
		return new CreateOrUpdateStatus(created && numLines != 0, updated, numLines);
	}
	
	/**
	 * Returns data rows for any of the given list ids, deleted ones included.
	 */
	public List<PlaceListData> getForItemIds(Iterable<UUID> placeListItemIds) throws SQLException {
		Where<PlaceListData, Void> where = queryBuilder().where();
		return where.in("placeListId", placeListItemIds).query();
	}
	
	
	private PreparedUpdate<PlaceListData> mSetDeleted;
	/**
	 * Flags the row for this list and type as deleted; the isDeleted = false condition means the
	 * count covers only rows newly flagged, so a second call for the same pair returns 0.
	 */
	public int updateDeleted(UUID placeListId, PlaceListDataType type) throws SQLException {
		mPlaceListIdArg.setValue(placeListId);
		mTypeIdArg.setValue(type.id);
		
		if (mSetDeleted == null) {
			UpdateBuilder<PlaceListData, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("isDeleted", true)
				.where()
				.eq("isDeleted", false)
				.and()
				.eq("placeListId", mPlaceListIdArg)
				.and()
				.eq("placeListDataTypeId", mTypeIdArg);
			
			mSetDeleted = updateBuilder.prepare();
		}
		
		return update(mSetDeleted);
	}
	
	public int updateDeleted(PlaceListData data) throws SQLException {
		return updateDeleted(data.getPlaceList().getPlaceListId(), data.getType());
	}
	
	private PreparedDelete<PlaceListData> mDeleteForDeletedPlaceLists;
	/**
	 * Hard-deletes data rows whose placeListId appears in a subquery over the CORE database's
	 * place list table selecting lists flagged deleted; the statement has no arguments, so the
	 * cached one is reused unchanged.
	 */
	public int deleteForDeletedPlaceLists() throws SQLException {
		if (mDeleteForDeletedPlaceLists == null) {
			DeleteBuilder<PlaceListData, Void> deleteBuilder = deleteBuilder();
			QueryBuilder<PlaceList, UUID> placeListQb = DBHelperFactory.getHelper(DatabaseType.CORE)
					.getPlaceListDao().queryBuilder();
			placeListQb.selectColumns("placeListId").where().eq("isDeleted", true);
			deleteBuilder.where()
						.in("placeListId", placeListQb);
			
			mDeleteForDeletedPlaceLists = deleteBuilder.prepare();
		}
		
		return delete(mDeleteForDeletedPlaceLists);
	}
	
	private PreparedQuery<PlaceListData> mQueryForListAndType;
	/**
	 * Returns the first non-deleted row for this list and type, or null when there is none.
	 */
	public PlaceListData getNonDeleted(UUID placeListId, PlaceListDataType type) throws SQLException {
		mPlaceListIdArg.setValue(placeListId);
		mTypeIdArg.setValue(type.id);
		
		if (mQueryForListAndType == null) {
			mQueryForListAndType = queryBuilder()
									.where()
										.eq("placeListId", mPlaceListIdArg)
										.and()
										.eq("placeListDataTypeId", mTypeIdArg)
										.and()
										.eq("isDeleted", false)
									.prepare();
		}
		
		return queryForFirst(mQueryForListAndType);
	}

	/**
	 * The stored string is read as whole seconds since the epoch, so "60" becomes a Date 60000 ms
	 * after it; a missing row or a non-integer string gives null.
	 */
	public Date getDateData(PlaceList placeList, PlaceListDataType type) {
		String str = getStringData(placeList, type);
		if (str == null) {
			return null;
		}
		Date d = null;
		try {
			long millis = Long.valueOf(str)*1000;
			d = new Date(millis);
		} catch (NumberFormatException e) {
		}
		return d;
	}
	
	/**
	 * "42" gives 42; "4.2", blank or out-of-range text makes Integer.valueOf throw, which is
	 * caught and yields null.
	 */
	public Integer getIntData(PlaceList placeList, PlaceListDataType type) {
		String str = getStringData(placeList, type);
		if (str == null) {
			return null;
		}
		Integer i = null;
		try {
			i = Integer.valueOf(str);
		} catch (NumberFormatException e) {
		}
		return i;
	}
	
	/**
	 * "1" and "0" map to true and false; any other text goes to Boolean.valueOf, which is true
	 * only for "true" in any letter case, so "yes" gives false.
	 */
	public Boolean getBoolData(PlaceList placeList, PlaceListDataType type) {
		String str = getStringData(placeList, type);
		if (str == null) {
			return null;
		}
		Boolean b = null;
		if (str.equalsIgnoreCase("1")) {
			b = true;
		} else if (str.equalsIgnoreCase("0")) {
			b = false;
		} else {
			b = Boolean.valueOf(str);
		}
		return b;
	}
	
	/**
	 * A missing value gives null; Double.valueOf is not wrapped here, so text that is not a number
	 * raises NumberFormatException to the caller.
	 */
	public Double getDoubleData(PlaceList placeList, PlaceListDataType type) {
		String str = getStringData(placeList, type);
		if (str == null) {
			return null;
		}
		return Double.valueOf(str);
	}
	
	/**
	 * Common source for the typed getters: a database error is logged and treated like a missing
	 * row, so callers see null either way.
	 */
	public String getStringData(PlaceList placeList, PlaceListDataType type) {
		PlaceListData data;
		try {
			data = getNonDeleted(placeList.getPlaceListId(), type);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Failed to retrieve PlaceListData for list and type: " + placeList + ", " + type);
			data = null;
		}
		if (data == null) {
			return null;
		}
		
		return data.getValue();
	}
}

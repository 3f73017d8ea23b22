/*
 * Finds place list items through the data rows attached to them, matching an item by a location id
 * or a full tour id stored in its item data, and leaves out items flagged deleted. Each lookup
 * builds a subquery on the item data table from the CORE database helper and feeds it into an IN
 * filter on item id. Single-value lookups prepare their statement on first use and cache it with a
 * SelectArg set per call, while the list variants rebuild their query each time. setDeleted
 * soft-deletes one item, and updateLastModified stamps a modified date on a batch of ids.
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
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Location;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PlaceListItemDao extends TwBaseDao<PlaceListItem, UUID> {

	public PlaceListItemDao(ConnectionSource cs,
			DatabaseTableConfig<PlaceListItem> databaseTable) throws SQLException {
		super(cs, databaseTable);
	}

	public PlaceListItemDao(ConnectionSource cs, Class<PlaceListItem> dataClass)
			throws SQLException {
		super(cs, dataClass);
	}

	public PlaceListItemDao(Class<PlaceListItem> dataClass) throws SQLException {
		super(dataClass);
	}
	
	/**
	 * Bound into the cached POI query; setting it before queryForFirst is what changes the
	 * location searched.
	 */
	private SelectArg mLocationIdArg = new SelectArg();
	private PreparedQuery<PlaceListItem> mItemForPoiQuery;
	
	/**
	 * The subquery selects item ids from data rows typed LOCATION_ID whose value equals the
	 * location id; of the matching items only the first non-deleted one is returned, or null.
	 */
	public PlaceListItem getNonDeletedItemForPoi(int locationId) throws SQLException {
		mLocationIdArg.setValue(locationId);
		if (mItemForPoiQuery == null) {
			QueryBuilder<PlaceListItemData, UUID> itemDataQb = DBHelperFactory.getHelper(DatabaseType.CORE)
					.getPlaceListItemDataDao().queryBuilder();
			itemDataQb.selectColumns("placeListItemId").where()
								.eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId())
								.and()
								.eq("value", mLocationIdArg);
		
			mItemForPoiQuery = queryBuilder()
										.where()
										.eq("isDeleted", false)
										.and()
										.in("placeListItemId", itemDataQb).prepare();
		}
		
		
		return queryForFirst(mItemForPoiQuery);
	}
	
	private SelectArg mFullTourId = new SelectArg();
	private PreparedQuery<PlaceListItem> mItemForTourQuery;
	
	/**
	 * Same pattern as the POI lookup, matching data rows typed FULL_TOUR_ID against the given id.
	 */
	public PlaceListItem getNonDeletedItemForTour(String fullTourId) throws SQLException {
		mFullTourId.setValue(fullTourId);
		
		if (mItemForTourQuery == null) {
			QueryBuilder<PlaceListItemData, UUID> itemDataQb = DBHelperFactory.getHelper(DatabaseType.CORE)
					.getPlaceListItemDataDao().queryBuilder();
			itemDataQb.selectColumns("placeListItemId").where()
							.eq("placeListItemDataTypeId", PlaceListItemDataType.FULL_TOUR_ID.getId())
							.and()
							.eq("value", mFullTourId);
			
			mItemForTourQuery = queryBuilder()
										.where()
										.eq("isDeleted", false)
										.and()
										.in("placeListItemId", itemDataQb)
										.prepare();
		}
		
		
		return queryForFirst(mItemForTourQuery);
	}

	/**
	 * Built fresh on every call because the IN list of tour ids comes from the argument; returns
	 * all non-deleted items carrying any of these tour ids.
	 */
	public List<PlaceListItem> getNonDeletedItemsForTours(List<String> fullTourIds) throws SQLException {
		QueryBuilder<PlaceListItemData, UUID> itemDataQb = DBHelperFactory.getHelper(DatabaseType.CORE)
				.getPlaceListItemDataDao().queryBuilder();
		itemDataQb.selectColumns("placeListItemId").where()
						.eq("placeListItemDataTypeId", PlaceListItemDataType.FULL_TOUR_ID.getId())
						.and()
						.in("value", fullTourIds);

		return queryBuilder()
				.where()
				.eq("isDeleted", false)
				.and()
				.in("placeListItemId", itemDataQb)
				.query();
	}

	/**
	 * Like the tour variant, but matches LOCATION_ID data rows against the given location ids.
	 */
	public List<PlaceListItem> getNonDeletedItemsForPois(List<Integer> locationIds) throws SQLException {
		QueryBuilder<PlaceListItemData, UUID> itemDataQb = DBHelperFactory.getHelper(DatabaseType.CORE)
				.getPlaceListItemDataDao().queryBuilder();
		itemDataQb.selectColumns("placeListItemId").where()
						.eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId())
						.and()
						.in("value", locationIds);

		return queryBuilder()
				.where()
				.eq("isDeleted", false)
				.and()
				.in("placeListItemId", itemDataQb)
				.query();
	}
	
	public PlaceListItem getNonDeletedItemForPoi(Location location) throws SQLException {
		return getNonDeletedItemForPoi(location.getLocationId());
	}
	
	/**
	 * Includes deleted items; getNonDeletedItemsForIds is the filtered counterpart.
	 */
	public List<PlaceListItem> getItemsForIds(Iterable<UUID> placeListItemIds) throws SQLException {
		Where<PlaceListItem, UUID> where = queryBuilder().where();
		return where.in("placeListItemId", placeListItemIds).query();
	}
	
	public List<PlaceListItem> getNonDeletedItemsForIds(Iterable<UUID> placeListItemIds) throws SQLException {
		Where<PlaceListItem, UUID> where = queryBuilder().where()
												.eq("isDeleted", false)
												.and();
		
		return where.in("placeListItemId", placeListItemIds).query();
	}
	
	private PreparedUpdate<PlaceListItem> mSetDeletedUpdate;
	private SelectArg mPlaceListItemIdArg = new SelectArg();
	
	/**
	 * Flags one item deleted by id whatever its current state; the row count from update is
	 * discarded, so an unknown id passes without error.
	 */
	public void setDeleted(PlaceListItem placeListItem) throws SQLException {
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());
		
		if (mSetDeletedUpdate == null) {
			UpdateBuilder<PlaceListItem, UUID> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("isDeleted", true)
			.where().eq("placeListItemId", mPlaceListItemIdArg);
			
			mSetDeletedUpdate = updateBuilder.prepare();
		}
		
		
		update(mSetDeletedUpdate);
	}
	
	/**
	 * Sets the same modified date on every listed item, deleted or not.
	 */
	public void updateLastModified(List<UUID> placeListItemIds, Date date) throws SQLException {
		UpdateBuilder<PlaceListItem, UUID> ub = updateBuilder().updateColumnValue("modified", date);
		ub.where().in("placeListItemId", placeListItemIds);
		ub.update();
	}
}

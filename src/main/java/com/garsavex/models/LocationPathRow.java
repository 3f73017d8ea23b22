/*
 * Reads one path string stored for a location within a guide from the LocationPath table. It
 * offers getters only, so its fields are filled by the persistence library when rows are loaded,
 * and no field is marked as id or unique.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationPathDao;

@DatabaseTable(daoClass = LocationPathDao.class, tableName = "LocationPath")
public class LocationPathRow {

	public static final String COLUMN_LOCATION_ID = "locationId";
	public static final String COLUMN_GUIDE_ID = "guideId";
	public static final String COLUMN_PATH = "path";


	@DatabaseField(columnName = COLUMN_LOCATION_ID)
	private int locationId;

	@DatabaseField(columnName = COLUMN_GUIDE_ID)
	private int guideId;

	@DatabaseField(columnName = COLUMN_PATH)
	private String path;

	public String getPath() {
		return path;
	}

	public int getLocationId() {
		return locationId;
	}

	public int getGuideId() {
		return guideId;
	}

}

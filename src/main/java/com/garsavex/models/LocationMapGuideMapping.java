/*
 * Links a location to a guide as one row of a join table, with a unique constraint over the pair
 * so the same location and guide are never linked twice. No field is marked as id; the two ints
 * are the row's whole content.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMapGuideMappingDao;

import java.io.Serializable;

@DatabaseTable(daoClass = LocationMapGuideMappingDao.class, tableName = "LocationMapGuideMapping")
public class LocationMapGuideMapping implements Serializable {

	public static final String COLUMN_LOCATION_ID = "locationId";
	public static final String COLUMN_GUIDE_ID = "guideId";
	
	private static final long serialVersionUID = 3951015743090358600L;
	
	@DatabaseField(columnName = COLUMN_LOCATION_ID, uniqueCombo=true)
	private int mLocationId;
	
	@DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo=true)
	private int mGuideId;
	
	public int getGuideId() {
		return mGuideId;
	}

	public void setGuideId(int guideId) {
		mGuideId = guideId;
	}

	public int getLocationId() {
		return mLocationId;
	}

	public void setLocationId(int locationId) {
		mLocationId = locationId;
	}

	
}

/*
 * Describes one downloadable map for a location as a database row keyed by location id, with its
 * name, version, file size, two timestamps and a latitude/longitude bounding box. The persistence
 * library fills and saves the annotated fields, the accessors expose them, and the static
 * comparator sorts entries by name for display. Equality and hashing rest on the location id
 * alone.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMapEntryDao;

import java.io.Serializable;
import java.util.Comparator;

@DatabaseTable(daoClass = LocationMapEntryDao.class, tableName = "LocationMapEntry")
public class LocationMapEntry implements Serializable {

	public static final String COLUMN_LOCATION_ID = "locationId";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_FILE_SIZE = "fileSize";
	public static final String COLUMN_LAST_GENERATED = "lastGenerated";
	public static final String COLUMN_LAST_UPDATED = "lastUpdated";
	public static final String COLUMN_MIN_LATITUDE = "minLatitude";
	public static final String COLUMN_MAX_LATITUDE = "maxLatitude";
	public static final String COLUMN_MIN_LONGITUDE = "minLongitude";
	public static final String COLUMN_MAX_LONGITUDE = "maxLongitude";
	
	private static final long serialVersionUID = 3748908932808321506L;

	/**
	 * Orders by name ignoring case, then breaks ties case-sensitively so the order is total:
	 * "rome" and "Rome" are equal ignoring case, and the second pass puts "Rome" first because 'R'
	 * sorts before 'r'.
	 */
	public static Comparator<LocationMapEntry> ENTRY_COMPARATOR_ALPHABETIC_ASCENDING = new Comparator<LocationMapEntry>() {
		
		@Override
		public int compare(LocationMapEntry entry1, LocationMapEntry entry2) {
			
	    	int result = String.CASE_INSENSITIVE_ORDER.compare(entry1.getName(), entry2.getName());
	    	
	    	if(result == 0) {
	    		result = entry1.getName().compareTo(entry2.getName());
	    	}
	    	
			return result;
		}
		
	};
	
	/**
	 * Marked as the table's id column, so at most one row exists per location id.
	 */
	@DatabaseField(columnName = COLUMN_LOCATION_ID, id = true)
	private int mLocationId;
	
	@DatabaseField(columnName = COLUMN_NAME)
	private String mName;

	@DatabaseField(columnName = COLUMN_VERSION)
	private String mVersion;
	
	@DatabaseField(columnName = COLUMN_FILE_SIZE)
	private long mFileSize;

	@DatabaseField(columnName = COLUMN_LAST_GENERATED)
	private long mLastGenerated;
	
	@DatabaseField(columnName = COLUMN_LAST_UPDATED)
	private long mLastUpdated;
	
	/**
	 * Together the four bounds describe the area the map covers, each saved in its own column
	 * named by the constants above.
	 */
	@DatabaseField(columnName = COLUMN_MIN_LONGITUDE)
	private double mMinLongitude;
	@DatabaseField(columnName = COLUMN_MAX_LONGITUDE)
	private double mMaxLongitude;
	@DatabaseField(columnName = COLUMN_MIN_LATITUDE)
	private double mMinLatitude;
	@DatabaseField(columnName = COLUMN_MAX_LATITUDE)
	private double mMaxLatitude;
	
	public int getLocationId() {
		return mLocationId;
	}
	
	public void setLocationId(int locationId) {
		mLocationId = locationId;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getVersion() {
		return mVersion;
	}
	
	public void setVersion(String version) {
		mVersion = version;
	}
	
	public long getFileSize() {
		return mFileSize;
	}
	
	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}
	
	public long getLastGenerated() {
		return mLastGenerated;
	}
	
	public void setLastGenerated(long lastGenerated) {
		mLastGenerated = lastGenerated;
	}
	
	public long getLastUpdated() {
		return mLastUpdated;
	}
	
	public void setLastUpdated(long lastUpdated) {
		mLastUpdated = lastUpdated;
	}

	public double getMaxLongitude() {
		return mMaxLongitude;
	}

	public void setMaxLongitude(double maxLongitude) {
		mMaxLongitude = maxLongitude;
	}

	public double getMinLongitude() {
		return mMinLongitude;
	}

	public void setMinLongitude(double minLongitude) {
		mMinLongitude = minLongitude;
	}

	public double getMaxLatitude() {
		return mMaxLatitude;
	}

	public void setMaxLatitude(double maxLatitude) {
		mMaxLatitude = maxLatitude;
	}

	public double getMinLatitude() {
		return mMinLatitude;
	}

	public void setMinLatitude(double minLatitude) {
		mMinLatitude = minLatitude;
	}

	/**
	 * Two entries are equal when their location ids match, even if their names, versions or bounds
	 * differ, so a set of entries keeps at most one per location.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LocationMapEntry that = (LocationMapEntry) o;

		if (mLocationId != that.mLocationId) return false;

		return true;
	}

	/**
	 * Returns the id itself, keeping hashing in step with equals: entries equal by id always share
	 * a hash.
	 */
	@Override
	public int hashCode() {
		return mLocationId;
	}
}

/*
 * Holds the localized name of a location type, one row per type id and language, together with the
 * group the type belongs to. The stored ids turn into LocationTypeLabel and LocationTypeGroupLabel
 * constants through their fromId lookups, which yield UNKNOWN for ids those enums do not list.
 * Equality looks at the ids and language but not the name.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationTypeDao;

@DatabaseTable(daoClass = LocationTypeDao.class, tableName = "LocationType")
public class LocationType {
	
	public static final String COLUMN_LOCATION_TYPE_ID = "locationTypeId";
	public static final String COLUMN_LOCATION_TYPE_GROUP_ID = "locationTypeGroupId";
	public static final String COLUMN_LANGUAGE = "language";
	public static final String COLUMN_LOCATION_NAME = "name";
	
	/**
	 * Type id and language form the unique pair, so each type has at most one name per language.
	 */
	@DatabaseField(columnName = COLUMN_LOCATION_TYPE_ID, uniqueCombo = true)
	private int locationTypeId;

	@DatabaseField(columnName = COLUMN_LOCATION_TYPE_GROUP_ID)
	private int locationTypeGroupId;

	@DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
	private Language language;

	@DatabaseField(columnName = COLUMN_LOCATION_NAME)
	private String name;

	public int getLocationTypeId() {
		return locationTypeId;
	}

	public void setLocationTypeId(int locationTypeId) {
		this.locationTypeId = locationTypeId;
	}

	public LocationTypeLabel getLocationTypeLabel() {
		return LocationTypeLabel.fromId(locationTypeId);
	}
	
	public int getLocationTypeGroupId() {
		return locationTypeGroupId;
	}

	public void setLocationTypeGroupId(int locationTypeGroupId) {
		this.locationTypeGroupId = locationTypeGroupId;
	}
	
	public LocationTypeGroupLabel getLocationTypeGroupLabel() {
		return LocationTypeGroupLabel.fromId(locationTypeGroupId);
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "LocationType{" +
				"locationTypeId=" + locationTypeId +
				", locationTypeGroupId=" + locationTypeGroupId +
				", language=" + language +
				", name='" + name + '\'' +
				'}';
	}

	/**
	 * Name is left out, so two rows differing only in their translated text are equal; the group
	 * id still counts.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LocationType that = (LocationType) o;

		if (locationTypeId != that.locationTypeId) return false;
		if (locationTypeGroupId != that.locationTypeGroupId) return false;
		return language == that.language;
	}

	/**
	 * Combines the same three fields as equals with the multiply-by-31 scheme: type 7 and group 2
	 * give 7*31+2 = 219, then 219*31 plus the language hash.
	 */
	@Override
	public int hashCode() {
		int result = locationTypeId;
		result = 31 * result + locationTypeGroupId;
		result = 31 * result + language.hashCode();
		return result;
	}
}

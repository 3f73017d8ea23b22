/*
 * Holds the localized name of a location type group, one row per group id and language, with
 * fromId turning the stored id into a LocationTypeGroupLabel. Unlike LocationType, its equals and
 * hashCode include the name, so two rows with the same id and language but different text are
 * unequal.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationTypeGroupDao;

@DatabaseTable(daoClass = LocationTypeGroupDao.class, tableName = "LocationTypeGroup")
public class LocationTypeGroup {

	public static final String COLUMN_LOCATION_TYPE_GROUP_ID = "locationTypeGroupId";
	public static final String COLUMN_LANGUAGE = "language";
	public static final String COLUMN_LOCATION_NAME = "name";
	
	/**
	 * Group id and language form the unique pair, so each group has at most one name per language.
	 */
	@DatabaseField(columnName = COLUMN_LOCATION_TYPE_GROUP_ID, uniqueCombo = true)
	private int locationTypeGroupId;

	@DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
	private Language language;

	@DatabaseField(columnName = COLUMN_LOCATION_NAME)
	private String name;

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
		return "LocationTypeGroup{" +
				"locationTypeGroupId=" + locationTypeGroupId +
				", language=" + language +
				", name='" + name + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LocationTypeGroup that = (LocationTypeGroup) o;

		if (locationTypeGroupId != that.locationTypeGroupId) return false;
		if (language != that.language) return false;
		return name.equals(that.name);

	}

	/**
	 * Folds id, language hash and name hash with factor 31, matching the three fields equals
	 * compares: id 8 gives 8*31 plus the language hash, then that times 31 plus the name hash.
	 */
	@Override
	public int hashCode() {
		int result = locationTypeGroupId;
		result = 31 * result + language.hashCode();
		result = 31 * result + name.hashCode();
		return result;
	}
}

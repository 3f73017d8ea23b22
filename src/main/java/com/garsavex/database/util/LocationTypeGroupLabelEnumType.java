/*
 * Stores a LocationTypeGroupLabel enum as the integer in its id field rather than its ordinal, and
 * reads it back by searching the constants for that id. The class is package-private and shares
 * one instance through getSingleton.
 */
package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.EnumIntegerType;
import com.garsavex.models.LocationTypeGroupLabel;

import java.sql.SQLException;

class LocationTypeGroupLabelEnumType extends EnumIntegerType {
	private final static LocationTypeGroupLabelEnumType INSTANCE = new LocationTypeGroupLabelEnumType();

	public static LocationTypeGroupLabelEnumType getSingleton() {
		return INSTANCE;
	}

	private LocationTypeGroupLabelEnumType() {
		super(SqlType.INTEGER, new Class[]{LocationTypeGroupLabel.class});
	}

	// Compatibility
	protected LocationTypeGroupLabelEnumType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		// Without a field type, the raw column value is returned as is.
		if (fieldType == null) {
			return sqlArg;
		}

		// Unknown values map to null.
		int value = (int) sqlArg;
		LocationTypeGroupLabel[] values = LocationTypeGroupLabel.values();
		for (LocationTypeGroupLabel type : values) {
			// The first match wins, so an id shared by two constants reads back as the earlier
			// one.
			if (type.id == value) {
				return type;
			}
		}
		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		return ((LocationTypeGroupLabel) javaObject).id;
	}
}

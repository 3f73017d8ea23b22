/*
 * Stores a LocationTypeLabel enum as the integer in its id field instead of its ordinal, and reads
 * it back by matching that id against the constants. One shared instance comes from getSingleton.
 */
package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.EnumIntegerType;
import com.garsavex.models.LocationTypeLabel;

import java.sql.SQLException;

public class LocationTypeLabelEnumType extends EnumIntegerType {
	private final static LocationTypeLabelEnumType INSTANCE = new LocationTypeLabelEnumType();

	public static LocationTypeLabelEnumType getSingleton() {
		return INSTANCE;
	}

	private LocationTypeLabelEnumType() {
		super(SqlType.INTEGER, new Class[]{LocationTypeLabel.class});
	}

	// Compatibility
	protected LocationTypeLabelEnumType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		// With no field type, the raw column value passes through unconverted.
		if (fieldType == null) {
			return sqlArg;
		}

		// Unknown values map to null.
		int value = (int) sqlArg;
		LocationTypeLabel[] values = LocationTypeLabel.values();
		for (LocationTypeLabel type : values) {
			if (type.id == value) {
				return type;
			}
		}
		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// A constant with id 7 is written as 7 and, through the search above, read back as that
		// constant.
		return ((LocationTypeLabel) javaObject).id;
	}
}

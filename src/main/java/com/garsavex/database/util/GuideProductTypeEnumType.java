/*
 * Stores a GuideProductType enum as the integer id that each constant reports, rather than its
 * ordinal, and reads it back by scanning the constants for that id. One shared instance comes from
 * getSingleton.
 */
package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.EnumIntegerType;
import com.garsavex.database.GuideProductType;

import java.sql.SQLException;

public class GuideProductTypeEnumType extends EnumIntegerType {

	private final static GuideProductTypeEnumType INSTANCE = new GuideProductTypeEnumType();

	public static GuideProductTypeEnumType getSingleton() {
		return INSTANCE;
	}

	private GuideProductTypeEnumType() {
		super(SqlType.INTEGER, new Class[]{GuideProductType.class});
	}

	// Compatibility
	protected GuideProductTypeEnumType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		// With no field type, the raw column value is returned unconverted.
		if (fieldType == null) {
			return sqlArg;
		}

		// Unknown values map to null.
		int value = (int) sqlArg;
		GuideProductType[] values = GuideProductType.values();
		for (GuideProductType type : values) {
			// The first constant whose id matches wins, so an id shared by two constants reads
			// back as the earlier one.
			if (type.getId() == value) {
				return type;
			}
		}
		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		GuideProductType type = (GuideProductType) javaObject;
		return type.getId();
	}
}

/*
 * Stores an Integer color as a hex text column and turns it back into an int with Android's
 * Color.parseColor. One shared instance comes from getSingleton. Writing always uses the
 * eight-digit form, so a stored value reads back as the same int.
 */
package com.garsavex.database.util;

import android.graphics.Color;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

public class IntHexColorCodeType extends BaseDataType {

	private final static IntHexColorCodeType INSTANCE = new IntHexColorCodeType();

	public static IntHexColorCodeType getSingleton() {
		return INSTANCE;
	}

	private IntHexColorCodeType() {
		super(SqlType.STRING, new Class[]{Integer.class});
	}

	// Compatibility
	protected IntHexColorCodeType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		return Color.parseColor((String) sqlArg);
	}

	/**
	 * For example, 0xff00ff00 is written as "#ff00ff00" and parsed back to the same int.
	 */
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		// Always written as eight digits (#aarrggbb), so a zero alpha byte is kept.
		return String.format("#%08x", (int) javaObject);
	}

	/**
	 * A default value from the field annotation is parsed the same way. If parseColor rejects the
	 * text, the error is rethrown as an SQLException that names the field and the text.
	 */
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		try {
			return Color.parseColor(defaultStr);
		}
		catch (IllegalArgumentException e){
			throw SqlExceptionUtil.create("Problems with field " + fieldType + " parsing default HTML color code String: '" +
					defaultStr + "'", e);
		}
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		// Reads the column as a string, so sqlArgToJava receives the hex text.
		return results.getString(columnPos);
	}
}

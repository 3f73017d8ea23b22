package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateLongType;

import java.util.Date;

/**
 * Date Long Data type for use by DAOs. This converts date fields stored as Date objects,
 * but treats them as Unix timestamps (number of seconds, not milliseconds).
 * If this does not fit your need, the default DateLongType might instead, as it uses
 * UTC milliseconds.
 */
public class DateLongSecondsType extends DateLongType {

	private static final DateLongSecondsType singleTon = new DateLongSecondsType();

	public static DateLongSecondsType getSingleton() {
		return singleTon;
	}

	private DateLongSecondsType() {
		super(SqlType.LONG, new Class[0]);
	}

	// Compatibility
	protected DateLongSecondsType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		// Stored seconds become milliseconds, e.g. 1500 becomes a Date at 1500000 ms.
		return new Date((Long) sqlArg * 1000L);
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// Integer division drops sub-second precision, e.g. 1999 ms is stored as 1.
		return ((Date) javaObject).getTime() / 1000;
	}
}

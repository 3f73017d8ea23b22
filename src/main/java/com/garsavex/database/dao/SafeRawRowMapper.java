/*
 * Turns one raw result row into a new model object by matching each column name to a mapped column
 * of the table, converting its string value and assigning it to the field. Names the table does
 * not map are skipped, with a warning unless they appear in the unmapped-column set given at
 * construction.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.table.TableInfo;
import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * Strict RawRowMapper implementation. Provides feedback if columns don't exist in your model class that exist in raw results.
 *
 */
class SafeRawRowMapper<T, ID> implements RawRowMapper<T> {

    private final TableInfo<T, ID> tableInfo;
    /**
     * Column names that may appear in raw results without a model field; these are skipped without
     * a warning.
     */
    private final Set<String> unmappedColumns;

    SafeRawRowMapper(TableInfo<T, ID> tableInfo, Set<String> unmappedColumns) {
        this.tableInfo = tableInfo;
        this.unmappedColumns = unmappedColumns;
    }

    SafeRawRowMapper(TableInfo<T, ID> tableInfo) {
        // With an empty set, every unmapped column in a result row is logged.
        this(tableInfo, Collections.<String>emptySet());
    }

    @Override
    public T mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
        T objectInstance = tableInfo.createObject();
        for (int colC = 0; colC < columnNames.length; colC++) {
            // If there are more names than values, the extra names are ignored rather than read
            // past the end of the value array.
            if (colC >= resultColumns.length) {
                continue;
            }
            String columnName = columnNames[colC];
            if (!tableInfo.hasColumnName(columnName)) {
                if (!unmappedColumns.contains(columnName)) {
                    TwLog.w(getClass(), "Column name '" + columnName + "' exists in raw result, but missing in model class '"
                            + objectInstance.getClass().getSimpleName() + "'");
                }

                continue;
            }
            FieldType fieldType = tableInfo.getFieldTypeByColumnName(columnName);
            Object value = fieldType.convertStringToJavaField(resultColumns[colC], colC);

            // don't set primitives to null
            if (value == null && fieldType.getField().getType().isPrimitive()) {
                continue;
            }

            fieldType.assignField(objectInstance, value, false, null);
        }
        return objectInstance;
    }


}

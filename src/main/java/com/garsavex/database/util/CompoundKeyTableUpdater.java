package com.garsavex.database.util;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsavex.helpers.TwLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to support OrmLite's update functionality for tables that have a compound key.
 *
 * @param <T> that represents the database table with a compound key.
 */
public class CompoundKeyTableUpdater<T> {

    /**
     * The DAO has no id type, so its own update-by-id cannot be used; this class builds one
     * instead.
     */
    private final Dao<T, Void> mDao;

    private final Class<T> mClass;
    private final List<SelectArg> mSelectArgs;
    private final List<Field> mFields;

    private final PreparedUpdate<T> mPreparedUpdate;

    private final int mColumnCount;

    public CompoundKeyTableUpdater(Dao<T, Void> dao) throws SQLException {
        mDao = dao;


        mClass = mDao.getDataClass();
        mSelectArgs = new ArrayList<>();


        // Build simple update statement; key fields go into the where clause.
        Field[] fields = mClass.getDeclaredFields();

        mFields = new ArrayList<>(fields.length);

        int columnIndex = 0;

        UpdateBuilder<T, Void> builder = mDao.updateBuilder();
        Where<T,Void> where = builder.where();

        int whereIndex = 0;

        // Only fields declared on the class itself are scanned; inherited fields never join the
        // statement.
        for (Field field : fields) {
            // Find database field
            Annotation[] annotations = field.getAnnotations();
            for (Annotation annotation : annotations) {
                if (annotation instanceof DatabaseField) {
                    DatabaseField databaseField = (DatabaseField) annotation;
                    // Foreign fields are skipped entirely, so their columns are neither set nor
                    // matched.
                    if (databaseField.foreign()) {
                        // If the field is a foreign reference, we must ignore it here.
                        TwLog.i(getClass(), "Ignoring foreign field " + field.getName() + " of class " +
                                mClass.getSimpleName());
                        break;
                    }

                    // Check for compound key field
                    boolean isKeyField = databaseField.id() || databaseField.unique() ||
                            databaseField.uniqueCombo() || databaseField.generatedId();

                    // Get column name
                    String columnName = databaseField.columnName();
                    if (TextUtils.isEmpty(columnName)) {
                        columnName = field.getName();
                    }

                    // Create select argument and add it to prepared statement
                    SelectArg selectArg = new SelectArg();
                    // mSelectArgs and mFields grow together, so index i in update() pairs each
                    // field with its own argument.
                    mSelectArgs.add(selectArg);
                    mFields.add(field);

                    ++columnIndex;

                    if (isKeyField) {
                        // Add where
                        if (whereIndex > 0) {
                            where.and();
                        }

                        ++whereIndex;

                        where.eq(columnName, selectArg);
                    } else {
                        // Add <column>=<value> part to update statement
                        builder.updateColumnValue(columnName, selectArg);
                    }

                    // Stops after the first DatabaseField annotation so a field is never added
                    // twice.
                    break;
                }
            }
        }

        // Prepared once; later updates only rebind the SelectArg values.
        mPreparedUpdate = builder.prepare();

        mColumnCount = columnIndex;
    }

    /**
     * Updates a row in the database.
     *
     * @param item to update.
     * @return Number of rows affected.
     */
    public int update(T item) throws SQLException {
        // Binds every tracked field, key or not, before running the shared statement; concurrent
        // calls would overwrite each other's values.
        for (int i = 0; i < mColumnCount; ++i) {
            Field field = mFields.get(i);


            // Restores the previous accessibility after reading so the Field objects are left as
            // found.
            boolean accessible = field.isAccessible();
            Object value;
            try {
                field.setAccessible(true);
                value = field.get(item);
                field.setAccessible(accessible);
            } catch (IllegalAccessException e) {
                throw new SQLException("Could not access field " + field.getName() + "  for item of type " +
                        mClass.getSimpleName());
            }


            SelectArg selectArg = mSelectArgs.get(i);
            selectArg.setValue(value);
        }

        return mDao.update(mPreparedUpdate);


    }
}

/*
 * Builds and runs SELECT statements from raw SQL text that subclasses supply, rather than from
 * ORMLite query builders. A subclass returns its query from getRawQuery and says through
 * isWrapQueryNeeded whether the query should be nested as a subselect. prepareQuery wraps the
 * query when asked and splices in a where statement, and the string helpers append ORDER BY, LIMIT
 * or GROUP BY. The finished text goes to executeRawSelectQuery or executeRawSelectQuerySingle,
 * which map each row with the DAO's raw row mapper.
 */
package com.garsavex.database.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public abstract class BaseRawQueryDao<T, ID> extends TwBaseDao<T, ID> {
    protected static String BASE_SQL_PREFIX = "SELECT * FROM ";
    /**
     * Marker a raw query can contain to say where the WHERE clause belongs, so any text after the
     * marker stays after the condition instead of coming before it.
     */
    private static final String WHERE_CLAUSE_PLACEHOLDER = "$WHERE_CLAUSE$";

    protected BaseRawQueryDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    protected BaseRawQueryDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    protected BaseRawQueryDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    protected abstract String getRawQuery();
    protected abstract boolean isWrapQueryNeeded();

    @Override
    public List<T> queryForAll() throws SQLException {
        checkForInitialized();
        String query = getRawQuery();

        if (TextUtils.isEmpty(query)) {
            throw new RuntimeException("You must return valid query in getRawQuery() method");
        } else {
            return executeRawSelectQuery(query);
        }
    }

    /**
     * The Where's statement text is used as the condition, exactly as the String overload would
     * use it.
     */
    public String prepareQuery(Where<T, ID> where) throws SQLException {
        return addWhereClause(getWrappedQuery(), where.getStatement());
    }

    public String prepareQuery(String whereStatement) throws SQLException {
        return addWhereClause(getWrappedQuery(), whereStatement);
    }

    private String getWrappedQuery() {
        String rawQuery = getRawQuery();

        if (TextUtils.isEmpty(rawQuery)) {
            throw new RuntimeException("You must return valid query in getRawQuery() method");
        } else {
            return isWrapQueryNeeded() ? wrapStatement(rawQuery) : rawQuery;
        }
    }

    /**
     * For example "SELECT a FROM t" becomes "SELECT * FROM (SELECT a FROM t)", so a where
     * statement added afterwards filters the subselect's output columns.
     */
    protected String wrapStatement(String rawQuery) {
        return BASE_SQL_PREFIX + "(" + rawQuery + ")";
    }

    /**
     * With the marker, "SELECT a FROM t $WHERE_CLAUSE$ GROUP BY a" and "x=1" give "SELECT a FROM t
     * WHERE x=1 GROUP BY a"; without it, " WHERE x=1" is appended to the end.
     */
    protected String addWhereClause(String rawQuery, String whereStatement) {
        if (rawQuery.contains(WHERE_CLAUSE_PLACEHOLDER)) {
            return rawQuery.replace(WHERE_CLAUSE_PLACEHOLDER, " WHERE " + whereStatement);
        } else {
            return rawQuery + " WHERE " + whereStatement;
        }
    }

    public List<T> executeRawSelectQuery(String rawQuery, String... args) throws SQLException {
        TwLog.d(getClass(), "executing query: " + rawQuery + " args: " + Arrays.toString(args));
        GenericRawResults<T> results = queryRaw(rawQuery, getRawRowMapper(), args);
        TwLog.d(getClass(), "resultColumnNames: " + Arrays.toString(results.getColumnNames()));
        return results.getResults();
    }

    public T executeRawSelectQuerySingle(String rawQuery, String... args) throws SQLException {
        // Appends " LIMIT 1" unless the text already contains "LIMIT" anywhere, compared
        // case-sensitively, and returns the first mapped row.
        return queryRaw(rawQuery.contains("LIMIT") ? rawQuery : rawQuery + " LIMIT 1", getRawRowMapper(), args).getFirstResult();
    }

    public String addOrderBy(String rawQuery, String fieldName, boolean ascending) {
        return addOrderBy(rawQuery, fieldName, ascending, null);
    }

    /**
     * For example ("q", "name", false, 10) gives "q ORDER BY name DESC LIMIT 10"; a null limit
     * leaves the LIMIT part out.
     */
    public String addOrderBy(String rawQuery, String fieldName, boolean ascending, Integer limit) {
        return rawQuery + " ORDER BY " + fieldName
                + " " + (ascending ? "ASC" : "DESC") + (limit != null ? " LIMIT " + limit : "");
    }

    public String addGroupBy(String rawQuery, String fieldName) {
        return rawQuery + " GROUP BY " + fieldName;
    }

    protected int deleteRaw(String tableName, String query, String... arguments) throws SQLException {
        // A null or empty query adds no WHERE, so every row of tableName is deleted; the count of
        // affected rows comes back from updateRaw.
        String statement = "DELETE FROM " + tableName + (TextUtils.isEmpty(query) ? "" : " WHERE " + query);
        TwLog.d(getClass(), "performing raw delete, statement: "
                + statement + "; args: " + Arrays.toString(arguments));
        return updateRaw(statement, arguments);
    }
}

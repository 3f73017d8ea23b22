/*
 * Runs a list of SQL statements against the guide database inside one transaction that it opens
 * itself, so any failure rolls them all back. Statements come either from a string resource split
 * on a delimiter or from an array. Because it owns the transaction, it skips the first BEGIN-like
 * statement and the first COMMIT or END statement instead of executing them.
 */
package com.garsavex.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CrashLogger;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

class ExecuteSimpleSqlStringMigration implements Callable<Void> {

    private static final Pattern BEGIN_PATTERN = Pattern.compile("begin( deferred| immediate| exclusive)?( transaction)?;", Pattern.CASE_INSENSITIVE);

    private static final Pattern END_PATTERN = Pattern.compile("(end|commit)( transaction)?;", Pattern.CASE_INSENSITIVE);

    private final String[] statements;

    private final String errorMessage;

    ExecuteSimpleSqlStringMigration(final int stringResourceId, final String errorMessage, final Context context) {
        // The default delimiter goes to String.split, so it is treated as a regex.
        this(stringResourceId, "===STMT_DELIMITER===", errorMessage, context);
    }

    ExecuteSimpleSqlStringMigration(final int stringResourceId, final String stmtDelimiter, final String errorMessage, final Context context) {
        this(context.getString(stringResourceId).split(stmtDelimiter), errorMessage);
    }

    ExecuteSimpleSqlStringMigration(final String[] statements, final String errorMessage) {
        this.statements = statements;
        this.errorMessage = errorMessage;
    }

    @Override
    public Void call() throws Exception {
        // Opened outside the try, so a failure here escapes unwrapped, and MigrationManager logs
        // it and retries on the next start.
        final SQLiteDatabase db = DBHelperFactory.getHelper(DatabaseType.GUIDES).getWritableDatabase();
        Exception exception = null;
        try {
            db.beginTransaction();
            boolean beginDetected = false;
            boolean commitDetected = false;
            for (final String statement : statements) {
                if (statement == null || statement.isEmpty()) {
                    CrashLogger.getInstance().logException(new IllegalArgumentException("Empty sql statement, skipping!"));
                    continue;
                }
                // find() matches anywhere in the statement, while the END check needs the whole
                // trimmed statement to match. Each flag lets only the first such statement be
                // skipped. For example, "BEGIN TRANSACTION;", "UPDATE ...;", "COMMIT;" executes
                // just the UPDATE.
                if (beginDetected || !BEGIN_PATTERN.matcher(statement).find()) {
                    if (commitDetected || !END_PATTERN.matcher(statement.trim()).matches()) {
                        db.execSQL(statement);
                    } else {
                        commitDetected = true;
                    }
                } else {
                    beginDetected = true;
                }
            }
        } catch (final Exception ex) {
            exception = ex;
        }
        // Catching instead of returning early makes endTransaction run on every path; without
        // setTransactionSuccessful, that call rolls everything back.
        if (exception == null) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        if (exception != null) {
            throw new UnrecovarableMigrationException(errorMessage, exception);
        }
        return null;
    }
}

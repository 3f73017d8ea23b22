/*
 * Runs the SQL statements kept in one string resource against the guide database, one raw
 * statement at a time, with no transaction around them.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;

import java.sql.SQLException;

public class DatabaseDateMillisecondsToSecondsMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(@NonNull final Context context, @NonNull final Handler uiHandler) throws Exception {
        // String.split reads the delimiter as a regex and drops trailing empty pieces.
        final String[] statements = context.getString(R.string.database_date_milliseconds_to_seconds_migration_transaction).split("===STMT_DELIMITER===");
        try {
            final Dao dao = DBHelperFactory.getHelper(DatabaseType.GUIDES).getCloudGuideDao();
            for (final String statement : statements) {
                dao.executeRaw(statement);
            }
        } catch (SQLException e) {
            // A failure after earlier statements already ran is still rethrown as unrecoverable,
            // so MigrationManager aborts rather than retrying on the next start.
            throw new UnrecovarableMigrationException("Could not migrate milliseconds to seconds in the database!", e);
        }
    }
}

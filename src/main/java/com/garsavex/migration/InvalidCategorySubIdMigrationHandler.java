/*
 * Runs the SQL script in one string resource as a single guide-database transaction through
 * ExecuteSimpleSqlStringMigration; any SQL failure becomes an UnrecovarableMigrationException
 * carrying the Location-table message.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.garsavex.R;

class InvalidCategorySubIdMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(@NonNull Context context, @NonNull Handler uiHandler) throws Exception {
        new ExecuteSimpleSqlStringMigration(R.string.invalid_category_sub_id_migration,
                "Could not remove invalid categorySubIds from the Location table!", context)
                .call();
    }
}

/*
 * Does nothing and returns normally, so MigrationManager would record a migration using it as
 * performed without changing any data.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

final class NullMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(@NonNull final Context context, @NonNull final Handler uiHandler) throws Exception {

    }
}

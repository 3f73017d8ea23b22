/*
 * Seeds LocationType and LocationTypeGroup rows in the guides database from a bundled raw SQL
 * resource, only while the LocationType table is empty, so later runs change nothing.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.StorageHelper;

import java.io.InputStream;

/**
 * This handler simply populates some initial data into the LocationType
 * and LocationTypeGroup tables.
 */
class PreFillLocationTypeAndLocationTypeGroupMigrationHandler
		implements MigrationManager.MigrationHandler {

	@Override
	public void migrate(@NonNull Context context, @NonNull Handler mainThreadHandler)
			throws Exception {
		DatabaseHelper helper = DBHelperFactory
				.getHelper(DatabaseType.GUIDES);
		// Only the LocationType count gates the fill; if it has rows, the script is skipped
		// whatever LocationTypeGroup holds.
		if (helper.getLocationTypeDao().countOf() == 0) {
			InputStream inputStream = context.getResources()
					.openRawResource(R.raw.location_type_and_location_type_group_prefill);
			String batchProcedure = StorageHelper.inputStreamToString(inputStream);
			// Each line of the resource becomes one array element handed to the runner.
			ExecuteSimpleSqlStringMigration batchMigration = new ExecuteSimpleSqlStringMigration(
					batchProcedure.split("\n"),
					"Could not pre-fill the LocationType and LocationTypeGroup tables!");
			batchMigration.call();
		}
	}
}

/*
 * Acts only when the string resource zentatec_max_version parses to 20180605 and the active map
 * version compares greater than it. If any location map entries exist, it records the active
 * version as the current one and writes it into every entry's version column. The
 * resources-reloaded flag is cleared in either case.
 */
package com.garsavex.migration

import android.content.Context
import android.os.Handler

import com.garsavex.R
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.map.provider.zentatec.ZentatecMapProvider

class ZentatecFailedVersionPinning20180605MigrationHandler : MigrationManager.MigrationHandler {

	override fun migrate(context: Context, uiHandler: Handler) {
		val zentatecMaxVersion = context.getString(R.string.zentatec_max_version)
		val activeMapVersion = ZentatecMapProvider.getActiveMapVersion()
		// Integer.parseInt throws NumberFormatException if the resource is not a plain integer.
		if (20180605 == Integer.parseInt(zentatecMaxVersion)
				&& activeMapVersion.compareTo(zentatecMaxVersion) > 0) {
			val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
			val locationMapEntries = dbHelper.locationMapEntryDao.queryForAll()
			val userPrefs = UserSharedPreferences.get()
			if (!locationMapEntries.isEmpty()) {
				userPrefs.setZentatecCurrentVersion(activeMapVersion)
			}
			// This is cleared even when there are no location map entries.
			userPrefs.setZentatecMapResourcesReloaded(false)
			if (!locationMapEntries.isEmpty()) {
				// The update builder has no where clause, so every row gets the active version.
				DBHelperFactory.getHelper(DatabaseType.CORE).locationMapEntryDao.updateBuilder()
						.updateColumnValue("version", activeMapVersion)
						.update()
			}
		}
	}

}

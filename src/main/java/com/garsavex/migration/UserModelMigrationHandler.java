/*
 * Clears the stored username and password by setting both user preference values to null; the
 * context and main-thread handler are not used.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.garsavex.DataController;
import com.garsavex.helpers.UserSharedPreferences;

public class UserModelMigrationHandler implements MigrationManager.MigrationHandler {

	@Override
	public void migrate(@NonNull Context context, @NonNull Handler mainThreadHandler) throws Exception {
		UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
		prefs.setString("USERNAME", null);
		prefs.setString("PASSWORD", null);
	}
}

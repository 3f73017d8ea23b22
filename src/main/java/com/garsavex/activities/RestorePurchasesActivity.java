/*
 * Hosts the restore purchases fragment under a fixed title, without the navigation drawer, and
 * marks it as the restore purchases navigation item. The Intent carries the start screen page to
 * return to and whether restoring should begin without user action.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.RestorePurchasesFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

public class RestorePurchasesActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.common_restore_purchases);
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return RestorePurchasesFragment.class;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false without calling super, so this activity handles no menu item itself and
		// leaves them to its fragments.
		return false;
	}

	@Override
	protected boolean shouldShowNavigationDrawer() {
		return false;
	}

	@Override
	protected NavigationItem getNavigationItem() {
		return NavigationItem.RESTORE_PURCHASES;
	}

	public static Intent newIntent(MainActivity.StartScreenPage returnToPageAfterPurchase, Context context) {
		// Restoring does not start automatically unless the caller asks for it through the longer
		// overload.
		return newIntent(returnToPageAfterPurchase, false, context);
	}

	public static Intent newIntent(MainActivity.StartScreenPage returnToPageAfterPurchase, boolean startRestoreAutomatically, Context context) {
		Intent intent = new Intent(context, RestorePurchasesActivity.class);
		intent.putExtra("KEY_RETURN_TO_PAGE_AFTER_RESTORE", returnToPageAfterPurchase);
		intent.putExtra("KEY_START_RESTORE_AUTOMATICALLY", startRestoreAutomatically);

		return intent;
	}
}

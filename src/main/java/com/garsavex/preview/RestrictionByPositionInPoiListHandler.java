package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * POI preview restricted by position in the PoI list of a guide.
 * 
 * Usage variant: <br/>
 * {@link PreviewRestrictionMode#BY_POSITION_IN_POI_LIST Restriction mode}
 * 
 * 
 */
public class RestrictionByPositionInPoiListHandler implements RestrictionModeHandler {

	/**
	 * The guide is always marked restricted on initialization; which list positions stay visible
	 * is not decided in this handler.
	 */
	@Override
	public boolean initialize(Bundle restrictions, long userId, Context ctx) {
		// Mark the guide as restricted
		restrictions.putString("pgr_is_guide_restricted_local", "1");
		// Returns true because the restrictions were just modified.
		return true;
	}

	@Override
	public boolean onGuideOpened(Bundle restrictions) {
		// do nothing.
		return false;
	}

	@Override
	public boolean onGuideClosed(Bundle restrictions) {
		// do nothing.
		return false;
	}

	@Override
	public boolean onPoiDetailViewed(Bundle restrictions) {
		// do nothing.
		return false;
	}

	@Override
	public boolean onResume(Bundle restrictions) {
		// do nothing.

		return false;
	}

	@Override
	public boolean onPause(Bundle restrictions) {
		// do nothing.
		return false;
	}

	/**
	 * No alarms exist in this mode, so a deleted guide needs no cleanup.
	 */
	@Override
	public void onClearDeletedGuideRestrictions(Context context, Bundle restrictions) {
		// Do nothing
	}
}

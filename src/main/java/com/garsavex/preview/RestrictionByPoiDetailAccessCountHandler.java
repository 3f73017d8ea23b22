package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * POI preview restricted by count of PoI detail pages which may be opened.
 * 
 * Usage variant: <br/>
 * {@link PreviewRestrictionMode#BY_POI_DETAIL_ACCESS_COUNT Restriction mode}
 * 
 * 
 */
public class RestrictionByPoiDetailAccessCountHandler implements RestrictionModeHandler {

	/**
	 * Returns false because nothing in the restrictions is changed; the access count is not
	 * tracked by this handler.
	 */
	@Override
	public boolean initialize(Bundle restrictions, long userId, Context ctx) {
		return false;
	}

	/**
	 * This handler schedules no alarms, so deleting a guide needs no cleanup here.
	 */
	@Override
	public void onClearDeletedGuideRestrictions(Context context, Bundle restrictions) {
		// Do nothing
	}

	@Override
	public boolean onGuideClosed(Bundle restrictions) {
		return false;
	}

	@Override
	public boolean onGuideOpened(Bundle restrictions) {
		return false;
	}

	@Override
	public boolean onPoiDetailViewed(Bundle restrictions) {
		return false;
	}

	@Override
	public boolean onPause(Bundle restrictions) {
		return false;
	}

	@Override
	public boolean onResume(Bundle restrictions) {
		return false;
	}
}

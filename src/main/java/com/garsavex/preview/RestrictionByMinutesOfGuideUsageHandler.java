package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * POI preview restricted by timespan of guide book usage.
 * 
 * Usage variant: <br/>
 * {@link PreviewRestrictionMode#BY_MINUTES_OF_GUIDE_USAGE Restriction mode}
 * 
 * 
 */
public class RestrictionByMinutesOfGuideUsageHandler implements RestrictionModeHandler {

	/**
	 * This mode keeps no state here; false signals that the restrictions were not changed.
	 */
	@Override
	public boolean initialize(Bundle restrictions, long userId, Context ctx) {
		return false;
	}

	/**
	 * No alarm is scheduled in this mode, so there is nothing to cancel for a deleted guide.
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

package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.garsavex.alarm.AlarmScheduler;

import java.util.concurrent.TimeUnit;

/**
 * POI preview restricted by timespan after download of its guide book.
 * 
 * Usage variant: <br/>
 * {@link PreviewRestrictionMode#BY_HOURS_SINCE_GUIDE_DOWNLOAD Restriction mode}
 * 
 */
public class RestrictionByHoursSinceGuideDownloadHandler implements RestrictionModeHandler {

	@Override
	public void onClearDeletedGuideRestrictions(Context context, Bundle restrictions) {
		// Cancel alarm which would have restricted the guide
		int guideId = restrictions.getInt("guideId");
		String language = restrictions.getString("language");
		// The request code must be built exactly as in initialize (guide id followed by language,
		// hashed), or this cancel will not match the scheduled alarm.
		AlarmScheduler.cancelAlarm(context.getApplicationContext(),
				(String.valueOf(guideId) + language).hashCode(), new String[] { PreviewRestrictionManager.class.getName() },
				PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD.name());
	}

	@Override
	public boolean initialize(Bundle restrictions, long userId, Context ctx) {
		// Update elapsed time info since last access
		updateElapsedTime(restrictions);

		// Check if the restriction period is already over
		RestrictionValues values = new RestrictionValues(restrictions);
		// This is read from a fresh snapshot after updateElapsedTime has stored the current clock.
		// The stored and current readings therefore nearly match, and the result is roughly the
		// timeout minus the accumulated time.
		long remainingTimeInMsec = values.getRemainingTime();

		// Zero counts as expired, so a guide whose period ends exactly now is restricted at once
		// instead of getting a zero-delay alarm.
		if (remainingTimeInMsec <= 0) {
			// No time left → mark guide as restricted!
			restrictions.putString("pgr_is_guide_restricted_local", "1");
		} else {
			// Prepare argument for the alarm which fires at the end of the restriction period
			Bundle alarmBundle = new Bundle();
			// The alarm receiver needs guide id, user and language to find the restriction again;
			// the same id and language also form the alarm request code.
			int guideId = restrictions.getInt("guideId");
			String lang = restrictions.getString("language");
			alarmBundle.putInt("guideId", guideId);
			alarmBundle.putLong("user_id", userId);
			alarmBundle.putString("language", lang);

			// (Re-)Schedule alarm for setting the restriction after the remaining time
			AlarmScheduler.scheduleAlarm(ctx.getApplicationContext(), (String.valueOf(guideId) + lang).hashCode(), new String[] {
					PreviewRestrictionManager.class.getName() }, PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD.name(),
					remainingTimeInMsec, false, 0L, alarmBundle);
		}

		// Either branch changes or acts on the restrictions, so this always reports a change.
		return true;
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

	/**
	 * Calculate change in "real time" → compare/refresh "real time" values and update "real time" difference.
	 */
	private static void updateElapsedTime(Bundle restrictions) {
		RestrictionValues values = new RestrictionValues(restrictions);
		long elapsedTime = values.getElapsedTime();
		long nowTime = values.getCurrentElapsedRealTime();
		long lastTime = values.getNewElapsedRealTime();
		// The time since the stored clock reading is added only while the clock has not gone
		// backwards. elapsedRealtime restarts after a reboot, and then the gap is dropped instead
		// of going negative. Example: stored 1000, now 5000, elapsed 200 gives 4200.
		long elapsedTimeSinceLogin = nowTime <= lastTime ? elapsedTime + (values.getNewElapsedRealTime() - values.getCurrentElapsedRealTime()) : elapsedTime;
		restrictions.putString("pgr_elapsed_time_since_guide_download", String.valueOf(elapsedTimeSinceLogin));
		// The current clock becomes the new baseline, so the next update only counts the time
		// after this call.
		restrictions.putString("pgr_elapsed_real_time_since_guide_download", String.valueOf(lastTime));
	}

	/**
	 * Convenience method for extracting the remaining time from some restrictions.
	 * 
	 * @param restrictions
	 *            The restriction values.
	 * @return The remaining time in milliseconds.
	 */
	public static long getRemainingTime(Bundle restrictions) {
		return (new RestrictionValues(restrictions)).getRemainingTime();
	}

	/**
	 * Convenience method for extracting the restriction timeout from some restrictions.
	 * 
	 * @param restrictions
	 *            The restriction values.
	 * @return The timeout of the restriction in an undefined {@link TimeUnit} (use {@link #getRestrictionTimeUnit()} for getting the returned TimeUnit).
	 */
	public static long getRestrictionTimeout(Bundle restrictions) {
		return (new RestrictionValues(restrictions)).getRestrictionTimeout();
	}

	/**
	 * Convenience method for obtaining the {@link TimeUnit} used for the current type of restriction.
	 * 
	 * @return The used time unit for this type of restriction.
	 */
	public static TimeUnit getRestrictionTimeUnit() {
		return RestrictionValues.RESTRICTION_TIME_UNIT;
	}

	/**
	 * Helper class for grouping commonly needed values of a restriction.
	 */
	private static final class RestrictionValues {

		/** Restriction timeout in seconds for debugging */
		private static final String DEBUG_RESTRICTION_TIMEOUT_SECONDS_STRING = "60";

		/** The time unity of this restriction */
		final static TimeUnit RESTRICTION_TIME_UNIT = TimeUnit.HOURS;

		/**
		 * The timespan which is allowed to access a guide, given in {@link #RESTRICTION_TIME_UNIT}.
		 */
		private long mRestrictionTimeout;

		/**
		 * The accumulated time since guide download, given in milliseconds.
		 */
		private long mElapsedTime;

		/**
		 * The last stored elapsed real time.
		 */
		private long mCurrentElapsedRealTime;

		/**
		 * The elapsed real time at creation of these values.
		 */
		private long mNewElapsedRealTime;

		/**
		 * Throws IllegalArgumentException if the hours value is missing, not numeric, or not
		 * positive. Callers must hold a valid "pgr_hours_since_guide_download".
		 */
		RestrictionValues(Bundle restrictions) {

			// Validate restriction time of guide usage
			String restrictionTimeoutString = restrictions.getString("pgr_hours_since_guide_download");
			long value;
			try {
				// A missing value counts as 0 and is rejected below
				value = (restrictionTimeoutString == null ? 0L : Integer.valueOf(restrictionTimeoutString));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				throw new IllegalArgumentException("The restriction timeout is not set to a valid number: " + restrictionTimeoutString, nfe);
			}
			// A missing value reaches this check as 0 and is rejected here.
			if (value <= 0)
				throw new IllegalArgumentException("The time restriction since guide download must be greater than 0!");

			mRestrictionTimeout = value;

			// Set initial elapsed real time → e.g. first initialization of the value
			mNewElapsedRealTime = SystemClock.elapsedRealtime();

			String elapsedTimeString = restrictions.getString("pgr_elapsed_time_since_guide_download");
			String currentElapsedRealTimeString = restrictions.getString("pgr_elapsed_real_time_since_guide_download");

			// Set elapsed time to zero → e.g. first initialization of the value
			mElapsedTime = elapsedTimeString != null ? Long.valueOf(elapsedTimeString) : 0L;

			// Set last measured elapsed real time relative to current one
			mCurrentElapsedRealTime = currentElapsedRealTimeString != null ? Long.valueOf(currentElapsedRealTimeString) : mNewElapsedRealTime;
		}

		public long getRestrictionTimeout() {
			return mRestrictionTimeout;
		}

		public long getElapsedTime() {
			return mElapsedTime;
		}

		public long getCurrentElapsedRealTime() {
			return mCurrentElapsedRealTime;
		}

		public long getNewElapsedRealTime() {
			return mNewElapsedRealTime;
		}

		/**
		 * Calculate the remaining time between now and the end of the restriction timeout in milliseconds.
		 * 
		 * @return The remaining time in milliseconds.
		 */
		public long getRemainingTime() {

			// Example: 2 hours is 7,200,000 ms. With 3,600,000 ms elapsed and no gap between the
			// stored and current clock, 3,600,000 ms remain. The result is negative once the
			// period is over.
			return TimeUnit.MILLISECONDS.convert(mRestrictionTimeout, RESTRICTION_TIME_UNIT) - mElapsedTime + mNewElapsedRealTime - mCurrentElapsedRealTime;
		}
	}
}

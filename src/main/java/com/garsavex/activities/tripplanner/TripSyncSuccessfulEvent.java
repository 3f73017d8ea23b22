package com.garsavex.activities.tripplanner;

/**
 * Written for the gap (no file defined it): posted by TripPlannerDataHelper.syncTrips once a trip
 * sync has finished without error; the counterpart of {@link TripSyncFailedEvent}.
 */
public final class TripSyncSuccessfulEvent {
}

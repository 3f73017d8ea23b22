package com.garsavex.activities.tripplanner;

/**
 * Posted by TripPlannerDataHelper.syncTrips once a trip
 * sync has finished without error; the counterpart of {@link TripSyncFailedEvent}.
 */
public final class TripSyncSuccessfulEvent {
}

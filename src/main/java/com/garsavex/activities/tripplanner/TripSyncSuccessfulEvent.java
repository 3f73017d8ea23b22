package com.garsavex.activities.tripplanner;

/**
 * Posted once a trip sync has finished without error.
 */
public final class TripSyncSuccessfulEvent {
}

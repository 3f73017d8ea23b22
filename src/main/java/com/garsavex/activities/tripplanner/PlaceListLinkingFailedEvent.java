package com.garsavex.activities.tripplanner;

/**
 * Written for the gap (no file defined it): posted by TripPlannerDataHelper.linkUnlinkedPlaceLists
 * when the place lists made while signed out could not be given to the signed-in user.
 */
public final class PlaceListLinkingFailedEvent {
}

package com.garsavex.activities.tripplanner;

/**
 * Written for the gap (no file defined it): posted by TripPlannerDataHelper.linkUnlinkedPlaceLists
 * once the place lists made while signed out belong to the signed-in user.
 */
public final class PlaceListLinkingSuccessfulEvent {
}

package com.garsavex.activities.tripplanner;

/**
 * Posted by TripPlannerDataHelper.linkUnlinkedPlaceLists
 * when the place lists made while signed out could not be given to the signed-in user.
 */
public final class PlaceListLinkingFailedEvent {
}

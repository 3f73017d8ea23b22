package com.garsavex.activities.tripplanner;

/**
 * Posted by TripPlannerDataHelper.linkUnlinkedPlaceLists
 * once the place lists made while signed out belong to the signed-in user.
 */
public final class PlaceListLinkingSuccessfulEvent {
}

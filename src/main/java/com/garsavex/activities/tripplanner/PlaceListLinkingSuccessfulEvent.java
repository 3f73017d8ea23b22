package com.garsavex.activities.tripplanner;

/**
 * Posted once the place lists have been linked to the signed-in user.
 */
public final class PlaceListLinkingSuccessfulEvent {
}

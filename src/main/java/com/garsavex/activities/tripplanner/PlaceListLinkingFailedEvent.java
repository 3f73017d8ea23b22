package com.garsavex.activities.tripplanner;

/**
 * Posted when linking the place lists to the signed-in user failed.
 */
public final class PlaceListLinkingFailedEvent {
}

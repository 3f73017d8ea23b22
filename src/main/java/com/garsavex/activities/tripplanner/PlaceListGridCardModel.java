package com.garsavex.activities.tripplanner;

/**
 * A card of the trip grid: a trip, a sign-in prompt or a text card.
 */
public interface PlaceListGridCardModel {
}

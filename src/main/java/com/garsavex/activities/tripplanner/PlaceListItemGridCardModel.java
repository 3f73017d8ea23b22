package com.garsavex.activities.tripplanner;

/**
 * A card of a trip's place grid: a place or a text card.
 */
public interface PlaceListItemGridCardModel {
}

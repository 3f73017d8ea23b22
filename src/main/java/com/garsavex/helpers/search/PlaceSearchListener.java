/*
 * Receives one provider's results together with the query that produced them.
 */
package com.garsavex.helpers.search;

import java.util.List;

public interface PlaceSearchListener {
	public void onPlaceSearchCompleted(List<PlaceSearchResult> result, String query, PlaceSearchProvider source);
}

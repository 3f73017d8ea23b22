/*
 * Starts a search for a query limited to given result types, answering through the listener.
 */
package com.garsavex.helpers.search;

import java.util.List;

public interface PlaceSearchProvider {
	public void search(String query, List<PlaceSearchResultType> types, PlaceSearchListener callback);
}

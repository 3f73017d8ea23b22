/*
 * Read-only view of one search hit: name, coordinates with validity flag, address and type.
 */
package com.garsavex.helpers.search;

public interface PlaceSearchResult {
	public String getName();
	public boolean hasValidCoordinates();
	public double getLatitude();
	public double getLongitude();
	public String getAddress();
	public PlaceSearchResultType getType();
}

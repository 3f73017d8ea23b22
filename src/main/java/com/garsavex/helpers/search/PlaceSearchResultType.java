/*
 * Kinds of place search results, each with a fixed numeric id.
 */
package com.garsavex.helpers.search;

public enum PlaceSearchResultType {
	ADDRESS(1),
	POI(2),
	ELNEVIA(3);

	public final int typeId;

	PlaceSearchResultType(int typeId) {
		this.typeId = typeId;
	}
}

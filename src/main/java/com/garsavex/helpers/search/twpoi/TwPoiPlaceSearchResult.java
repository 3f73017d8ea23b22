/*
 * Wraps a guide location as a POI search result. Coordinates, name and coordinate validity are
 * read straight from the location. The address string and a title-cased category sub-name are
 * fixed at construction. Equality and hash code depend only on the wrapped location, so two
 * results for one location with different addresses are equal.
 */
package com.garsavex.helpers.search.twpoi;

import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.models.GuideLocation;

public class TwPoiPlaceSearchResult implements PlaceSearchResult {

	private final GuideLocation guideLocation;
	private final String locationTypeName;
	private final String address;

	/**
	 * Package-private, so results are created by the provider in this package. A null address
	 * becomes an empty string, so getAddress never returns null.
	 */
	TwPoiPlaceSearchResult(
			final GuideLocation guideLocation,
			final String addressRepresentation) {
		this.guideLocation = guideLocation;
		// Title-cased once here rather than on every getLocationTypeName call.
		this.locationTypeName = StringUtils.toTitleCase(guideLocation.getCategorySubName());
		this.address = addressRepresentation == null ? "" : addressRepresentation;
	}

	@Override
	public double getLatitude() {
		return this.guideLocation.getLatitude();
	}

	@Override
	public double getLongitude() {
		return this.guideLocation.getLongitude();
	}

	@Override
	public String getName() {
		return this.guideLocation.getName();
	}

	@Override
	public String getAddress() {
		return this.address;
	}

	@Override
	public PlaceSearchResultType getType() {
		return PlaceSearchResultType.POI;
	}

	public String getLocationTypeName() {
		return locationTypeName;
	}

	public GuideLocation getGuideLocation() {
		return this.guideLocation;
	}

	@Override
	public boolean hasValidCoordinates() {
		return this.guideLocation.hasValidCoordinates();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final TwPoiPlaceSearchResult that = (TwPoiPlaceSearchResult) o;

		return this.guideLocation.equals(that.guideLocation);

	}

	@Override
	public int hashCode() {
		return this.guideLocation.hashCode();
	}

	/**
	 * Used when the provider logs its results. The address is not included.
	 */
	@Override
	public String toString() {
		return "TwPoiPlaceSearchResult{" +
				"guideLocation=" + guideLocation +
				", locationTypeName='" + locationTypeName + '\'' +
				'}';
	}

	public static void from(final GuideLocation location) {
	}
}

/*
 * Turns a library search result into an ADDRESS result whose fields are all fixed at construction.
 * The result's name serves as both name and address. Missing coordinates become 0,0, which
 * hasValidCoordinates treats as invalid. A boundary line is built from city sector, zip code, city
 * and country, and equality and hashing cover all four stored fields.
 */
package com.garsavex.helpers.search.zentatec;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.search.SKAddress;
import com.zentatec.ngx.search.SKSearchResult;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;

import java.util.Arrays;
import java.util.regex.Pattern;

public class ZentatecPlaceSearchResult implements PlaceSearchResult {

	/**
	 * Removes the text a missing field leaves when the join writes it as "null". For example,
	 * "null, 10115, Berlin, null" becomes "10115, Berlin".
	 */
	private static final Pattern MISSING_BOUNDARY_FIELDS_PATTERN = Pattern.compile(", null|null, ");

	private final double latitude;
	private final double longitude;
	private final String address;
	private final String addressBoundary;

	ZentatecPlaceSearchResult(final SKSearchResult skSearchResult) {

		this.address = StringUtils.emptyIfNull(skSearchResult.getName());

		final SKCoordinate coordinate = skSearchResult.getLocation();
		// The 0d fallback is the value hasValidCoordinates checks for.
		this.latitude = coordinate != null ? coordinate.getLatitude() : 0d;
		this.longitude = coordinate != null ? coordinate.getLongitude() : 0d;

		final SKAddress skAddress = skSearchResult.getAddress();
		if (skAddress == null) {
			this.addressBoundary = "";
		} else {
			// The builder only serves as the CharSequence input to the matcher below.
			final StringBuilder boundaryBuilder = new StringBuilder(StringUtils.join(Arrays.asList(
					skAddress.getCitySector(),
					skAddress.getZipCode(),
					skAddress.getCity(),
					skAddress.getCountry()), ", "));

			//Clean up fields that are "null"
			this.addressBoundary = MISSING_BOUNDARY_FIELDS_PATTERN.matcher(boundaryBuilder).replaceAll("");
		}
	}

	@Override
	public double getLatitude() {
		return this.latitude;
	}

	@Override
	public double getLongitude() {
		return this.longitude;
	}

	@Override
	public String getName() {
		// The name and the address are the same string, the result's name or "" when it is null.
		return this.address;
	}

	@Override
	public String getAddress() {
		return this.address;
	}

	@Override
	public PlaceSearchResultType getType() {
		return PlaceSearchResultType.ADDRESS;
	}

	public String getAddressBoundary() {
		return addressBoundary;
	}

	@Override
	public boolean hasValidCoordinates() {
		// Only the exact pair 0,0 counts as invalid. A point with one zero coordinate is still
		// valid.
		return this.latitude != 0d || this.longitude != 0d;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ZentatecPlaceSearchResult that = (ZentatecPlaceSearchResult) o;

		// Double.compare is used so NaN equals NaN and 0.0 differs from -0.0. This matches the
		// doubleToLongBits values hashed below.
		if (Double.compare(that.latitude, latitude) != 0) return false;
		if (Double.compare(that.longitude, longitude) != 0) return false;
		if (!address.equals(that.address)) return false;
		return addressBoundary.equals(that.addressBoundary);

	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		temp = Double.doubleToLongBits(latitude);
		result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		// address and addressBoundary are never null after construction, so calling hashCode on
		// them here and equals in equals does not fail.
		result = 31 * result + address.hashCode();
		result = 31 * result + addressBoundary.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "ZentatecPlaceSearchResult{" +
				"latitude=" + latitude +
				", longitude=" + longitude +
				", address='" + address + '\'' +
				", addressBoundary='" + addressBoundary + '\'' +
				'}';
	}
}

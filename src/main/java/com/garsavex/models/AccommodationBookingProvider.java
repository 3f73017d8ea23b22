/*
 * Maps a booking URL or a stored numeric code to its accommodation provider, returning NONE when
 * nothing matches.
 */
package com.garsavex.models;

import java.util.Locale;
import java.util.regex.Pattern;

public enum AccommodationBookingProvider {

	/**
	 * NONE comes first with -1 for both codes, so fromAffiliateId(-1) returns NONE, not the later
	 * providers that share -1.
	 */
	NONE("", -1, -1), BOOKING_COM("booking.com", 1, 1),
	HOTELS_COMBINED("hotelscombined.com", 2, -1),
	ARUBA("book.visitaruba.com", 3, -1);

	public final String domain;
	public final Pattern urlPattern;
	public final int id;
	public final int affiliateId;

	AccommodationBookingProvider(String domain, int id, int affiliateId) {
		this.domain = domain;
		// Quoting keeps the dots in the domain literal.
		this.urlPattern = Pattern.compile(Pattern.quote(domain));
		this.id = id;
		this.affiliateId = affiliateId;
	}

	public static AccommodationBookingProvider fromUrl(String url) {
		if (null == url || url.isEmpty()) {
			return NONE;
		}
		for (AccommodationBookingProvider provider : AccommodationBookingProvider.values()) {
			if (NONE != provider
					&& provider.urlPattern.matcher(url.toLowerCase(Locale.US)).find()) {
				return provider;
			}
		}
		return NONE;
	}

	public static AccommodationBookingProvider fromId(int id) {
		for (AccommodationBookingProvider provider : AccommodationBookingProvider.values()) {
			if (provider.id == id) {
				return provider;
			}
		}
		return NONE;
	}

	public static AccommodationBookingProvider fromAffiliateId(int affiliateId) {
		for (AccommodationBookingProvider provider : AccommodationBookingProvider.values()) {
			if (provider.affiliateId == affiliateId) {
				return provider;
			}
		}
		return NONE;
	}
}

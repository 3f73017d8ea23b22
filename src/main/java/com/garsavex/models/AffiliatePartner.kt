/*
 * Ties each affiliate partner to a numeric id; fromId searches linearly and returns NONE for any
 * unlisted id.
 */
package com.garsavex.models

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class AffiliatePartner(@JvmField val id: Int) {
	NONE(-1),
	BOOKING_COM(1),
	YELP(2),
	QUANDOO(3),
	FOURSQUARE(4);

	companion object {
		@JvmStatic fun fromId(id: Int): AffiliatePartner {
			for (partner in values()) {
				if (partner.id == id) {
					return partner
				}
			}
			return NONE
		}
	}
}

/*
 * Serializable record of one partner's link, rating, review text and starting price with currency;
 * every field has a default, so no-argument construction works.
 */
package com.garsavex.models

import java.io.Serializable

import kotlin.jvm.JvmField

data class Affiliate(
        @JvmField val partner: AffiliatePartner = AffiliatePartner.NONE,
        @JvmField val url: String = "",
        @JvmField val rating: Double = 0.0,
        @JvmField val reviewText: String = "",
        @JvmField val fromPrice: Double = 0.0,
        @JvmField val currencyCode: String = "") : Serializable

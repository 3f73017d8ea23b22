/*
 * Serializable pair of a full tour id and an optional analytics event label.
 */
package com.garsavex.activities.placedetail.tour

import com.garsavex.analytics.TourEventLabel

import java.io.Serializable

data class TourPlaceDetailItem(
    val fullTourId: String,
    val eventLabel: TourEventLabel?
) : Serializable

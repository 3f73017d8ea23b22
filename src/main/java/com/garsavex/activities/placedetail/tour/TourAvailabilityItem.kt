/*
 * Row data for one tour offer: booking link, euro price and provider.
 */
package com.garsavex.activities.placedetail.tour

import com.garsavex.models.TourProvider

data class TourAvailabilityItem(val url: String,
                                val priceEuros: Double,
                                val provider: TourProvider)

/*
 * Holds a pin's title and its distance in meters, which defaults to 0.0.
 */
package com.garsavex.activities.placedetail.pin

data class PinTitleItem(val title: String,
                        val distanceMeters: Double = 0.0,
                       )

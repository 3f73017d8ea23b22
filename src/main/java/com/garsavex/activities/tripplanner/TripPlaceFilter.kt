/*
 * Keeps only TripPlace instances; null and other types yield false.
 */
package com.garsavex.activities.tripplanner

private object TripPlaceFilter : (Any?) -> Boolean {

    override fun invoke(any: Any?) = any is TripPlace
}

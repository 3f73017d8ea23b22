/*
 * Forwards a clicked tour upsell item to the fragment's click handler.
 */
package com.garsavex.activities.tripplanner

private class TourUpsellClickHandler(private val fragment: DayOverviewFragment)
    : (TripTourUpsellItem) -> Unit {

    override fun invoke(item: TripTourUpsellItem) = fragment.onTourUpsellClick(item)
}

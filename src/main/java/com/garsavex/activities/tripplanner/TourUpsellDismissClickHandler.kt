/*
 * Hands a tour upsell item to the fragment when dismiss is clicked.
 */
package com.garsavex.activities.tripplanner

private class TourUpsellDismissClickHandler(private val fragment: DayOverviewFragment)
    : (TripTourUpsellItem) -> Unit {

    override fun invoke(item: TripTourUpsellItem) = fragment.onTourUpsellDismissClick(item)
}

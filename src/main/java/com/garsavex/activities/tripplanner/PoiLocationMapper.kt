/*
 * Maps a trip place to its point of interest, giving null when there is none or it is an
 * accommodation.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.GuideLocation

internal object PoiLocationMapper : (TripPlace) -> GuideLocation?
{
    override fun invoke(tripPlace: TripPlace) : GuideLocation?
    {
        val poi = tripPlace.poi
        return if (poi == null || poi.isAccommodation) null else poi
    }
}

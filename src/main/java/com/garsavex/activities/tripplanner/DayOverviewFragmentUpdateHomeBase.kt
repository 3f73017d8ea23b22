package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItemType

fun DayOverviewFragment.handleHomeBaseUpdate(placeId: PlaceId?, success: Boolean) {
    if (!success) {
        showGenericErrorToast()
        return
    }
    refreshList()
    // Only garsavex locations can have a booking dialog. A null placeId also stops here.
    if (placeId?.type != PlaceListItemType.GARSAVEX_LOCATION) return
    showBookingDialogIfAvailable(placeId.locationId)
}

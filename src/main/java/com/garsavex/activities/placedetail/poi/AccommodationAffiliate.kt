/*
 * Wraps one Affiliate in a data class, so equality follows that affiliate.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Affiliate

data class AccommodationAffiliate(
        val affiliate: Affiliate
)

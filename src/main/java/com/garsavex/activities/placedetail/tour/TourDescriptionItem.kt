/*
 * Tour description text, plus the provider used to choose a logo.
 */
package com.garsavex.activities.placedetail.tour

import com.garsavex.models.TourProvider

data class TourDescriptionItem(val description: String,
                               val provider: TourProvider)

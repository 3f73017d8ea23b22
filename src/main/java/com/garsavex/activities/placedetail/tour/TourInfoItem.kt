/*
 * A single tour fact: a drawable icon resource and its display text.
 */
package com.garsavex.activities.placedetail.tour

import androidx.annotation.DrawableRes

data class TourInfoItem(@DrawableRes val iconResId: Int, val value: String)

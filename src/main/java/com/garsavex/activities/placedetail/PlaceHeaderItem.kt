/*
 * Text of one section header row in the place detail list.
 */
package com.garsavex.activities.placedetail

data class PlaceHeaderItem(val text: String)

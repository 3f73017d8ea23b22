/*
 * Holds the selected pin type that PinIconsItemPlugin highlights.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.models.PlaceItemPinType

class PinIconsItem(var pinType: PlaceItemPinType)

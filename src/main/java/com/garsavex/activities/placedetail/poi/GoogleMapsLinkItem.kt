/*
 * Class with no properties; its instances compare by identity alone.
 */
package com.garsavex.activities.placedetail.poi

class GoogleMapsLinkItem

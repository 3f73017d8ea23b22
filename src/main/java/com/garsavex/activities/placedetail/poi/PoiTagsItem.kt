/*
 * Holds the tag strings that PoiTagsItemPlugin shows as one comma-separated line.
 */
package com.garsavex.activities.placedetail.poi

data class PoiTagsItem(
        val tags: List<String>
)

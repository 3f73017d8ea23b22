package com.garsavex.activities.placedetail.poi

/**
 * The add-review row of the place detail list. Has no fields; the one instance is
 * PoiDetailFragmentB.ADD_REVIEW_ITEM.
 */
class PoiAddReviewItem

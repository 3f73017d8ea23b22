/*
 * Holds the set of publishers for a publisher-logos row.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Publisher

data class PublisherLogosItem(val publishers: Set<Publisher>)

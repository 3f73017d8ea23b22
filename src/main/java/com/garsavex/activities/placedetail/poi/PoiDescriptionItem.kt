/*
 * Holds a description row's long and short texts, publisher and read-more data, as a Serializable
 * value.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Publisher

import java.io.Serializable

data class PoiDescriptionItem(
  val fullDescription: String,
  val shortDescription: String,
  val publisher: Publisher,
  val authorId: Int,
  val readMoreUrl: String,
  val showReadMore: Boolean
) : Serializable

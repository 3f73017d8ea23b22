/*
 * Bundles a location's detail data: the location itself, optional texts and chapters, facts
 * grouped by type id, reviews, a read-more URL and overlay colors. The LinkedHashMap and
 * LinkedHashSet keep facts in insertion order.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Chapter
import com.garsavex.models.Fact
import com.garsavex.models.GuideLocation
import com.garsavex.models.Review
import com.garsavex.models.ServerSideChapter
import com.garsavex.models.Texts

import java.util.LinkedHashMap
import java.util.LinkedHashSet

data class PoiDetail(
  val guideLocation: GuideLocation,
  val texts: Texts?,
  val factTypeToFactsMap: LinkedHashMap<Int, LinkedHashSet<Fact>>,
  val reviews: List<Review>,
  val wikiChapter: Chapter?,
  val readMoreUrl: String,
  val guideToursChapter: ServerSideChapter?,
  val overlayColors: List<Int>)

/*
 * Search result row: a title plus the location id and country code that choose its images.
 */
package com.garsavex.activities.phrasebook

data class PhrasebookSearchItem(
  val title: String,
  val locationId: Int,
  val countryCode: String
)

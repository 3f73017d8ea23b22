/*
 * Closed set of place filter options, each tied to a fact type.
 */
package com.garsavex.helpers.filtering

sealed class FactFilterOption : PlaceFilterOption {
  abstract val factType: Int
}

/*
 * Closed set of filter list items, each tied to a fact type.
 */
package com.garsavex.helpers.filtering

sealed class FactFilterItem {
  abstract val factType: Int
}

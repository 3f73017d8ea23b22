/*
 * Carries the text shown as an empty-list row.
 */
package com.garsavex.view

data class EmptyListItem(val message: String)

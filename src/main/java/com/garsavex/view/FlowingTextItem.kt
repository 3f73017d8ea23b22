/*
 * Holds the single string shown by one flowing text list row.
 */
package com.garsavex.view

data class FlowingTextItem(val text: String)

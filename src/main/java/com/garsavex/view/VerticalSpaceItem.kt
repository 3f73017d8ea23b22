/*
 * Spacer item whose sizePx becomes the height, in pixels, of an empty row.
 */
package com.garsavex.view

data class VerticalSpaceItem(val sizePx: Int)

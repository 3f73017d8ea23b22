/*
 * Divider item whose insetPx sets the start margin, in pixels, of its line.
 */
package com.garsavex.view

data class VerticalInsetDivider(val insetPx: Int)

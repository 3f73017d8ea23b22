/*
 * Marker item with no data; VerticalFullBleedDividerPlugin recognizes it by its type alone.
 */
package com.garsavex.view

class VerticalFullBleedDivider {
}

/*
 * Marker item for a divider row; it carries no data.
 */
package com.garsavex.helpers.filtering;

final class DividerListItem implements PlaceFilterOptionListItem
{
}

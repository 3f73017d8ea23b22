package com.garsavex.helpers.filtering

import java.util.UUID

class TripDayFilterListItem(
    val dayId: UUID,
    val name: String,
    parent: TripFilterListItem
) : PlaceFilterOptionSubcategoryListItem<TripFilterListItem>(parent) {
    override fun getTitle() = name

    /**
     * All expanded items count as equal to each other; collapsed items are equal only when their
     * dayId matches.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as TripDayFilterListItem
        return (expanded && other.expanded) || (!expanded && !other.expanded && dayId == other.dayId)
    }

    /**
     * Expanded items with different dayIds are equal yet hash differently, which breaks the
     * equals/hashCode contract.
     */
    override fun hashCode(): Int {
        var result = dayId.hashCode()
        result = 31 * result + if (expanded) 1 else 0
        return result
    }
}

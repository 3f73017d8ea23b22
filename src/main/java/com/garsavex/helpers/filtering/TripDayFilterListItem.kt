package com.garsavex.helpers.filtering

import java.util.UUID

class TripDayFilterListItem(
    val dayId: UUID,
    val name: String,
    parent: TripFilterListItem
) : PlaceFilterOptionSubcategoryListItem<TripFilterListItem>(parent) {
    override fun getTitle() = name

    /**
     * Items are equal when their expanded state and dayId match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as TripDayFilterListItem
        return expanded == other.expanded && dayId == other.dayId
    }

    /**
     * Hashes the same fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = dayId.hashCode()
        result = 31 * result + if (expanded) 1 else 0
        return result
    }
}

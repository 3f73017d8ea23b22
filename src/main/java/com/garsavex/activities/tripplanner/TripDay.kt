/*
 * Holds one serializable trip day: its ordinal, optional date, separator entry, optional home
 * base, places and delete flag.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListToPlaceListItem

import java.io.Serializable
import java.util.Date

class TripDay(val ordinal: Int, val date: Date?,
              val separator: PlaceListToPlaceListItem,
              val homeBase: PlaceListToPlaceListItem?,
              val items: List<TripPlace>,
              val deleteEnabled: Boolean) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TripDay

        // Only the separator decides equality and the hash code, so two days with the same
        // separator are equal even if their dates, ordinals or places differ.
        if (separator != other.separator) return false

        return true
    }

    override fun hashCode(): Int {
        return separator.hashCode()
    }

    override fun toString(): String {
        return "TripDay(ordinal=$ordinal, date=$date, separator=$separator, homeBase=$homeBase, items=$items, deleteEnabled=$deleteEnabled)"
    }
}

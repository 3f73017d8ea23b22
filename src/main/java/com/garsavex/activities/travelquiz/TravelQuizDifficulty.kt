/*
 * Maps numeric ids to difficulty levels. fromId returns UNKNOWN for any unlisted id, e.g. 0.
 */
package com.garsavex.activities.travelquiz

enum class TravelQuizDifficulty(@JvmField val id: Int) {
    UNKNOWN(-1),
    EASY(1),
    NORMAL(2),
    HARD(3);

    companion object {
        @JvmStatic
        fun fromId(id: Int) = values().firstOrNull { it.id == id } ?: UNKNOWN
    }
}

/*
 * Holds one answer option of the travel quiz, with whether it is right and whether it is marked.
 */
package com.garsavex.activities.travelquiz

data class TravelQuizAnswer(
        val locationId: Int,
        val name: String,
        val correct: Boolean = false,
        val marked: Boolean = false) {

    /**
     * Equality and hash use locationId alone, so answers differing only in name, correct or marked
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TravelQuizAnswer

        if (locationId != other.locationId) return false

        return true
    }

    override fun hashCode(): Int {
        return locationId.hashCode()
    }
}

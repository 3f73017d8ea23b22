package com.garsavex.view

data class SectionHeader(val name: String, val sectionItems: Set<Any> = emptySet(), val id: Int = 0) {

    // Equality and hash only consider name and id, not the section items.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SectionHeader

        // Two headers with equal name and id but different section items compare equal and share a
        // hash.
        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        return result
    }
}

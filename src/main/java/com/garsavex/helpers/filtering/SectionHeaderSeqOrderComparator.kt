/*
 * Orders section headers by the seqOrder of the filterable that the fact type of each header's
 * first item maps to.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.LocationFactFilterable
import com.garsavex.view.SectionHeader

import java.util.Comparator

class SectionHeaderSeqOrderComparator<T>(
        private val factTypeToFactFilterable: Map<Int, LocationFactFilterable>) : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {

        // Throws on an empty header, on a first item that is not a FactFilterItem, or on a fact
        // type missing from the map.
        val fact0 = factTypeToFactFilterable.get(((p0 as SectionHeader).sectionItems.first() as FactFilterItem).factType)!!
        val fact1 = factTypeToFactFilterable.get(((p1 as SectionHeader).sectionItems.first() as FactFilterItem).factType)!!
        return compareValues(fact0.seqOrder, fact1.seqOrder)
    }
}

/*
 * Gathers the fact types that can be filtered for the visible location types and loads their
 * distinct facts from the guide database. It turns each fact type into a section of filter items
 * and restores earlier selections from fragment.options. Text facts give one item per fact, ticked
 * when the value was persisted. Price and duration facts give one range item whose bounds come
 * from the observed values. Fact types that produce no items get no section.
 */
package com.garsavex.helpers.filtering

import android.content.res.Resources

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.java.collection.minAndMax
import com.garsavex.helpers.DecorationHelper
import com.garsavex.models.FactClass
import com.garsavex.view.SectionHeader

/**
 * Builds a flat list for the filter tab, where each section header is followed directly by its own
 * items, ordered by SectionHeaderSeqOrderComparator.
 */
internal fun loadFacts(
	fragment: SubcategoryFilterTabFragment,
	locationTypes: Set<Int>,
	resources: Resources
): ArrayList<Any> {
	val result = ArrayList<Any>()

	// Get fact types which can be filtered for visible location types

	val locationTypeToFilterableFactTypes = fragment.locationTypeToFilterableFactTypes.entries
		.asSequence()
		.filter { (locationTypeId, _) -> locationTypeId in locationTypes }
		.associate { (locationTypeId, factTypes) -> locationTypeId to factTypes }

	// Get ids of filterable fact types

	val filterableFactTypes = locationTypeToFilterableFactTypes.values
		.flatten()
		.toSet()

	// When no visible location type has filterable fact types, an empty list is returned and the
	// database is never queried.
	if (filterableFactTypes.isEmpty()) {
		return result
	}

	// Extract persisted filter options for every location type

	val factTypeToPersistedFilterOptions = fragment.options
		.locationTypeFilterOptions
		.asSequence()
		.map { locationTypeFilterOptions -> locationTypeFilterOptions.factTypeToOptions }
		.flatten()
		.groupBy { factTypeFilterOptions -> factTypeFilterOptions.factType }

	// Persisted text values are merged per fact type across all location types, so a value
	// confirmed under any location type counts as confirmed here.
	val factTypeToTextFactTypePersistedFilterOptions = factTypeToPersistedFilterOptions
		.values
		.flatten()
		.filterIsInstance<TextFactFilterOption>()
		.groupBy { persistedTextFactTypeFilterOptions -> persistedTextFactTypeFilterOptions.factType }
		.mapValues { (_, persistedTextFactTypeFilterOptionsGroup) ->
			persistedTextFactTypeFilterOptionsGroup.flatMap { it.values } }

	// For every fact type get min/max fact values for respected fact classes

	val sectionHeaders = ArrayList<SectionHeader>()

	val factDao = DBHelperFactory.getHelper(fragment.config.guideId, DatabaseType.GUIDES).factDao

	// Facts are restricted to the filterable fact types and to the visible location types passed
	// in.
	val allFactsWithFactType = factDao.getDistinctFacts(
		fragment.config.guideId,
		fragment.language,
		fragment.config.path,
		fragment.config.descendPath,
		filterableFactTypes,
		locationTypes
	)

	val allFactsGroupedWithFactType = allFactsWithFactType.groupBy { it.typeId }

	allFactsGroupedWithFactType.forEach { (factType, allFacts) ->
		val items: MutableSet<FactFilterItem> = mutableSetOf()

		// Every fact type returned by the query must have an entry in factTypeToFactFilterable, or
		// the !! throws.
		val factClass = fragment.factTypeToFactFilterable[factType]!!.factClass

		when (factClass) {
			FactClass.TEXT -> {
				allFacts.forEach { fact ->
					items.add(
						TextFactFilterItem(
							factType = factType,
							value = fact.value,
							text = DecorationHelper.getFactTextValueFiltering(resources, fact),
							isConfirmed = factTypeToTextFactTypePersistedFilterOptions[factType]?.contains(fact.value) ?: false
						)
					)
				}
			}

			FactClass.PRICE_RANGE -> {
				// Holds the lower bound in first and the upper bound in second, both nullable.
				// Facts whose value does not parse as a Long are skipped.
				val min = allFacts
					.asSequence()
					.mapNotNull { fact -> fact.value.toLongOrNull() }
					.minAndMax()

				val persistedRange = factTypeToPersistedFilterOptions[factType]
					?.asSequence()
					?.filterIsInstance<PriceRangeFactFilterOption>()
					?.firstOrNull()

				// No item is added when no value parsed or when all values are equal, because the
				// range would be empty.
				if (min.first != null && min.second != null && min.first != min.second) {
					// The minimum is floored to a whole hundred and the maximum is pushed to the
					// next hundred above it. For example, 1234 and 5678 give 1200 and 5700, and a
					// maximum of 5600 also gives 5700.
					val minEurocents = min.first!! / 100 * 100
					val maxEurocents = (min.second!! + 100) / 100 * 100

					items.add(
						PriceRangeFactFilterItem(
							factType = factType,
							minEurocents = minEurocents,
							maxEurocents = maxEurocents,
							selectedMin = if (persistedRange != null && persistedRange.minEurocents >= minEurocents) persistedRange.minEurocents else minEurocents,
							selectedMax = if (persistedRange != null && persistedRange.maxEurocents <= maxEurocents) persistedRange.maxEurocents else maxEurocents
						)
					)
				}
			}

			FactClass.DURATION_RANGE -> {
				val min = allFacts
					.asSequence()
					.mapNotNull { fact ->
						val durationFacts = DurationFact.fromFact(fact)

						if (durationFacts == null) {
							null
						} else {
							val sorted = durationFacts.sortedBy { f -> f.durationSeconds }

							sorted.lastOrNull()?.durationSeconds
						}
					}
					.minAndMax()

				val persistedRange = factTypeToPersistedFilterOptions[factType]?.asSequence()?.filterIsInstance<DurationRangeFactFilterOption>()?.firstOrNull()

				if (min.first != null && min.second != null && min.first != min.second) {
					val secondsMin = min.first!!
					// Only the upper bound is widened, by one hour. For example, a longest
					// duration of 7200 s gives a maximum of 10800 s.
					val secondsMax = min.second!! + 60 * 60

					items.add(
						DurationRangeFactFilterItem(
							factType = factType,
							minSeconds = secondsMin,
							maxSeconds = secondsMax,
							selectedMin = if (persistedRange != null && persistedRange.minSeconds >= secondsMin) persistedRange.minSeconds else secondsMin,
							selectedMax = if (persistedRange != null && persistedRange.maxSeconds <= secondsMax) persistedRange.maxSeconds else secondsMax
						)
					)
				}
			}

			else -> {}
		}

		if (items.isNotEmpty()) {
			// The header title comes from the typeName of the group's first fact. The group is
			// never empty because groupBy only creates non-empty lists.
			val factType = allFactsGroupedWithFactType[factType]!!.first().typeName
			sectionHeaders.add(SectionHeader(factType.capitalize(), items, 3))
		}
	}

	// Insert loaded filters in sorted order

	sectionHeaders
		.sortedWith(SectionHeaderSeqOrderComparator(fragment.factTypeToFactFilterable))
		.forEach { sectionHeader ->
			result.add(sectionHeader)
			result.addAll(sectionHeader.sectionItems)
		}

	return result
}

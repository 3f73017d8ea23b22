/*
 * Builds the filter section for one location type group. It reads that group's types in the
 * configured path from the guides database. When a whitelist is set, it keeps only the whitelisted
 * IDs. Each remaining type becomes a list item that is given the set of enabled IDs.
 */
package com.garsavex.helpers.filtering

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.view.SectionHeader

internal class SubcategoryFilterTabFragmentLoadLocationTypes(private val fragment: SubcategoryFilterTabFragment) {
    fun load(): SectionHeader {
        fragment.allLocationTypesCount = 0
        fragment.enabledLocationTypesCount = 0

        val helper = DBHelperFactory.getHelper(fragment.config.guideId, DatabaseType.GUIDES)
        val dao = helper.locationTypeDao
        val allowedTypes = dao.getTypesInPathForFiltering(fragment.config.path, fragment.config.descendPath,
            fragment.locationTypeGroup, fragment.config.guideId, fragment.language)
            .let {
                // Filter types with whitelisted options
                if (fragment.whitelistedOptions != null)
                    // With a whitelist, its IDs go into a set, and only types whose ID is in that
                    // set are kept; without one, every type is kept.
                    fragment.whitelistedOptions!!.locationTypeFilterOptions
                        .map(LocationTypeIdSelector)
                        .toSet()
                        .let { types -> it.filter { types.contains(it.locationTypeId) } }
                else
                    it
            }

        val locationTypeGroup = helper
            .locationTypeGroupDao
            .getTypeGroupForId(fragment.locationTypeGroup, fragment.language)

        // The header takes the group name as its title, and a single set of enabled IDs is built
        // once and shared by every mapped item.
        return SectionHeader(locationTypeGroup.name,
            allowedTypes.map(LocationTypeListItemMapper(fragment,
                fragment.options.locationTypeFilterOptions.map(EnabledTypeIdSelector).toSet()))
                .toSet(), 1)
    }
}

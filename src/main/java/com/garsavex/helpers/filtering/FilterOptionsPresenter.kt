/*
 * Contract for a component that owns some filter sections: it receives config, options and a
 * whitelist, and adds its enabled options to a builder.
 */
package com.garsavex.helpers.filtering

interface FilterOptionsPresenter {
  val handledFilterSections: List<PlaceFilterSection>
  fun setFilterScreenConfig(screenConfig: PlaceFilterConfig)
  fun areOptionsLoaded(): Boolean
  fun addEnabledOptions(optionsBuilder: PlaceFilterOptions.Builder)
  fun setOptions(filterOptions: PlaceFilterOptions)
  fun setOptionsWhitelist(whitelistedOptions: PlaceFilterOptions?)
}

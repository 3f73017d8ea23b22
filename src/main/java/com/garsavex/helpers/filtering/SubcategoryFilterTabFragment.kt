/*
 * Builds a filter tab that shows either one location type group with its filterable facts or one
 * facility type group, lets the user toggle tags and drag ranges, and hands the chosen filters
 * back. Config, options and an optional whitelist arrive through the presenter setters or the
 * argument bundle. onViewCreated reads them and calls refreshList, which loads rows on an IO
 * coroutine and passes them to SubcategoryFilterTabFragmentRefreshListUpdate on the main thread.
 * The adapter's rows are the shared state: click handlers flip their flags in place, and
 * addEnabledOptions later reads those flags back into a PlaceFilterOptions.Builder for the done
 * result, saved state and the discard check.
 */
package com.garsavex.helpers.filtering

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.extensions.android.view.post
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.HandlerDebouncer
import com.garsavex.helpers.LocationPath
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.models.Language
import com.garsavex.models.LocationFactFilterable
import com.garsavex.view.SectionHeader
import com.garsavex.view.SectionHeaderPlugin
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

/**
 * Implements FilterOptionsPresenter, so a host can push config, whitelist and options in through
 * the setters and pull the user's enabled choices out through addEnabledOptions.
 */
class SubcategoryFilterTabFragment : AbstractFragment(), FilterOptionsPresenter {

    override val contentViewResourceId: Int = R.layout.fragment_subcategory_filter_tab
    /**
     * Only these two sections are written by addEnabledOptions; fact choices are not a section of
     * their own but are nested inside each enabled LocationTypeFilterOption.
     */
    override val handledFilterSections: List<PlaceFilterSection> = listOf(
            PlaceFilterSection.LOCATION_TYPES,
            PlaceFilterSection.FACILITY_TYPES)

    /**
     * Each tag plugin is built on first use with the accent color and routes taps to its click
     * handler below, which flips the row's enabled flag.
     */
    private val locationTypeTagPlugin: LocationTypeTagPlugin by lifecycleAwareLazy(lifecycle) {
        LocationTypeTagPlugin(color(R.color.color_accent), ::onLocationTypeItemClicked)
    }
    private val facilityTypeTagPlugin: FacilityTypeTagPlugin by lifecycleAwareLazy(lifecycle) {
        FacilityTypeTagPlugin(color(R.color.color_accent), ::onFacilityTypeItemClicked)
    }
    private val textFactTagPlugin: TextFactTagPlugin by lifecycleAwareLazy(lifecycle) {
        TextFactTagPlugin(color(R.color.color_accent), ::onTextFactItemClicked)
    }
    /**
     * Range plugins pass the row and the new min and max on every change; the handlers store them
     * on the row and may debounce a redraw.
     */
    private val priceRangeFactPlugin: PriceRangeFactItemPlugin by lifecycleAwareLazy(lifecycle) {
        PriceRangeFactItemPlugin(::onPriceRangeChanged)
    }
    private val durationRangeFactPlugin: DurationRangeFactItemPlugin by lifecycleAwareLazy(lifecycle) {
        DurationRangeFactItemPlugin(::onDurationRangeChanged)
    }
    private val sectionHeaderPlugin: SectionHeaderPlugin by lifecycleAwareLazy(lifecycle) {
        SectionHeaderPlugin(primaryColor, dimensionPx(R.dimen.padding_half), ::onSectionHeaderClick)
    }
    /**
     * One adapter renders every row kind through these plugins; activity!! means its first use
     * must happen while the fragment is attached.
     */
    internal val adapter by lifecycleAwareLazy(lifecycle) {
        RecyclerViewItemPluginAdapter(activity!!,
                locationTypeTagPlugin,
                facilityTypeTagPlugin,
                textFactTagPlugin,
                priceRangeFactPlugin,
                durationRangeFactPlugin,
                sectionHeaderPlugin)
    }
    /**
     * Must be set through setFilterScreenConfig before refreshList, the loaders or
     * handlesCategoryOptions-style lookups read it, or access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var config: PlaceFilterConfig
    /**
     * Starting options; must be set through setOptions before loading or addEnabledOptions runs,
     * since both read it.
     */
    internal lateinit var options: PlaceFilterOptions
    /**
     * True only when options came from the bundle; it gates the done button, saving state and the
     * discard warning.
     */
    private var saveOptions = false
    internal var optionsLoaded = false
    /**
     * A group id of 0 means not yet known; refreshList resolves both ids only when both are 0.
     */
    internal var locationTypeGroup = 0
    private var facilityTypeGroup = 0
    /**
     * Row count of the location type section and how many of those rows are enabled;
     * updateLocationItemsAfterFactChanged uses the pair to detect the all-off state.
     */
    internal var allLocationTypesCount = 0
    internal var enabledLocationTypesCount = 0
    /**
     * Holds the location type section when it has one item and is kept out of the list, so
     * addEnabledOptions and fact changes can still read and change it; null when the section is
     * shown.
     */
    internal var hiddenLocationTypeSection: SectionHeader? = null
    /**
     * Filled by refreshList from the filterable fact rows. E.g., rows (type 5, fact 7) and (type
     * 5, fact 9) give 5 -> [7, 9], and each fact type maps to its own row.
     */
    internal val locationTypeToFilterableFactTypes = HashMap<Int, List<Int>>()
    internal val factTypeToFactFilterable = HashMap<Int, LocationFactFilterable>()
    /**
     * Null means no whitelist; a non-empty list in it can fix the group and limits which facility
     * types are offered.
     */
    internal var whitelistedOptions: PlaceFilterOptions? = null
    /**
     * Filled from the loaded group name; getTitle returns it, so the title is empty until the
     * first load finishes.
     */
    internal var categoryTitle = ""
    /**
     * FlexboxLayoutManager wraps the tag rows across lines; clipToPadding false lets rows scroll
     * through the top padding set in onViewCreated.
     */
    internal val recyclerView by lifecycleAwareLazy(lifecycle) {
        findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            this.clipToPadding = false
            this.layoutManager = FlexboxLayoutManager(activity)
            this.adapter = this@SubcategoryFilterTabFragment.adapter
        }
    }
    internal val loadingIndicator by lifecycleAwareLazy(lifecycle) {
        findViewById<View>(R.id.loading_indicator)!!
    }
    /**
     * Saved state wins over arguments; newArgs omits the key when paddingTop is -1, so the default
     * dimension is used then.
     */
    private val paddingTop by lifecycleAwareLazy(lifecycle) {
        ((savedInstanceState?.get(KEY_PADDING_TOP) ?: arguments?.get(KEY_PADDING_TOP)) as Int?) ?: dimensionPx(PADDING_TOP_DEFAULT_DIMEN)
    }
    /**
     * Shared by both range handlers, so redraw requests from price and duration drags go through
     * one debouncer set to one second.
     */
    private val rangeLocationTypeUpdateDebouncer = HandlerDebouncer(1, TimeUnit.SECONDS)

    override fun getTitle(res: Resources): String {
        return categoryTitle
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(R.string.action_filter)
        // Each value is read from saved state first, then from arguments; a missing group key
        // yields 0, which makes refreshList look the group up.
        locationTypeGroup = ((savedInstanceState?.get(KEY_LOCATION_TYPE_GROUP_ID) ?: arguments?.get(KEY_LOCATION_TYPE_GROUP_ID)) as Int?) ?: 0
        facilityTypeGroup = ((savedInstanceState?.get(KEY_FACILITY_TYPE_GROUP_ID) ?: arguments?.get(KEY_FACILITY_TYPE_GROUP_ID)) as Int?) ?: 0
        ((savedInstanceState?.get(KEY_PLACE_FILTER_OPTIONS) ?: arguments?.get(KEY_PLACE_FILTER_OPTIONS)) as PlaceFilterOptions?)?.let {
            // Options in the bundle mean the tab runs as its own screen: it then saves state,
            // shows the done button and may warn before leaving.
            saveOptions = true
            setOptionsWhitelist((savedInstanceState?.get(KEY_WHITELISTED_FILTER_OPTIONS) ?: arguments?.get(KEY_WHITELISTED_FILTER_OPTIONS)) as PlaceFilterOptions?)
            // Config is cast as non-null, so any bundle carrying options must also carry a config,
            // as newArgs always writes one.
            setFilterScreenConfig((savedInstanceState?.get(KEY_PLACE_FILTER_CONFIG) ?: arguments?.get(KEY_PLACE_FILTER_CONFIG)) as PlaceFilterConfig)
            setOptions(it)
        }
        val fab = findViewById<FloatingActionButton>(R.id.done)!!
        // The button stays hidden and only appears through the delayed pop-in, which is scheduled
        // only in standalone mode.
        fab.visibility = View.GONE
        fab.setOnClickListener { onDone() }
        if (saveOptions) {
            // Posted through the view post extension with a delay of 1000, so the button appears
            // after the content rather than with it.
            mContentView?.post(1000) { animateShowFab(fab) }
        }
        recyclerView.visibility = View.VISIBLE
        // The loading indicator is shown now; rows appear once the list update step run by
        // refreshList finishes.
        loadingIndicator.visibility = View.VISIBLE
        // Set in a post so the padding is applied on a later pass of the main loop, after the view
        // is attached.
        recyclerView.post { recyclerView.setPadding(recyclerView.paddingLeft, paddingTop, recyclerView.paddingRight, recyclerView.paddingBottom) }
        refreshList()
    }

    /**
     * VISIBLE is set below, and on the next pre-draw the scale is reset to 0 and animated to 1, so
     * the button grows from nothing; the listener removes itself so this runs once.
     */
    internal fun animateShowFab(fab: FloatingActionButton) {
        fab.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                fab.viewTreeObserver.removeOnPreDrawListener(this)
                fab.scaleX = 0f
                fab.scaleY = 0f
                fab.animate().scaleX(1f).scaleY(1f).start()
                return true
            }
        })
        fab.visibility = View.VISIBLE
    }

    /**
     * Saves the starting options merged with the current row flags, so a recreated fragment
     * reloads the user's selections as its new starting options and the discard check compares
     * against them.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!saveOptions) {
            return
        }
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS, PlaceFilterOptions.Builder(options).apply {
            addEnabledOptions(this)
        }.build())
    }

    /**
     * Loads rows on IO: a nonzero facility group yields only the facility section, otherwise the
     * location type section, filterable fact maps and fact sections are built. The list is handed
     * to the update step on Main and dropped if the view is gone by then.
     */
    private fun refreshList() = GlobalScope.launch(Dispatchers.IO) {
        if (locationTypeGroup == 0 && facilityTypeGroup == 0) {
            // The location group is resolved first; loadFacilityTypeGroup answers only from a
            // facility whitelist, so without one facilityTypeGroup stays 0 and the location branch
            // runs.
            locationTypeGroup = loadLocationTypeGroup().await()
            facilityTypeGroup = loadFacilityTypeGroup().await()
        }
        val items = ArrayList<Any>()
        if (facilityTypeGroup != 0) {
            val facilityTypeSection = loadFacilityTypes().await()
            categoryTitle = facilityTypeSection.name
            items.add(facilityTypeSection)
            items.addAll(facilityTypeSection.sectionItems)
        } else {
            // Started before loadLocationTypes and awaited after it, so both queries run at the
            // same time.
            val factFilterables = loadLocationFactFilterable()
            val locationTypeSection = loadLocationTypes().await()
            categoryTitle = locationTypeSection.name
            // Both maps are cleared before refilling, so a reload triggered by setOptions drops
            // entries from the previous load.
            locationTypeToFilterableFactTypes.clear()
            factTypeToFactFilterable.clear()
            factFilterables.await().forEach {
                factTypeToFactFilterable[it.factType] = it
                // Appends rather than replaces: each row adds one fact type to its location type's
                // list.
                locationTypeToFilterableFactTypes[it.locationType] = (locationTypeToFilterableFactTypes[it.locationType] ?: emptyList()) + it.factType
            }
            // A single location type offers no choice, so its section is kept out of the list
            if (locationTypeSection.sectionItems.count() > 1) {
                hiddenLocationTypeSection = null
                items.add(locationTypeSection)
                items.addAll(locationTypeSection.sectionItems)
            } else {
                hiddenLocationTypeSection = locationTypeSection
            }
            // Fact sections are built for the ids in the location section even when that section
            // is hidden.
            val locationTypeIds = locationTypeSection.sectionItems.asSequence()
                    .map { (it as LocationTypeListItem).type.locationTypeId }
                    .toSet()
            items.addAll(loadFacts(locationTypeIds, resources).await())
        }
        withContext(Dispatchers.Main) {
            // The coroutine runs in GlobalScope and outlives the view, so results arriving after
            // destruction are discarded here.
            if (isViewDestroyed) {
                return@withContext
            }
            SubcategoryFilterTabFragmentRefreshListUpdate(this@SubcategoryFilterTabFragment, items).update()
        }
    }

    /**
     * Returns the single group all candidate location types share, or 0 when they span several
     * groups or there are none. E.g., types in groups {4, 4} give 4; {4, 6} give 0.
     */
    private fun loadLocationTypeGroup() = GlobalScope.async(Dispatchers.IO) {
        // A location type whitelist alone decides the group
        whitelistedOptions?.takeIf { it.locationTypeFilterOptions.isNotEmpty() }?.let { whitelistedLocationTypeOptions ->
            return@async DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES).locationTypeDao
                    .getTypesForTypeIds(whitelistedLocationTypeOptions.locationTypeFilterOptions.map { it.locationTypeId }, language)
                    .asSequence()
                    .map { it.locationTypeGroupId }
                    .toSet()
                    .singleOrNull() ?: 0
        }
        // Otherwise the path decides, unless it ends at its destination element
        if (!config.descendPath) {
            // True when the path's last element is its destination element; then, as when
            // descending, the lookup is skipped and the result is 0.
            val lastDestinationElement = LocationPath.ofSingle(config.path).let { it.last == it.lastDestinationElement }
            if (!lastDestinationElement) {
                return@async DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES).locationTypeDao
                        .getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language)
                        .asSequence()
                        .map { it.locationTypeGroupId }
                        .toSet()
                        .singleOrNull() ?: 0
            }
        }
        0
    }
    /**
     * Same single-group rule as for location types, but only a non-empty facility whitelist can
     * yield a group; with none the result is 0.
     */
    private fun loadFacilityTypeGroup() = GlobalScope.async(Dispatchers.IO) {
        whitelistedOptions?.takeIf { it.facilityTypeFilterOptions.isNotEmpty() }?.let { whitelistedFactilityTypeOptions ->
            DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES).facilityTypeDao
                    .getTypesForTypeIds(whitelistedFactilityTypeOptions.facilityTypeFilterOptions.map { it.facilityTypeId })
                    .asSequence()
                    .map { it.facilityGroupId }
                    .toSet()
                    .singleOrNull() ?: 0
        } ?: 0
    }
    /**
     * Fetches every filterable fact row for the language; refreshList groups them by location type
     * and by fact type.
     */
    private fun loadLocationFactFilterable() = GlobalScope.async(Dispatchers.IO) {
        DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)
                .locationFactFilterableDao
                .get(language)
    }
    /**
     * Keeps only types in locationTypeGroup; a row starts enabled when the starting options
     * already filter by its id. Also sets both location type counts, from the IO thread, before
     * the list is shown.
     */
    private fun loadLocationTypes() = GlobalScope.async(Dispatchers.IO) {
        val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)
        val locationTypes = dbHelper.locationTypeDao
                .getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language)
        val group = dbHelper.locationTypeGroupDao.getTypeGroupForId(locationTypeGroup, language)
        val existingLocationTypeFilters = options.locationTypeFilterOptions.asSequence().map(LocationTypeFilterOption::locationTypeId).toSet()
        val locationTypeItems = locationTypes.asSequence()
                .filter { it.locationTypeGroupId == locationTypeGroup }
                .map { LocationTypeListItem(it, null, existingLocationTypeFilters.contains(it.locationTypeId)) }
                .toSet()
        allLocationTypesCount = locationTypeItems.size
        enabledLocationTypesCount = locationTypeItems.count { it.enabled }
        SectionHeader(group.name, locationTypeItems, SECTION_ID_LOCATION_TYPES)
    }
    /**
     * Lists the non-empty facility types of the group; a row starts enabled when the starting
     * options already contain its id.
     */
    private fun loadFacilityTypes() = GlobalScope.async(Dispatchers.IO) {
        val dbHelper = DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES)
        val facilityTypes = dbHelper.facilityTypeDao.getNonEmptyTypesForGuideAndGroup(config.guideId, facilityTypeGroup, language)
        val group = dbHelper.facilityTypeGroupDao.getGroupForId(facilityTypeGroup, language)
        val existingFacilityTypeFilters = options.facilityTypeFilterOptions.asSequence().map(FacilityTypeFilterOption::facilityTypeId).toSet()
        // With a whitelist, only its facility types are offered
        val whitelistedFacilityTypes = whitelistedOptions?.facilityTypeFilterOptions?.map(FacilityTypeFilterOption::facilityTypeId)
        // A null whitelist list lets every type through; a whitelist whose facility list is empty
        // lets none through.
        SectionHeader(group.name, facilityTypes.asSequence().filter { whitelistedFacilityTypes == null || it.typeId in whitelistedFacilityTypes }.map { FacilityTypeListItem(it, null, existingFacilityTypeFilters.contains(it.typeId)) }.toSet(), SECTION_ID_FACILITY_TYPES)
    }
    /**
     * Wraps the top-level loadFacts in an IO async so refreshList can await it like the other
     * loaders.
     */
    private fun loadFacts(locationTypes: Set<Int>, res: Resources) = GlobalScope.async(Dispatchers.IO) {
        // The fact sections are built by the top-level loadFacts (SubcategoryFilterTabFragmentLoadFacts.kt).
        loadFacts(this@SubcategoryFilterTabFragment, locationTypes, res)
    }

    /**
     * Reads selections from the rows, including the hidden location section, then writes only the
     * group in use: options for ids shown in this tab are replaced by the enabled rows, and
     * options for ids not shown are kept.
     */
    override fun addEnabledOptions(builder: PlaceFilterOptions.Builder) {
        val selectedLocationTypes = ArrayList<LocationTypeListItem>()
        val selectedFacilityTypes = ArrayList<FacilityTypeListItem>()
        val selectedFactTypes = HashMap<Int, FactFilterOption>()
        (hiddenLocationTypeSection?.let { listOf(it) + adapter.items } ?: adapter.items).asSequence()
                .filterIsInstance(SectionHeader::class.java)
                .forEach {
                    when (it.id) {
                        SECTION_ID_LOCATION_TYPES -> selectedLocationTypes.addAll(it.sectionItems.map { it as LocationTypeListItem })
                        SECTION_ID_FACILITY_TYPES -> selectedFacilityTypes.addAll(it.sectionItems.map { it as FacilityTypeListItem })
                        SECTION_ID_FACT_TYPES -> {
                            // The first row decides the kind of a fact section; first() throws if
                            // a fact section has no rows.
                            val selectedSection = it.sectionItems.first()
                            if (selectedSection is TextFactFilterItem) {
                                val selectedValues = it.sectionItems.map { it as TextFactFilterItem }.filter { it.enabled }.map { it.value }.toSet()
                                val selectedOption = TextFactFilterOption(selectedSection.factType, selectedValues)
                                // A text fact with no value selected adds no option.
                                if (selectedOption.values.isNotEmpty()) {
                                    selectedFactTypes[selectedOption.factType] = selectedOption
                                }
                            } else if (selectedSection is PriceRangeFactFilterItem) {
                                // A range left at its full bounds adds no option. E.g., bounds
                                // 0..5000 with selection 0..5000 add nothing; selection 1000..5000
                                // adds a PriceRangeFactFilterOption for 1000..5000.
                                if (selectedSection.minEurocents != selectedSection.selectedMin ||
                                        selectedSection.maxEurocents != selectedSection.selectedMax) {
                                    selectedFactTypes[selectedSection.factType] = PriceRangeFactFilterOption(
                                            selectedSection.factType, selectedSection.selectedMin, selectedSection.selectedMax)
                                }
                            } else if (selectedSection is DurationRangeFactFilterItem) {
                                if (selectedSection.minSeconds != selectedSection.selectedMin ||
                                        selectedSection.maxSeconds != selectedSection.selectedMax) {
                                    selectedFactTypes[selectedSection.factType] = DurationRangeFactFilterOption(
                                            selectedSection.factType, selectedSection.selectedMin, selectedSection.selectedMax)
                                }
                            }
                        }
                    }
                }
        if (facilityTypeGroup != 0) {
            // Ids of every facility row, enabled or not. E.g., options {1, 9} with row 1 off and
            // row 2 on give {9, 2}.
            val allFacilityTypeFilterIds = selectedFacilityTypes.asSequence().map { it.type.typeId }.toSet()
            builder.setFacilityTypeFilterOptions(options.facilityTypeFilterOptions.asSequence()
                    .filterNot { allFacilityTypeFilterIds.contains(it.facilityTypeId) }
                    .toMutableSet()
                    .also { it.addAll(selectedFacilityTypes.filter { it.enabled }.map { FacilityTypeFilterOption(it.type.typeId) }) })
        } else {
            val allLocationTypeFilterIds = selectedLocationTypes.asSequence().map { it.type.locationTypeId }.toSet()
            builder.setLocationTypeFilterOptions(options.locationTypeFilterOptions.asSequence()
                    .filterNot { allLocationTypeFilterIds.contains(it.locationTypeId) }
                    .toMutableSet()
                    .also {
                        // Each enabled location type gets the fact options whose fact type it can
                        // filter by; disabled rows map to null and are dropped. E.g., type 5
                        // filterable by [7, 9] with fact options for 7 and 8 keeps only 7.
                        it.addAll(selectedLocationTypes.map {
                            val filterableFactTypes = locationTypeToFilterableFactTypes[it.type.locationTypeId] ?: emptyList()
                            if (it.enabled) {
                                LocationTypeFilterOption(it.type.locationTypeId, selectedFactTypes
                                        .filter { filterableFactTypes.contains(it.key) }
                                        .map { it.value }
                                        .toSet())
                            } else {
                                null
                            }
                        }.filterNotNull())
                    })
        }
    }

    override fun setFilterScreenConfig(config: PlaceFilterConfig) {
        this.config = config
    }

    override fun setOptionsWhitelist(whitelistedOptions: PlaceFilterOptions?) {
        this.whitelistedOptions = whitelistedOptions
    }

    /**
     * Stores the new options; once the list is loaded, reloads only if they differ for a group in
     * use. A group id of 0 or less counts as matching, so the check then rests on the other group.
     */
    override fun setOptions(options: PlaceFilterOptions) {
        this.options = options
        if (!isViewDestroyed && optionsLoaded) {
            // Built from an empty builder, so it holds only what the rows show; new options that
            // name ids outside this tab therefore compare unequal and trigger a reload.
            val currentOptions = PlaceFilterOptions.Builder().also { addEnabledOptions(it) }.build()
            if ((locationTypeGroup <= 0 || options.locationTypeFilterOptions == currentOptions.locationTypeFilterOptions) &&
                    (facilityTypeGroup <= 0 || options.facilityTypeFilterOptions == currentOptions.facilityTypeFilterOptions)) {
                return
            }
            refreshList()
        }
    }

    override fun areOptionsLoaded() = optionsLoaded

    /**
     * Toggles a value, re-enables all location types if none are enabled, and redraws at once.
     */
    private fun onTextFactItemClicked(item: TextFactFilterItem) {
        item.enabled = !item.enabled
        updateLocationItemsAfterFactChanged()
        adapter.notifyDataSetChanged()
    }
    internal fun onLocationTypeItemClicked(item: LocationTypeListItem) {
        // Keeps enabledLocationTypesCount in step with the flag so
        // updateLocationItemsAfterFactChanged can see when every location type is off.
        val enable = !item.enabled
        enabledLocationTypesCount = if (enable) enabledLocationTypesCount + 1 else enabledLocationTypesCount - 1
        item.enabled = enable
        adapter.notifyDataSetChanged()
    }
    internal fun onFacilityTypeItemClicked(item: FacilityTypeListItem) {
        item.enabled = !item.enabled
        adapter.notifyDataSetChanged()
    }
    /**
     * The range is stored on the row at once; a redraw is requested only when location types had
     * to be re-enabled, and then through the debouncer.
     */
    internal fun onPriceRangeChanged(item: PriceRangeFactFilterItem, min: Long, max: Long) {
        item.selectedMin = min
        item.selectedMax = max
        if (updateLocationItemsAfterFactChanged()) {
            rangeLocationTypeUpdateDebouncer.debounce(Runnable { adapter.notifyDataSetChanged() })
        }
    }
    internal fun onDurationRangeChanged(item: DurationRangeFactFilterItem, min: Long, max: Long) {
        item.selectedMin = min
        item.selectedMax = max
        if (updateLocationItemsAfterFactChanged()) {
            rangeLocationTypeUpdateDebouncer.debounce(Runnable { adapter.notifyDataSetChanged() })
        }
    }
    /**
     * If the section has location types but none is enabled, enables them all, resets the count
     * and returns true so the caller redraws. E.g., 3 types all off become 3 on with a count of 3;
     * otherwise nothing changes and false is returned.
     */
    private fun updateLocationItemsAfterFactChanged(): Boolean {
        if (allLocationTypesCount != 0 && enabledLocationTypesCount == 0) {
            // The hidden section is searched first, so a single-type section is found even though
            // the adapter does not hold it.
            val locationTypeSection = (hiddenLocationTypeSection?.let { listOf(it) + adapter.items } ?: adapter.items).firstOrNull {
                it is SectionHeader && it.id == SECTION_ID_LOCATION_TYPES
            } as SectionHeader
            locationTypeSection.sectionItems.forEach { (it as LocationTypeListItem).enabled = true }
            enabledLocationTypesCount = allLocationTypesCount
            return true
        }
        return false
    }

    private fun onSectionHeaderClick(item: SectionHeader) {
        // Known section headers are not clickable
        when (item.id) {
            SECTION_ID_LOCATION_TYPES -> {
            }
            SECTION_ID_FACILITY_TYPES -> {
            }
            SECTION_ID_FACT_TYPES -> {
            }
            else -> throw IllegalArgumentException("Unhandled section header ID: ${item.id}")
        }
    }

    /**
     * Merges the current rows into the starting options, returns them to the activity as RESULT_OK
     * and closes; getResult reads them back from that intent.
     */
    private fun onDone() {
        activity!!.also {
            val data = Intent()
            val builder = PlaceFilterOptions.Builder(options)
            addEnabledOptions(builder)
            data.putExtra(KEY_PLACE_FILTER_OPTIONS, builder.build())
            it.setResult(Activity.RESULT_OK, data)
        }
        finish()
    }

    override fun onNavigateUp(): Boolean {
        // Returns whether the discard dialog was shown, so navigation can be held until the user
        // answers.
        return showWarningDialogIfNeeded()
    }

    override fun finish() {
        super.finish()
        ActivityHelper.transitionSlideDown(activity)
    }

    override fun onBackPressed(): Boolean {
        return showWarningDialogIfNeeded()
    }

    /**
     * Only in standalone mode once loaded: compares the starting options with the same options
     * merged with the current rows. When they differ it locks orientation while the dialog is up,
     * finishes on Yes, unlocks on dismiss and returns true.
     */
    private fun showWarningDialogIfNeeded(): Boolean {
        if (saveOptions && optionsLoaded) {
            val selectedOptions = options
            val currentOptions = PlaceFilterOptions.Builder(options).also { addEnabledOptions(it) }.build()
            if (selectedOptions != currentOptions) {
                ActivityHelper.lockOrientation(activity)
                dialogManager.showPromptUser(
                        null,
                        getString(R.string.dialog_confirm_discard_message),
                        null,
                        getString(R.string.dialog_yes),
                        getString(R.string.dialog_no),
                        null)
                        .setOnClickListener { di, i ->
                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                finish()
                            }
                        }
                        .setOnDismissListener { ActivityHelper.unlockOrientation(activity) }
                return true
            }
        }
        return false
    }

    companion object {

        /**
         * Bundle keys shared by newArgs, onViewCreated and onSaveInstanceState; the options key
         * also names the result extra read by getResult.
         */
        private const val KEY_LOCATION_TYPE_GROUP_ID = "KEY_LOCATION_TYPE_GROUP_ID"
        private const val KEY_FACILITY_TYPE_GROUP_ID = "KEY_FACILITY_TYPE_GROUP_ID"
        private const val KEY_PLACE_FILTER_OPTIONS = "KEY_PLACE_FILTER_OPTIONS"
        private const val KEY_WHITELISTED_FILTER_OPTIONS = "KEY_WHITELISTED_FILTER_OPTIONS"
        private const val KEY_PLACE_FILTER_CONFIG = "KEY_PLACE_FILTER_CONFIG"
        private const val KEY_PADDING_TOP = "KEY_PADDING_TOP"

        private val PADDING_TOP_DEFAULT_DIMEN = R.dimen.app_bar_height_double

        /**
         * Section ids tag SectionHeader rows so addEnabledOptions,
         * updateLocationItemsAfterFactChanged and the header click handler can tell sections
         * apart.
         */
        private const val SECTION_ID_LOCATION_TYPES = 1
        private const val SECTION_ID_FACILITY_TYPES = 2
        private const val SECTION_ID_FACT_TYPES = 3

        /**
         * True when the candidate types resolve to exactly one group; queries run on the caller's
         * thread. A non-empty location whitelist returns its answer at once, even false, so a
         * facility whitelist is then not consulted.
         */
        @JvmStatic
        fun handlesCategoryOptions(config: PlaceFilterConfig, whitelistedOptions: PlaceFilterOptions?, language: Language): Boolean {
            // A location type whitelist alone decides
            whitelistedOptions?.takeIf { it.locationTypeFilterOptions.isNotEmpty() }?.run {
                return DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES).locationTypeDao
                        .getTypesForTypeIds(locationTypeFilterOptions.map { it.locationTypeId }, language)
                        .asSequence()
                        .map { it.locationTypeGroupId }
                        .toSet()
                        .singleOrNull() != null
            }
            // Otherwise the path decides, unless it ends at its destination element
            if (!config.descendPath) {
                val lastDestinationElement = LocationPath.ofSingle(config.path).let { it.last == it.lastDestinationElement }
                if (!lastDestinationElement) {
                    return DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES).locationTypeDao
                            .getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language)
                            .asSequence()
                            .map { it.locationTypeGroupId }
                            .toSet()
                            .singleOrNull() != null
                }
            }
            // Finally a facility type whitelist decides
            return whitelistedOptions?.takeIf { it.facilityTypeFilterOptions.isNotEmpty() }?.run {
                DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES).facilityTypeDao
                        .getTypesForTypeIds(facilityTypeFilterOptions.map { it.facilityTypeId })
                        .asSequence()
                        .map { it.facilityGroupId }
                        .toSet()
                        .singleOrNull()
            } != null
        }

        /**
         * Group ids of 0 or less and a paddingTop of -1 are left out, so the fragment falls back
         * to a group lookup and the default padding; options and config are always written.
         */
        fun newArgs(
                options: PlaceFilterOptions,
                whitelistedOptions: PlaceFilterOptions? = null,
                config: PlaceFilterConfig,
                locationTypeGroup: Int = 0,
                facilityTypeGroup: Int = 0,
                paddingTop: Int = -1) = Bundle().apply {
            if (locationTypeGroup > 0) {
                putInt(KEY_LOCATION_TYPE_GROUP_ID, locationTypeGroup)
            }
            if (facilityTypeGroup > 0) {
                putInt(KEY_FACILITY_TYPE_GROUP_ID, facilityTypeGroup)
            }
            putSerializable(KEY_PLACE_FILTER_OPTIONS, options)
            whitelistedOptions?.let {
                putSerializable(KEY_WHITELISTED_FILTER_OPTIONS, it)
            }
            putSerializable(KEY_PLACE_FILTER_CONFIG, config)
            if (paddingTop != -1) {
                putInt(KEY_PADDING_TOP, paddingTop)
            }
        }

        /**
         * Casts without a null check, so the intent must carry options under this key, as the
         * intent built in onDone does.
         */
        fun getResult(intent: Intent) = intent.getSerializableExtra(KEY_PLACE_FILTER_OPTIONS) as PlaceFilterOptions
    }
}

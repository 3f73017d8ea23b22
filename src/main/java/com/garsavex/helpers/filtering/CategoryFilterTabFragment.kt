/*
 * Shows location and facility type groups, each followed by its types, as a two-level checklist,
 * and keeps a PlaceFilterOptions in step with taps on it. Creating the view clears the list, shows
 * a spinner and runs LoadCategoriesTask on an IO coroutine. The task reads types and groups from
 * two databases, applies the whitelist and posts a CategoriesLoadedEvent through EventBus, and
 * onEventMainThread builds the rows from it. Each tap toggles rows, recomputes the tri-state group
 * and "all categories" rows (null meaning partial) and writes the type ids into options.
 * setFilterScreenConfig and setOptions must run before the view is created or the event arrives,
 * since config and options are lateinit.
 */
package com.garsavex.helpers.filtering

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.BaseRecyclerViewAdapter
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseHelper
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.TwLog
import com.garsavex.models.FacilityType
import com.garsavex.models.FacilityTypeGroup
import com.garsavex.models.Language
import com.garsavex.models.LocationType
import com.garsavex.models.LocationTypeGroup

import de.greenrobot.event.EventBus

import java.sql.SQLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as one tab of the place filter screen through FilterOptionsPresenter, and receives row taps
 * from its own adapter through the two listener interfaces.
 */
class CategoryFilterTabFragment : AbstractFragment(),
    FilterOptionsPresenter,
    BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
    BaseRecyclerViewAdapter.OnItemSecondaryActionListener {

    companion object {
        /**
         * Sent with startActivityForResult in onSecondaryAction and matched in onActivityResult,
         * so that only results from the subcategory screen replace options.
         */
        private const val REQUEST_CODE_FILTER_FOR_GROUP = 1
    }

    override val contentViewResourceId = R.layout.fragment_place_filter
    private var recyclerView: RecyclerView? = null
    private var loadingIndicator: ProgressBar? = null
    private var adapter: PlaceFilterOptionsListAdapter? = null

    /**
     * Holds the current selection for both handled sections; every change builds a new instance
     * instead of mutating the old one, and row states are derived from it.
     */
    private lateinit var options: PlaceFilterOptions
    private lateinit var config: PlaceFilterConfig
    /**
     * A null whitelist means no restriction. It is captured by each new LoadCategoriesTask and
     * passed on to the subcategory screen.
     */
    private var whitelistedOptions: PlaceFilterOptions? = null
    /**
     * False from the start of each load until the rows built from CategoriesLoadedEvent are in the
     * adapter; setOptions and areOptionsLoaded both depend on it.
     */
    private var optionsLoaded: Boolean = false
    /**
     * Holds the most recently started load, so onDestroyView can raise its cancelled flag.
     */
    private var loadCategoriesTask: LoadCategoriesTask? = null

    override val handledFilterSections: List<PlaceFilterSection> = listOf(
        PlaceFilterSection.LOCATION_TYPES,
        PlaceFilterSection.FACILITY_TYPES
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        recyclerView = findViewById(R.id.recycler_view) as RecyclerView?
        loadingIndicator = findViewById(R.id.loading_indicator) as ProgressBar?
        adapter = PlaceFilterOptionsListAdapter(activity!!)
        adapter!!.setHasStableIds(true)
        adapter!!.setOnItemPrimaryActionListener(this)
        adapter!!.setOnItemSecondaryActionListener(this)
        recyclerView!!.setLayoutManager(LinearLayoutManager(activity))
        recyclerView!!.setItemAnimator(DefaultItemAnimator())
        recyclerView!!.setAdapter(adapter)
        recyclerView!!.setClipToPadding(false)
        // Padding is applied in a posted Runnable, so the header height is read on a later
        // main-thread turn, and the step is skipped if the view has been destroyed by then.
        // Together with setClipToPadding(false), the first row starts below the header while rows
        // can still scroll under it.
        recyclerView!!.post(object : Runnable {
            override fun run() {
                if (isViewDestroyed) {
                    return
                }
                recyclerView!!.setPadding(
                    recyclerView!!.getPaddingLeft(),
                    getActivityHeaderViewsHeight(),
                    recyclerView!!.getPaddingRight(),
                    recyclerView!!.getPaddingBottom()
                )
            }
        })
        // Registration happens before the load starts, because the task posts its event from the
        // IO thread and an event posted before registration would never reach this fragment.
        EventBus.getDefault().register(this)

        loadFilterOptionsAsync()

        return mContentView
    }

    override fun onDestroyView() {
        // The task checks this flag between its database stages, so a load still running stops
        // before posting its event to a fragment without a view. onCreateView always sets the
        // task, so it is present here.
        loadCategoriesTask!!.cancelled = true
        loadCategoriesTask = null
        EventBus.getDefault().unregister(this)
        recyclerView = null
        loadingIndicator = null
        adapter!!.onDestroy()
        super.onDestroyView()
    }

    /**
     * EventBus calls this on the main thread. It builds one flat list: an optional "all
     * categories" row and a divider, then each location group followed by its types, then each
     * facility group followed by its types. Groups start collapsed and each row's check state
     * comes from options.
     */
    fun onEventMainThread(event: CategoriesLoadedEvent) {
        loadingIndicator!!.setVisibility(View.GONE)
        TwLog.i(
            javaClass,
            "Loaded categories:\n" + event.locationGroupsToTypes + "\n" + event.facilityGroupsToTypes
        )

        val dataSource: MutableList<PlaceFilterOptionListItem> = ArrayList()

        // Counts groups, not types. For example, one location group plus one facility group gives
        // 2, so the "all categories" row is added; a single group gives 1, so it is not.
        if (event.locationGroupsToTypes.size + event.facilityGroupsToTypes.size >= 2) {
            dataSource.add(
                SyntheticCategoryListItem(
                    getString(R.string.filter_all_categories),
                    SyntheticCategoryOption.ALL_CATEGORIES
                )
            )
            dataSource.add(DividerListItem())
        }

        for ((key, value) in event.locationGroupsToTypes) {
            val group = key
            val types = value

            val groupItem = LocationTypeGroupListItem(group)
            groupItem.setExpanded(false)
            val locationTypeItems: MutableList<LocationTypeListItem> = ArrayList()

            for (type in types) {
                val item = LocationTypeListItem(type, groupItem)
                item.expanded = groupItem.isExpanded()
                // A type row is checked when options holds an option with the same location type
                // id.
                item.enabled = options.locationTypeFilterOptions.any { it.locationTypeId == type.locationTypeId }
                locationTypeItems.add(item)
            }
            groupItem.setChildren(locationTypeItems)
            // The group state can only be derived once its children are attached, so this follows
            // setChildren.
            updateParent(groupItem)
            dataSource.add(groupItem)
            dataSource.addAll(locationTypeItems)
        }

        for ((key, value) in event.facilityGroupsToTypes) {
            val group = key
            val types = value

            val groupItem = FacilityTypeGroupListItem(group)
            groupItem.setExpanded(false)
            val facilityTypeItems: MutableList<FacilityTypeListItem> = ArrayList()

            for (type in types) {
                val item = FacilityTypeListItem(type, groupItem)
                item.expanded = groupItem.isExpanded()
                // Facility rows match FacilityType.typeId against
                // FacilityTypeFilterOption.facilityTypeId.
                item.enabled = options.facilityTypeFilterOptions.any { it.facilityTypeId == type.typeId }
                facilityTypeItems.add(item)
            }
            groupItem.setChildren(facilityTypeItems)
            updateParent(groupItem)
            dataSource.add(groupItem)
            dataSource.addAll(facilityTypeItems)
        }
        // Runs after every group and type row is in the list, because it counts all type rows
        // below the synthetic first row.
        updateAllCategoriesItem(dataSource)
        adapter!!.setDataSource(dataSource)
        adapter!!.notifyDataSetChanged()

        optionsLoaded = true
    }

    /**
     * Exposes the current selection for the handled sections by copying both type sets from
     * options into the builder.
     */
    override fun addEnabledOptions(builder: PlaceFilterOptions.Builder) {
        builder.setFacilityTypeFilterOptions(options.facilityTypeFilterOptions)
            .setLocationTypeFilterOptions(options.locationTypeFilterOptions)
    }

    override fun setFilterScreenConfig(config: PlaceFilterConfig) {
        this.config = config
    }

    override fun setOptionsWhitelist(whitelistedOptions: PlaceFilterOptions?) {
        this.whitelistedOptions = whitelistedOptions
    }

    /**
     * Before the first load finishes there are no rows to update, so the options are only stored.
     * onEventMainThread later builds the check states from them.
     */
    override fun setOptions(options: PlaceFilterOptions) {
        if (isViewDestroyed || !optionsLoaded) {
            this.options = options
            // We will load all options in the onEventMainThread method later, so just return here.
            return
        }
        // Rebuilds what this tab currently holds through addEnabledOptions, which copies the type
        // sets from options. This runs before options are replaced, so the new sets are compared
        // with the current ones.
        val optionsFromTab = PlaceFilterOptions.Builder().apply {
            addEnabledOptions(this)
        }.build()
        // After this swap, the rows still reflect the old sets unless the reload below runs.
        this.options = options

        // Only the two type sets are compared. If both are equal, options are replaced silently
        // and the rows keep their current states.
        if (options.locationTypeFilterOptions != optionsFromTab.locationTypeFilterOptions ||
                options.facilityTypeFilterOptions != optionsFromTab.facilityTypeFilterOptions) {
            // We have determined options that we do not currently have and need to fully reload our options.
            loadFilterOptionsAsync()
        }
    }

    /**
     * Empties the list and shows the spinner until the new event arrives. The task captures
     * config, whitelist and language as they are now. Because it runs on GlobalScope, it is not
     * tied to the fragment's lifecycle, so the cancelled flag is the only way to stop it.
     */
    private fun loadFilterOptionsAsync() {
        adapter!!.setDataSource(emptyList())
        adapter!!.notifyDataSetChanged()
        loadingIndicator!!.setVisibility(View.VISIBLE)
        optionsLoaded = false
        loadCategoriesTask = LoadCategoriesTask(
            config, whitelistedOptions, language
        )
        // A local copy, so the coroutine runs this exact task even if the field is later replaced
        // or set to null.
        val task = loadCategoriesTask!!
        GlobalScope.launch(Dispatchers.IO) {
            task.run()
        }
    }

    /**
     * Reports false once the view is gone, even if a load had finished earlier.
     */
    override fun areOptionsLoaded(): Boolean {
        return !isViewDestroyed && optionsLoaded
    }

    override fun getTitle(resources: Resources): String {
        return resources.getString(R.string.filter_group_categories)
    }

    /**
     * There are three cases: the "all categories" row sets every row at once, a group row sets the
     * group and passes its children on, and a type row toggles itself. The last two then recompute
     * the "all categories" row.
     */
    override fun onItemPrimaryAction(position: Int) {
        val listItem = adapter!!.getItem(position)
        if (listItem is SyntheticCategoryListItem) {
            val categoryListItem = listItem
            if (categoryListItem.getOption() == SyntheticCategoryOption.ALL_CATEGORIES) {
                // Select or unselect all items.
                val enable: Boolean = if (categoryListItem.isEnabled() == true) {
                    false
                } else {
                    true
                }
                categoryListItem.setEnabled(enable)
                // Every type row is collected so that options are rewritten in one pass instead of
                // once per row.
                val subcategories = ArrayList<PlaceFilterOptionSubcategoryListItem<*>>(
                    adapter!!.getDataSource().size
                )
                for (item in adapter!!.getDataSource()) {
                    // Group rows are set directly here, because all their children receive the
                    // same value in this loop.
                    if (item is PlaceFilterOptionCategoryListItem<*>) {
                        item.setEnabled(enable)
                    } else if (item is PlaceFilterOptionSubcategoryListItem<*>) {
                        val option = item
                        option.enabled = enable
                        subcategories.add(option)
                    }
                }
                updateOptionsForSubcategoryItemsChange(subcategories)
                adapter!!.notifyDataSetChanged()
                // Returns early because updateAllCategoriesItem is not needed: the row was already
                // set explicitly above.
                return
            }
        }

        if (listItem is PlaceFilterOptionCategoryListItem<*>) {
            val categoryItem = listItem
            // true becomes false, while false or null (partial) becomes true.
            categoryItem.setEnabled(if (categoryItem.isEnabled() == true) false else true)
            // Runs before the children are read, so the options update sees their state after
            // updateChildren.
            PlaceFilterOptionCategoryListItem.updateChildren(categoryItem)
            val subcategoryListItems: List<PlaceFilterOptionSubcategoryListItem<*>> =
                categoryItem.getChildren()
            updateOptionsForSubcategoryItemsChange(subcategoryListItems)
        } else if (listItem is PlaceFilterOptionSubcategoryListItem<*>) {
            val subcategoryItem = listItem
            subcategoryItem.enabled = !subcategoryItem.enabled
            // The parent is recomputed after the toggle, so one changed child can move its group
            // between checked, unchecked and partial.
            updateParent(subcategoryItem.getParent())
            updateOptionsForSubcategoryItemsChange(listOf(subcategoryItem))
        }
        val dataSource = adapter!!.getDataSource()
        updateAllCategoriesItem(dataSource)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Indexes the current option sets by type id, adds an entry for each enabled row, removes each
     * disabled row's id, and rebuilds options from the old ones so that other fields are kept. For
     * example, location ids {3, 5} with row 5 disabled and row 7 enabled give {3, 7}.
     */
    private fun updateOptionsForSubcategoryItemsChange(
        subcategoryListItems: List<PlaceFilterOptionSubcategoryListItem<*>>
    ) {
        val newLocationOptions: MutableMap<Int, LocationTypeFilterOption> =
            options.locationTypeFilterOptions.associateBy { it.locationTypeId }.toMutableMap()
        val newFacilityOptions: MutableMap<Int, FacilityTypeFilterOption> =
            options.facilityTypeFilterOptions.associateBy { it.facilityTypeId }.toMutableMap()
        for (item in subcategoryListItems) {
            if (item is LocationTypeListItem) {
                val locationTypeItem = item
                val option = LocationTypeFilterOption(locationTypeItem.type.locationTypeId)
                if (locationTypeItem.enabled) {
                    // An enabled row stores a new option built from the id alone, replacing any
                    // stored option with the same id.
                    newLocationOptions[option.locationTypeId] = option
                } else {
                    newLocationOptions.remove(option.locationTypeId)
                }
            } else if (item is FacilityTypeListItem) {
                val facilityTypeListItem = item
                val option = FacilityTypeFilterOption(facilityTypeListItem.type.typeId)
                if (facilityTypeListItem.enabled) {
                    newFacilityOptions[option.facilityTypeId] = option
                } else {
                    newFacilityOptions.remove(option.facilityTypeId)
                }
            }
        }
        // Duplicate ids cannot occur, because the maps are keyed by id before being turned back
        // into sets.
        options = PlaceFilterOptions.Builder(options)
            .setLocationTypeFilterOptions(HashSet(newLocationOptions.values))
            .setFacilityTypeFilterOptions(HashSet(newFacilityOptions.values))
            .build()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_FILTER_FOR_GROUP && resultCode == Activity.RESULT_OK) {
            // Sub category tab has returned us whatever options changed.
            options = SubcategoryFilterTabFragment.getResult(data!!)
            refreshSelectedState()
        }
    }

    /**
     * Recomputes each type row from options, then its group, then the "all categories" row. Type
     * rows are reached through their groups, so the flat list only needs to be scanned for group
     * rows.
     */
    private fun refreshSelectedState() {
        val dataSource = adapter!!.getDataSource()
        for (item in dataSource) {
            if (item is SyntheticCategoryListItem) {
                continue
            } else if (item is PlaceFilterOptionCategoryListItem<*>) {
                val groupItem = item
                val children:
                        List<PlaceFilterOptionSubcategoryListItem<*>> =
                    groupItem.getChildren()
                for (child in children) {
                    if (child is LocationTypeListItem) {
                        child.enabled = options.locationTypeFilterOptions.any { child.type.locationTypeId == it.locationTypeId }
                    } else if (child is FacilityTypeListItem) {
                        child.enabled = options.facilityTypeFilterOptions.any { child.type.typeId == it.facilityTypeId }
                    }
                }
                updateParent(item)
            }
        }
        updateAllCategoriesItem(adapter!!.getDataSource())
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Only group rows have a secondary action; any other row type throws. The activity receives
     * the full current options, the whitelist, the config and the id of the opened group.
     */
    override fun onSecondaryAction(position: Int) {
        val listItem = adapter!!.getItem(position)
        val intent: Intent
        if (listItem is LocationTypeGroupListItem) {
            intent = SubcategoryFilterActivity.newIntent(
                context!!,
                options,
                whitelistedOptions,
                config,
                listItem.getGroup().locationTypeGroupId
            )
        } else if (listItem is FacilityTypeGroupListItem) {
            // The facility group id is passed by name, because it is not the parameter that the
            // location group id fills positionally.
            intent = SubcategoryFilterActivity.newIntent(
                context!!,
                options,
                whitelistedOptions,
                config,
                facilityGroupId = listItem.group.facilityGroupId
            )
        } else {
            throw IllegalStateException(
                "Unhandled secondary action for item: $listItem"
            )
        }
        // The tab's primary colour is added to the intent before launch, and the slide-up
        // transition is applied after startActivityForResult.
        ActivityHelper.addPrimaryColorToIntent(primaryColor, intent)
        startActivityForResult(intent, REQUEST_CODE_FILTER_FOR_GROUP)
        ActivityHelper.transitionSlideUp(activity)
    }

    /**
     * Sets the synthetic first row to true when every type row counts as enabled, false when none
     * do, and null (partial) otherwise. For example, 3 enabled and 0 disabled gives true, 0 and 4
     * gives false, and 2 and 1 gives null. A list with no type rows gives false.
     */
    private fun updateAllCategoriesItem(items: List<PlaceFilterOptionListItem>) {
        if (items.isEmpty()) {
            return
        }
        val firstItem = items[0]
        if (firstItem !is SyntheticCategoryListItem) {
            // No "all categories" item, so there's nothing to update.
            return
        }
        var enabledChildrenCount = 0
        var disabledChildrenCount = 0
        for (item in items) {
            if (item is PlaceFilterOptionSubcategoryListItem<*>) {
                var enabled: Boolean = item.enabled
                // A checked location row only counts as enabled when options contains an equal
                // LocationTypeFilterOption built from its id alone.
                if (enabled && item is LocationTypeListItem) {
                    enabled = options.locationTypeFilterOptions.contains(
                        LocationTypeFilterOption(item.type.locationTypeId)
                    )
                }
                if (enabled) {
                    enabledChildrenCount++
                } else {
                    disabledChildrenCount++
                }
            }
        }
        var enabled: Boolean?
        enabled = if (enabledChildrenCount == 0) {
            false
        } else if (disabledChildrenCount == 0) {
            true
        } else {
            null
        }
        firstItem.setEnabled(enabled)
    }

    /**
     * Derives a group's tri-state value from its children: all enabled gives true, none gives
     * false, and a mix gives null. An enabled location type that carries fact-type sub-filters
     * forces null.
     */
    private fun updateParent(parent: PlaceFilterOptionCategoryListItem<*>) {
        var enabledCount = 0
        var disabledCount = 0
        var isIndeterminate = false
        for (child in parent.getChildren()) {
            // The cast assumes every child of a category row is a subcategory row.
            val subItem = child as PlaceFilterOptionSubcategoryListItem<*>
            if (subItem.enabled) {
                if (subItem is LocationTypeListItem) {
                    if (options.locationTypeFilterOptions.any {
                            // An option for this type with a non-empty factTypeToOptions means the
                            // type is only partly selected, so the group cannot show as fully
                            // checked.
                            it.locationTypeId == subItem.type.locationTypeId && it.factTypeToOptions.isNotEmpty()
                        }) {
                        // Subcategory filters are set for this type, so show the category in partial state.
                        isIndeterminate = true
                        break
                    }
                }
                ++enabledCount
            } else {
                ++disabledCount
            }
            // This exits early once a mix is certain, with no change to the result. For example,
            // [on, off] stays e1 d1 through the loop and still ends as null from the final branch,
            // while [on, off, off] breaks at e1 d2.
            if (enabledCount != disabledCount && enabledCount != 0 && disabledCount != 0) {
                // Show this as a partially enabled category.
                isIndeterminate = true
                break
            }
        }
        var enabled: Boolean?
        enabled = if (isIndeterminate) {
            null
        } else if (enabledCount == 0) {
            false
        } else if (disabledCount == 0) {
            true
        } else {
            null
        }
        parent.setEnabled(enabled)
    }

    /**
     * Uses LinkedHashMap so that groups keep the order the DAOs returned them in, which
     * onEventMainThread uses as the row order.
     */
    data class CategoriesLoadedEvent(
        val locationGroupsToTypes: LinkedHashMap<LocationTypeGroup, List<LocationType>>,
        val facilityGroupsToTypes: LinkedHashMap<FacilityTypeGroup, List<FacilityType>>
    )

    /**
     * Does all the database work off the main thread with values captured at creation, so later
     * changes to the fragment's config or whitelist do not affect a load already running.
     */
    private class LoadCategoriesTask(
        private val config: PlaceFilterConfig,
        private val whitelistedOptions: PlaceFilterOptions?,
        private val language: Language
    ) : Runnable {

        /**
         * Written from the main thread by onDestroyView and read between stages here. Once seen as
         * set, run returns without posting any event.
         */
        var cancelled = false

        /**
         * Location data loads first, then facility data. A section not in config.requestedSections
         * yields an empty map, so it contributes no rows.
         */
        override fun run() {
            val locationGroupsToTypes: LinkedHashMap<LocationTypeGroup, List<LocationType>> =
                if (config.requestedSections.contains(PlaceFilterSection.LOCATION_TYPES)) {
                    val locationsDbHelper: DatabaseHelper =
                        DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)
                    loadLocationCategories(locationsDbHelper)
                } else {
                    LinkedHashMap()
                }
            if (cancelled) {
                return
            }

            val facilityGroupsToTypes: LinkedHashMap<FacilityTypeGroup, List<FacilityType>> =
                if (config.requestedSections.contains(PlaceFilterSection.FACILITY_TYPES)) {
                    val facilitiesDbHelper =
                        DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES)
                    loadFacilityCategories(facilitiesDbHelper)
                } else {
                    LinkedHashMap()
                }
            if (cancelled) {
                return
            }
            // Posted from the IO thread; the fragment receives it on the main thread through
            // onEventMainThread.
            EventBus.getDefault()
                .post(CategoriesLoadedEvent(locationGroupsToTypes, facilityGroupsToTypes))
        }

        /**
         * Queries the types under config.path, keeps only whitelisted ids, groups the types by
         * group id in first-seen order, then fetches those groups. Any SQLException or
         * cancellation returns an empty map, so the section shows no rows instead of failing.
         */
        private fun loadLocationCategories(locationsDbHelper: DatabaseHelper): LinkedHashMap<LocationTypeGroup, List<LocationType>> {
            var locationTypes: List<LocationType>

            // First load all location types in the configured path.
            try {
                val start = System.nanoTime()
                locationTypes =
                    locationsDbHelper.locationTypeDao.getTypesInPathForFiltering(
                        config.path,
                        config.descendPath,
                        config.guideId,
                        language
                    )
                TwLog.i(
                    javaClass,
                    "Loaded location types for path " + config.path + " in: " + (System.nanoTime() - start)
                )
            } catch (e: SQLException) {
                TwLog.e(javaClass, "Failed to load location types for path: " + config.path, e)
                return LinkedHashMap()
            }

            // A non-null whitelist with an empty location set removes every location type.
            if (whitelistedOptions != null) {
                val whitelistedLocationTypeIds = whitelistedOptions.locationTypeFilterOptions.map { it.locationTypeId }
                locationTypes = locationTypes.filter { it.locationTypeId in whitelistedLocationTypeIds }
            }
            if (cancelled) {
                return LinkedHashMap()
            }

            // Keeps each group's types in the order the query returned them.
            val loadedLocationGroupIdToTypes: MutableMap<Int?, MutableList<LocationType>> = LinkedHashMap()
            for (type in locationTypes) {
                val groupId = type.locationTypeGroupId
                var types = loadedLocationGroupIdToTypes[groupId]
                if (types == null) {
                    types = ArrayList()
                    loadedLocationGroupIdToTypes[groupId] = types
                }
                types.add(type)
            }
            if (cancelled) {
                return LinkedHashMap()
            }

            val typeGroups: List<LocationTypeGroup>
            try {
                // Groups are fetched only for ids that still have types after whitelisting, so no
                // empty group reaches the list.
                typeGroups =
                    locationsDbHelper.locationTypeGroupDao.getTypeGroupsForIds(
                        ArrayList(loadedLocationGroupIdToTypes.keys),
                        language
                    )
            } catch (e: SQLException) {
                TwLog.e(
                    javaClass,
                    "Failed to load location type groups for path: " + config.path,
                    e
                )
                return LinkedHashMap()
            }
            if (cancelled) {
                return LinkedHashMap()
            }
            val groupsToTypes =
                LinkedHashMap<LocationTypeGroup, List<LocationType>>()
            // The result follows the order of the DAO's group list. The !! throws if the DAO
            // returns a group whose id was not requested.
            for (group in typeGroups) {
                val types: List<LocationType> =
                    loadedLocationGroupIdToTypes[group.locationTypeGroupId]!!
                groupsToTypes[group] = types
            }
            return groupsToTypes
        }

        /**
         * Follows the same pipeline as the location load, but asks the DAO for the guide's
         * facility types that are not empty, with no path involved.
         */
        private fun loadFacilityCategories(facilitiesDbHelper: DatabaseHelper): LinkedHashMap<FacilityTypeGroup, List<FacilityType>> {
            var facilityTypes: List<FacilityType>
            try {
                val start = System.nanoTime()
                facilityTypes =
                    facilitiesDbHelper.facilityTypeDao.getNonEmptyTypesForGuide(config.guideId, language)
                TwLog.i(
                    javaClass,
                    "Loaded facility types in: " + (System.nanoTime() - start)
                )
            } catch (e: SQLException) {
                TwLog.e(javaClass, "Failed to load facility types for guide!", e)
                return LinkedHashMap()
            }

            // With a whitelist, only whitelisted facility type ids are kept. A null whitelist
            // keeps every type.
            if (whitelistedOptions != null) {
                val whitelistedFacilityTypeIds = whitelistedOptions.facilityTypeFilterOptions.map { it.facilityTypeId }
                facilityTypes = facilityTypes.filter { it.typeId in whitelistedFacilityTypeIds }
            }
            if (cancelled) {
                return LinkedHashMap()
            }

            // Groups facility types by group id in first-seen order; the keys become the ids
            // requested below.
            val loadedFacilityGroupIdToTypes: MutableMap<Int?, MutableList<FacilityType>> = LinkedHashMap()
            for (facilityType in facilityTypes) {
                val groupId = facilityType.facilityGroupId
                var types = loadedFacilityGroupIdToTypes[groupId]
                if (types == null) {
                    types = ArrayList()
                    loadedFacilityGroupIdToTypes[groupId] = types
                }
                types.add(facilityType)
            }
            if (cancelled) {
                return LinkedHashMap()
            }

            // Fetch the groups themselves.
            val facilityTypeGroups: List<FacilityTypeGroup>
            try {
                facilityTypeGroups =
                    facilitiesDbHelper.facilityTypeGroupDao.getGroupsForIds(
                        ArrayList(loadedFacilityGroupIdToTypes.keys),
                        language
                    )
            } catch (e: SQLException) {
                TwLog.e(javaClass, "Failed to load facility type groups for guide!", e)
                return LinkedHashMap()
            }
            if (cancelled) {
                return LinkedHashMap()
            }
            val groupsToTypes =
                LinkedHashMap<FacilityTypeGroup, List<FacilityType>>()
            // As with locations, the !! assumes each returned group's id is one of the requested
            // keys.
            for (group in facilityTypeGroups) {
                val types: List<FacilityType> =
                    loadedFacilityGroupIdToTypes[group.facilityGroupId]!!
                groupsToTypes[group] = types
            }
            return groupsToTypes
        }
    }
}

/*
 * Shows one trip day as a grid of cards (a day header, place cards and a tour gallery), and lets
 * the user reorder, add, remove and open places, choose a home base, optimize the day's order and
 * sync trips. The guide and fallback name are read lazily from the saved state or the fragment
 * arguments. onViewCreated reads the day and place list the same way, and onPlaceListUpdated must
 * store placeList before the lazily built card plugins and adapter first read its color. Refresh,
 * removal, home-base changes, optimization and search all run on the IO dispatcher through
 * GlobalScope. Sync results arrive as EventBus events, which are only received between onStart and
 * onStop, and picker results come back through onActivityResult, keyed by the companion's request
 * codes.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.snackbar.Snackbar
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.MapActivity
import com.garsavex.activities.TopLevelGuidePoiSearchActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.placedetail.tour.TourDetailFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.analytics.TourEventLabel
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.transitionSlideUp
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.GuideUpdateHelper
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.helpers.SelectionHelper
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.models.LocationTypeLabel
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItemType
import com.garsavex.tutorial.TutorialBuilder
import com.garsavex.view.FabMenu
import com.garsavex.view.GridSpacingItemDecoration

import de.greenrobot.event.EventBus

import java.io.Serializable
import java.util.Date
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DayOverviewFragment : AbstractFragment() {

    override val contentViewResourceId = R.layout.fragment_day_overview

    /**
     * Assigned only in onPlaceListUpdated. The card plugins read its color when first built, so
     * touching them before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var placeList: PlaceList

    /**
     * Assigned in onViewCreated. The options menu, tutorials, undo snack bar and drag handling all
     * read it afterwards.
     */
    lateinit var tripDay: TripDay

    /**
     * Resolved once: the saved state is preferred, then the arguments. If the chosen bundle has no
     * string under the key, the trailing !! throws, so newIntent callers must always supply it.
     */
    val fallbackName: String by lifecycleAwareLazy(lifecycle) {
        val bundle = savedInstanceState
        when {
            bundle != null && bundle.containsKey(KEY_PLACE_LIST_FALLBACK_NAME) ->
                bundle.get(KEY_PLACE_LIST_FALLBACK_NAME) as String?
            arguments != null ->
                arguments?.get(KEY_PLACE_LIST_FALLBACK_NAME) as String?
            else ->
                null
        }!!
    }

    /**
     * Resolved like fallbackName, with the same failure when no Guide is stored. onCreate reads it
     * first, so it must be available from the very start of the lifecycle.
     */
    val guide: Guide by lifecycleAwareLazy(lifecycle) {
        val bundle = savedInstanceState
        when {
            bundle != null && bundle.containsKey(KEY_GUIDE) ->
                bundle.get(KEY_GUIDE) as Guide?
            arguments != null ->
                arguments?.get(KEY_GUIDE) as Guide?
            else ->
                null
        }!!
    }

    /**
     * One column count is shared by the layout manager, the spacing decoration and the span size
     * lookup, so all three agree on the grid width.
     */
    val spanCount: Int by lifecycleAwareLazy(lifecycle) {
        resources.getInteger(R.integer.full_width_grid_trip_planner_column_count)
    }

    private val gridLayoutManager: GridLayoutManager by lifecycleAwareLazy(lifecycle) {
        GridLayoutManager(activity, spanCount)
    }

    /**
     * Looked up in the inflated view on first access, so it must not be touched before the
     * fragment has a view (the !! throws otherwise). Dragging is wired here through
     * ItemTouchCallback.
     */
    val recyclerView: RecyclerView by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = gridLayoutManager
            addItemDecoration(GridSpacingItemDecoration(spanCount, dimensionPx(R.dimen.card_view_item_divider), true))
            itemAnimator = DefaultItemAnimator()
            ItemTouchHelper(ItemTouchCallback()).attachToRecyclerView(this)
        }
    }

    /**
     * A pull gesture calls onSync. With the sync flag resource off, the pull gesture is disabled
     * entirely.
     */
    internal val swipeRefreshLayout: SwipeRefreshLayout by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!.apply {
            setColorSchemeColors(color(R.color.color_accent))
            setOnRefreshListener(this@DayOverviewFragment::onSync)
            isEnabled = resources.getBoolean(R.bool.enable_trip_sync)
        }
    }

    val loadingIndicator: View by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<View>(R.id.loading_indicator)!!
    }

    /**
     * Built in onCreateView on the activity's root view, not on this fragment's view.
     */
    lateinit var fabMenu: FabMenu

    /**
     * Takes the list color when first built. Later changes reach it through onPlaceListUpdated.
     */
    private val dayCardPlugin: TripDayCardPlugin by lifecycleAwareLazy(lifecycle) {
        val mode = TripDayCardPlugin.TripDayCardMode.DAY_OVERVIEW
        val color = placeList.color
        val callback = this::onDateTap
        TripDayCardPlugin(mode, color, onHomeBaseTap = this::onHomeBaseTap, onDateTap = callback)
    }

    private val placeCardPlugin: TripPlaceCardPlugin by lifecycleAwareLazy(lifecycle) {
        TripPlaceCardPlugin(
                placeList.color,
                this::onPlaceTap,
                this::onPlaceOptionTap
        )
    }

    /**
     * The adapter's items mix day, place and tour gallery entries, so every handler below filters
     * adapter.items by type before using them.
     */
    val adapter: RecyclerViewItemPluginAdapter by lifecycleAwareLazy(lifecycle) {
        RecyclerViewItemPluginAdapter(
                activity!!,
                dayCardPlugin,
                placeCardPlugin,
                TripTourGalleryCardPlugin(this::onTourUpsellClick, this::onTourUpsellDismissClick)
        )
    }

    /**
     * Set once the add-places tutorial is shown, which keeps the optimize tutorial from also
     * appearing in this instance.
     */
    private var overlayShown = false

    /**
     * Records an optimize request made while signed out. onResume consumes it.
     */
    private var pendingOptimization = false

    /**
     * The map action is only inflated when this is above zero.
     */
    internal var itemsWithCoordinates = 0

    internal var tourTips: TripTourGalleryItem? = null
    internal var tourTipsLoaded = false

    internal var lastSequence: Int = 0

    private lateinit var updateHelper: GuideUpdateHelper

    internal var startDate: Date? = null

    internal var bookingEndDate: Date? = null

    /**
     * Built once at construction and used by both home-base pickers, the search and the map.
     */
    private val accommodationFilterOptions = PlaceFilterOptions.Builder()
            .setLocationTypeFilterOptions(
                    LocationTypeLabel.ACCOMMODATION_LOCATION_TYPES.asSequence().map(::accommodationFilterOption).toSet())
            .build()

    internal var defaultLocationFilterOptions: PlaceFilterOptions = PlaceFilterOptions.Builder().build()

    internal var myPinsList: PlaceList? = null

    /**
     * Created lazily by its provider for this fragment. updateUndoOptimizationSnackBar shows or
     * dismisses it.
     */
    private val dayOptimizationUndoSnackBar: Snackbar by lifecycleAwareLazy(lifecycle,
            DayOptimizationUndoSnackBarProvider(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Callable returns the negation of factDao.toursHaveIdAndProvider for this guide's id
        // and language, read from the guide database. The helper is consulted through tryUpdate
        // before the tour search opens.
        updateHelper = GuideUpdateHelper(
                guide,
                activity as AbstractFragmentActivity?,
                Callable {
                    DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
                            .factDao
                            .toursHaveIdAndProvider(guide.guideId, guide.language)
                            .not()
                },
                getString(R.string.outdated_guide_tours_warning),
                getString(R.string.data_mgmt_download_btn_update),
                getString(R.string.dialog_no_thanks),
                null,
                true
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The FAB menu resource depends on whether tours may be added. Taps on its options go to
        // onFabOptionTap.
        fabMenu = FabMenu((activity!!.findViewById<View>(R.id.SingleFragmentActivity_RootView))!! as ViewGroup,
                if (resources.getBoolean(R.bool.add_tours_to_trip_enabled)) R.menu.day_overview_fab_menu else R.menu.day_overview_fab_menu_no_tours,
                this::onFabOptionTap)
        // Returns the base class's content view, which the lazy view lookups search.
        return mContentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // Resolved like the lazy properties: saved state first, then arguments. The !! throws if
        // no TripDay is found.
        tripDay = when {
            savedInstanceState != null && savedInstanceState.containsKey(KEY_TRIP_DAY) ->
                savedInstanceState.get(KEY_TRIP_DAY) as TripDay?
            arguments != null ->
                arguments?.get(KEY_TRIP_DAY) as TripDay?
            else ->
                null
        }!!
        // Goes through onPlaceListUpdated so the title and plugin colors are set, and the plugins
        // are built with the list color, before the adapter is attached below.
        onPlaceListUpdated(when {
            savedInstanceState != null && savedInstanceState.containsKey(KEY_PLACE_LIST) ->
                savedInstanceState.get(KEY_PLACE_LIST) as PlaceList?
            arguments != null ->
                arguments?.get(KEY_PLACE_LIST) as PlaceList?
            else ->
                null
        }!!)
        // Lets each card type span its own share of spanCount columns. It is set before the
        // adapter is attached, so the first layout already uses it.
        gridLayoutManager.spanSizeLookup = adapter.newSpanSizeLookup(spanCount)
        recyclerView.adapter = adapter

        val guideCoverImagePath = PhotoManager.getGuideCoverImagePath(getApplicationContext(), placeList.guideId)
        // Loads the guide cover blurred, in ARGB_8888, with the disk cache strategy PhotoManager
        // picks for that path, and cross-fades it in over 300 ms.
        Glide.with(getApplicationContext()!!).load(guideCoverImagePath)
                .apply(RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .transform(BlurTransformation(16))
                        .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(guideCoverImagePath)))
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // Once the cover is ready, the content view background is removed after a
                        // 1000 ms delay. Returning false lets Glide still put the drawable into
                        // the ImageView.
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000)
                        return false
                    }

                    // Returning false on failure leaves error handling to Glide's defaults.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) = false
                }).transition(DrawableTransitionOptions.withCrossFade(300))
                .into(this.view?.findViewById<ImageView>(R.id.guide_cover)!!)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The optimize action needs at least one item in the day and trip sync enabled. The null
        // check guards against a missing inflater.
        if (tripDay.items.isNotEmpty() && resources.getBoolean(R.bool.enable_trip_sync) && inflater != null) {
            inflater.inflate(R.menu.menu_action_optimize, menu)
        }
        if (itemsWithCoordinates > 0 && inflater != null) {
            inflater.inflate(R.menu.menu_action_map, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_optimize -> {
                if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    // A user id of 0 is treated as signed out. The request is parked in
                    // pendingOptimization and the account intro opens; onResume then runs the
                    // optimization after the user returns signed in.
                    if (UserAccountManager.getInstance().signedInUserId == 0L) {
                        pendingOptimization = true
                        startActivity(AccountActivity.newIntroIntent(
                                activity,
                                resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync)
                        ))
                    } else {
                        optimizeDay()
                    }
                }
                // Logged on every tap, even when offline or signed out.
                AnalyticsManager.getInstance().logTripOptimizationClicked()
            }
            R.id.action_map -> {
                val intent = Intent(activity, MapActivity::class.java)
                val separatorId = tripDay.separator.placeListToPlaceListItemId
                intent.putExtra("current_guide", guide as Serializable)
                // Limits the map to this place list and only this day's separator id, so just this
                // day's places are shown.
                intent.putExtra("key_place_filter_options", PlaceFilterOptions.Builder()
                        .setTripFilterOptions(HashSet(listOf(TripFilterOption(placeList.placeListId, placeList.isMyPinsList, listOf(separatorId)))))
                        .build() as Serializable)
                startActivity(intent)
            }
            else ->
                return false
        }
        // Handled actions return true. Every other item returns false in the else branch so other
        // handlers can process it.
        return true
    }

    override fun onStart() {
        super.onStart()
        // Registering only while started means the onEventMainThread handlers never run on a
        // stopped fragment. onStop unregisters before calling super.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.DAY_OVERVIEW, activity)
        // Reloads the list on every resume, so changes made in detail, search or edit screens
        // appear on return.
        refreshList()
        if (pendingOptimization) {
            // The flag is cleared before the sign-in check, so if the user backs out of the
            // account intro, the request is dropped.
            pendingOptimization = false
            if (UserAccountManager.getInstance().signedInUserId != 0L) {
                optimizeDay()
            }
        }
    }

    /**
     * Runs refreshListTask on the IO dispatcher in GlobalScope. The job is not tied to the
     * fragment's lifecycle.
     */
    internal fun refreshList() = GlobalScope.launch(Dispatchers.IO) { refreshListTask() }

    internal fun loadTourTipsAsync() {
        // Set before the launch, so it already reads true while the load is still running.
        tourTipsLoaded = true

        // The context and language are read on the calling thread before launching. activity!!
        // throws if the fragment is detached.
        val appContext = activity!!.applicationContext
        val language = getLanguage()

        // Builds a map of loaded POIs keyed by locationId from the place items. Places without a
        // poi are skipped, and for a duplicate locationId the last one wins.
        val pois = adapter.items
                .asSequence()
                .filterIsInstance<TripPlace>()
                .mapNotNull { it.poi }
                .associateBy { it.locationId }
        GlobalScope.launch(Dispatchers.Main) { loadTourTipsAsync(pois, appContext, language) }
    }

    internal fun showOptimizationTutorialIfNeeded() {
        // Skipped when the view is gone, another overlay is showing, or this instance has already
        // shown the add-places tutorial.
        if (isViewDestroyed || isShowingTutorialOverlay() || overlayShown) {
            return
        }

        // The anchor is the optimize action view. It is absent when the action was not inflated
        // (an empty day or sync disabled), and then nothing is shown.
        val view = activity!!.findViewById<View>(R.id.action_optimize) ?: return

        val tutorial = TutorialBuilder.with(TUTORIAL_ID_OPTIMIZE_DAY)
                .setMessageResId(R.string.trip_planner_optimize_day_tutorial)
                .setDismissButtonLabelResId(R.string.dialog_ok)
                .setDismissOnTapAnywhere(true)
                .setTotalMaxDisplayCount(1)
                .build()

        // Offered only for days with at least 5 items, and at most once in total.
        if (tripDay.items.size >= 5 && !wasTutorialDisplayed(tutorial)) {
            showTutorialOverlay(tutorial, view, null)
        }
    }

    internal fun showAddPlacesTutorialIfNeeded() {
        if (isViewDestroyed || isShowingTutorialOverlay()) {
            return
        }

        val tutorial = TutorialBuilder.with(TUTORIAL_ID_ADD_PLACES)
                .setMessageResId(R.string.trip_planner_add_places_to_day_tutorial)
                .setDismissButtonLabelResId(R.string.dialog_ok)
                .setDismissOnTapAnywhere(true)
                .setTotalMaxDisplayCount(1)
                .build()

        if (!wasTutorialDisplayed(tutorial)) {
            // overlayShown is set before showing, so the optimize tutorial stays suppressed for
            // this instance.
            overlayShown = true
            showTutorialOverlay(tutorial, fabMenu.fab, null)
        }
    }

    internal fun updateUndoOptimizationSnackBar() {
        with(UserSharedPreferences.get()) {
            val lastDayOptimization = getLastOptimizedDay(tripDay.separator.placeListToPlaceListItemId)
            if (lastDayOptimization != null) {
                // Despite its name, this is the time elapsed since the stored optimization.
                // Example: an optimization 5 minutes ago gives 300,000 ms, which is within the
                // 1,200,000 ms timeout.
                val remainingTime = System.currentTimeMillis() - lastDayOptimization.time
                // Undo is offered only if the day separator was not modified after the
                // optimization (a null modifiedDate compares as -1 and passes) and the timeout has
                // not passed. The FAB then moves above the snack bar.
                if ((tripDay.separator.modifiedDate?.compareTo(lastDayOptimization) ?: -1) <= 0 &&
                        remainingTime <= DAY_OPTIMIZATION_UNDO_TIMEOUT) {
                    dayOptimizationUndoSnackBar.show()
                    fabMenu.shiftForSnackbar()
                    return
                }
            }
            // Otherwise the stored optimization time for this day is reset to 0 and the snack bar
            // is dismissed, so the undo offer expires.
            setLastOptimizedDay(tripDay.separator.placeListToPlaceListItemId, 0L)
            dayOptimizationUndoSnackBar.dismiss()
        }
    }

    internal fun onSync() {
        AnalyticsManager.getInstance().logTripPlannerPulledToRefresh()

        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            // The pull gesture has already started the spinner, so each early exit must stop it.
            swipeRefreshLayout.isRefreshing = false
            return
        }

        if (UserAccountManager.getInstance().signedInUserId == 0L) {
            startActivity(AccountActivity.newIntroIntent(
                    activity,
                    resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync)
            ))
            swipeRefreshLayout.isRefreshing = false
            return
        }
        // The sync runs asynchronously, and its outcome arrives as TripSyncSuccessfulEvent or
        // TripSyncFailedEvent, handled below.
        swipeRefreshLayout.isRefreshing = true

        TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().signedInUserId,
                false, getApplicationContext(), getLanguage(), false, guide.guideId)
    }

    internal fun onPlaceTap(item: TripPlace) {
        when {
            // Taps on a location or tour whose data has not loaded are ignored.
            item.mapping.placeListItem.isLocation && item.poi == null -> return
            item.mapping.placeListItem.isTour && item.tour == null -> return
            item.mapping.placeListItem.isUnknownType -> showUnknownItemTypeMessage()
            else -> {
                val tripPlaces = adapter.items.filterIsInstance<TripPlace>()

                val placeDetailItems = mutableListOf<PlaceDetailItem<*>>()
                // Starts at the tapped item's index among the place cards and is shifted down for
                // every place before it that cannot be shown.
                var position = tripPlaces.indexOf(item)
                // Pairs each place with whether it can be shown in detail: a tour needs its tour
                // loaded, a pin always can, a guide location needs its poi, and every other type
                // is excluded.
                tripPlaces.map { i ->
                    Pair(
                            i, when (i.mapping.placeListItem.type) {
                        PlaceListItemType.TOUR ->
                            i.tour != null
                        PlaceListItemType.PIN ->
                            true
                        PlaceListItemType.GARSAVEX_LOCATION ->
                            i.poi != null
                        else ->
                            false
                    }
                    )
                }.forEachIndexed { index, it ->
                    if (!it.second) {
                        // Example: places [A (location without poi), B (pin), C (tapped)]. C
                        // starts at index 2, A is excluded, so position becomes 1 in the detail
                        // list [B, C].
                        if (index < tripPlaces.indexOf(item)) {
                            --position
                        }
                    } else {
                        val no = PlaceDetailItem.newItem(it.first.mapping.placeListItem)
                        placeDetailItems.add(no)
                    }
                }

                startActivity(PlaceDetailActivity.newPlaceDetailIntent(
                        activity!!, guide, placeList, placeDetailItems, position, placeList.color
                ))
            }
        }
    }

    internal fun onPlaceOptionTap(item: TripPlace, id: Int) {
        when {
            item.mapping.placeListItem.isUnknownType -> showUnknownItemTypeMessage()
            id == R.id.action_remove -> {
                when (item.mapping) {
                    // Removing the card that equals the day's home base mapping clears the home
                    // base instead of deleting a list item.
                    tripDay.homeBase -> updateHomeBase(null)
                    else -> onRemoveItem(item)
                }
            }
        }
    }

    private fun onFabOptionTap(id: Int) {
        when (id) {
            R.id.action_list -> onAddPlaceFromSearch()
            R.id.action_map -> onAddPlaceFromMap()
            // The tour search opens only when tryUpdate returns false, and is restricted to
            // guided-tour location types.
            R.id.action_tours -> if (!updateHelper.tryUpdate()) onAddPlaceFromSearch(TOUR_LOCATION_TYPES_WHITELIST)
        }
    }

    private fun onRemoveItem(item: TripPlace) = GlobalScope.launch(Dispatchers.IO) { removeItem(item) }

    internal fun onDateTap() {
        startActivity(EditTripActivity.newIntent(placeList, fallbackName, getApplicationContext()))
    }

    internal fun onHomeBaseTap(day: TripDay) {
        // The orientation stays locked while the dialog is up. The dismiss listener at the end
        // unlocks it for every button.
        activity!!.lockOrientation()
        getDialogManager().showQuestion(
                getString(R.string.trip_planner_set_home_base),
                getString(R.string.trip_planner_home_base_description),
                getString(R.string.trip_planner_add_hotel),
                getString(R.string.dialog_cancel),
                getString(R.string.trip_planner_add_address)
        ).setOnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // "Add hotel" opens a POI search limited to accommodation types under this
                    // guide's path, passing the trip's start and booking end dates.
                    val intent = TopLevelGuidePoiSearchActivity.newIntent(
                            guide,
                            guide.sscEquivalent,
                            "/${guide.guideId}/",
                            null,
                            accommodationFilterOptions,
                            null,
                            startDate,
                            bookingEndDate,
                            activity
                    )
                    // Passes 1, the current home base as the preselection, and a warning string.
                    // The result returns under REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST.
                    SelectionHelper(
                            1,
                            linkedSetOf<PlaceId>().apply {
                                day.homeBase?.let { add(PlaceId.from(it.placeListItem)) }
                            },
                            getString(R.string.trip_planner_no_home_base_selected_warning)
                    ).addToIntent(intent)
                    startActivityForResult(intent, REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST)
                    activity!!.transitionSlideUp()
                }
                // "Add address" opens the map filtered to accommodations. If the My Pins list is
                // known, the map is also filtered to it, with no separator ids.
                DialogInterface.BUTTON_NEUTRAL -> startActivityForResult(
                        Intent(activity, MapActivity::class.java).apply {
                            putExtra("current_guide", guide as Serializable)
                            putExtra("KEY_OPEN_LIMITED_DETAIL", true)
                            putExtra("key_place_filter_options", accommodationFilterOptions.let {
                                PlaceFilterOptions.Builder(it).apply {
                                    myPinsList?.let { setTripFilterOptions(HashSet(listOf(TripFilterOption(it.placeListId, true, emptyList())))) }
                                }.build() as Serializable
                            })
                            SelectionHelper(
                                    1,
                                    linkedSetOf<PlaceId>().apply {
                                        day.homeBase?.let { add(PlaceId.from(it.placeListItem)) }
                                    }
                            ).addToIntent(this)
                        }, REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP
                ).also { activity!!.transitionSlideUp() }
            }
        }.setOnDismissListener { activity!!.unlockOrientation() }
    }

    internal fun onTourUpsellClick(item: TripTourUpsellItem) {
        val tour = item.tour
        // With the new detail screen off, the tour opens as an external booking URL. tour.url!!
        // throws if the tour has no URL.
        if (!resources.getBoolean(R.bool.new_tour_detail_screen_enabled)) {
            startActivity(ActivityHelper.createExternalUrlIntent(
                    TourDetailFragment.formatTourBookingUrl(tour.url!!, TourEventLabel.TRIP_DAY_TOUR, getApplicationContext()!!, getLanguage())))
        } else {
            // Load all tours of the gallery item and find the index of the tapped tour
            val tourGalleryItem = adapter.items.asSequence().filterIsInstance<TripTourGalleryItem>().firstOrNull()
            // Takes the tours of the first gallery item, or an empty list when there is no gallery
            // or it has no upsells.
            val tours = tourGalleryItem?.let {
                it.tourUpsells?.map { it.tour } ?: emptyList()
            } ?: emptyList()
            val tourIndex = tours.indexOf(tour)
            val allTours: List<PlaceDetailItem<*>>
            val startIndex: Int
            // If the tapped tour is not in the gallery, the detail screen shows just that tour,
            // starting at index 0.
            if (tourIndex == -1) {
                // Tour was not found in the loaded gallery tours
                allTours = PlaceDetailItem.newItemListFromTours(arrayListOf(tour), TourEventLabel.TRIP_DAY_TOUR)
                startIndex = 0
            } else {
                allTours = PlaceDetailItem.newItemListFromTours(tours, TourEventLabel.TRIP_DAY_TOUR)
                startIndex = tourIndex
            }
            startActivity(PlaceDetailActivity.newToursDetailIntent(context!!, guide, allTours, startIndex))
        }
    }

    internal fun onTourUpsellDismissClick(item: TripTourUpsellItem) {
        AnalyticsManager.getInstance().logTripDayTourDismissed()
        // Tour tips are switched off only for this day's separator, then the list is rebuilt.
        UserSharedPreferences.get().setDayTourTipsEnabled(false, tripDay.separator.placeListToPlaceListItemId)
        refreshList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST -> SelectionHelper.fromResult<PlaceId>(data!!)!!.let {
                // The home base is updated only when the selection differs from the preselection.
                // An empty selection clears it; otherwise the first selected id is used.
                if (it.preselected != it.selected) {
                    updateHomeBase(if (it.selected.isNotEmpty()) it.selected.first() else null)
                }
            }
            REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP -> SelectionHelper.fromResult<PlaceId>(data!!)!!.let {
                if (it.preselected != it.selected) {
                    updateHomeBase(if (it.selected.isNotEmpty()) it.selected.first() else null)
                }
            }
            REQUEST_CODE_SELECT_PLACES_FROM_LIST -> SelectionHelper.fromResult<PlaceId>(data!!)!!.let {
                // Only ids newly selected in the picker are added, so places already in the day
                // are not added twice.
                addPlaces(it.getNewlySelected().toList())
            }
            REQUEST_CODE_SELECT_POIS_FROM_MAP -> SelectionHelper.fromResult<PlaceId>(data!!)!!.let {
                addPlaces(it.getNewlySelected().toList())
            }
        }
    }

    private fun updateHomeBase(placeId: PlaceId?) = GlobalScope.launch(Dispatchers.IO) {
        // Runs the database update on IO. The Boolean result tells handleHomeBaseUpdate whether
        // the adapter needs a refresh.
        val refreshAdapter = TripPlannerDataHelper.updateHomeBase(
            placeList,
            tripDay.separator,
            tripDay.homeBase,
            placeId,
            guide
        )

        // The main-thread follow-up is posted only while the view still exists.
        if (isViewDestroyed.not()) {
            GlobalScope.launch(Dispatchers.Main) {
                handleHomeBaseUpdate(placeId, refreshAdapter)
            }
        }
    }

    internal fun showBookingDialogIfAvailable(locationId: Int) = GlobalScope.launch(Dispatchers.IO) { checkBookingDialog(locationId) }

    private fun optimizeDay() {
        // The waiting dialog is shown on the main thread before the work starts. The context and
        // language are captured first, because getApplicationContext()!! throws if the fragment is
        // detached.
        showWaitingDialog()
        val appContext = getApplicationContext()!!
        val language = getLanguage()
        GlobalScope.launch(Dispatchers.IO) { runOptimizeDay(appContext, language) }
    }

    internal fun undoDayOptimization() {
        showWaitingDialog()
        val appContext = getApplicationContext()!!
        val language = getLanguage()
        GlobalScope.launch(Dispatchers.IO) { runUndoDayOptimization(appContext, language) }
    }

    /**
     * A successful sync reloads the list from the database.
     */
    fun onEventMainThread(event: TripSyncSuccessfulEvent) {
        refreshList()
    }

    fun onEventMainThread(event: TripSyncFailedEvent) {
        // Stops the pull spinner. The server's message is shown in a dialog when present;
        // otherwise a generic toast appears.
        swipeRefreshLayout.isRefreshing = false
        when {
            !event.errorMessage.isNullOrEmpty() ->
                getDialogManager().showInfo(event.errorMessage)
            else ->
                showGenericErrorToast()
        }
    }

    internal fun onPlaceListUpdated(placeList: PlaceList) {
        // placeList must be assigned before dayCardPlugin and placeCardPlugin are touched, because
        // their first access builds them from placeList.color.
        this.placeList = placeList
        setTitle(this.placeList.name)
        primaryColor = this.placeList.color
        dayCardPlugin.color = primaryColor
        placeCardPlugin.color = primaryColor
    }

    override fun onBackPressed(): Boolean {
        // An open FAB menu is closed first, and the back press is consumed.
        if (fabMenu.menuShown) {
            fabMenu.toggleMenu()
            return true
        }
        return super.onBackPressed()
    }

    /**
     * An empty whitelist means no location-type restriction is passed to the search.
     */
    private fun onAddPlaceFromSearch(locationTypesWhitelist: List<Int> = emptyList()) =
            GlobalScope.launch(Dispatchers.IO) { addPlaceFromSearch(locationTypesWhitelist) }

    private fun onAddPlaceFromMap() {
        startActivityForResult(
                Intent(activity, MapActivity::class.java).apply {
                    putExtra("KEY_OPEN_LIMITED_DETAIL", true)
                    putExtra("current_guide", guide as Serializable)
                    // Passes 3 and all of the day's current item ids as the preselection.
                    // onActivityResult adds only the newly selected ones.
                    SelectionHelper(
                            3,
                            tripDay.items.mapTo(LinkedHashSet()) { PlaceId.from(it.mapping.placeListItem) })
                            .addToIntent(this)
                },
                REQUEST_CODE_SELECT_POIS_FROM_MAP)
        activity!!.transitionSlideUp()
    }

    /**
     * Drags reorder place cards live in the adapter. The new order is saved only when the card is
     * dropped.
     */
    private inner class ItemTouchCallback : ItemTouchHelper.Callback() {

        private var dragStartPositionCard = 0
        private var dragEndPositionCard = 0
        private var moved = false

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Only place cards can be dragged, in all four directions. The swipe flags are always
            // 0.
            return if (viewHolder !is TripPlaceCardPlugin.TripPlaceCardHolder) {
                makeMovementFlags(0, 0)
            } else {
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
            }
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            if (viewHolder is TripPlaceCardPlugin.TripPlaceCardHolder && target is TripPlaceCardPlugin.TripPlaceCardHolder) {
                val from = viewHolder.adapterPosition
                dragEndPositionCard = target.adapterPosition
                // Each step moves the item in the adapter's list and notifies the move, so
                // dragEndPositionCard always holds the dragged card's current index.
                adapter.items.add(dragEndPositionCard, adapter.items.removeAt(from))
                adapter.notifyItemMoved(from, dragEndPositionCard)
                moved = true
                return true
            }
            return false
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // At drag start, both positions are reset to the picked card and moved is cleared.
                dragStartPositionCard = viewHolder!!.adapterPosition
                dragEndPositionCard = dragStartPositionCard
                moved = false
            } else if (moved && adapter.items.size - 1 > 1 && actionState == ItemTouchHelper.ACTION_STATE_IDLE && dragStartPositionCard != dragEndPositionCard) {
                moved = false
                // signum gets -1 if position is lower, else 1 or if equal : 0
                val positionHasBeenIncreased = Math.signum((dragEndPositionCard - dragStartPositionCard).toDouble()).toInt() == -1
                val position1 = if (positionHasBeenIncreased) dragEndPositionCard + 1 else dragStartPositionCard
                val position2 = if (positionHasBeenIncreased) dragStartPositionCard else dragEndPositionCard - 1

                // Passes the list id, the dragged card's mapping id, the sequences of the first
                // and last displaced cards, and the direction flag.
                this@DayOverviewFragment.updateSequence(placeList.placeListId,
                        (adapter.items[dragEndPositionCard] as TripPlace).mapping.placeListToPlaceListItemId,
                        (adapter.items[position1] as TripPlace).mapping.sequence,
                        (adapter.items[position2] as TripPlace).mapping.sequence, positionHasBeenIncreased)
            }

        }

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            // The card is drawn slightly translucent while the finger is actively dragging it.
            viewHolder.itemView.alpha = if (isCurrentlyActive) 0.85f else 1.0f
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        /**
         * Swiping is never enabled by getMovementFlags, so there is nothing to do here.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }
    }

    companion object {

        /**
         * The request codes tell onActivityResult which picker returned: home base from list or
         * map, places from list, or POIs from the map.
         */
        private const val REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST = 1
        private const val REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP = 2
        internal const val REQUEST_CODE_SELECT_PLACES_FROM_LIST = 3
        private const val REQUEST_CODE_SELECT_POIS_FROM_MAP = 4

        /**
         * The same keys are used by newIntent and by the readers of the saved state and arguments.
         */
        private const val KEY_TRIP_DAY = "KEY_TRIP_DAY"
        private const val KEY_PLACE_LIST = "PLACE_LIST"
        private const val KEY_PLACE_LIST_FALLBACK_NAME = "PLACE_LIST_FALLBACK_NAME"
        private const val KEY_GUIDE = "GUIDE"

        private const val TOUR_TIP_POI_LOAD_MIN = 2

        private const val TUTORIAL_ID_OPTIMIZE_DAY = "TUTORIAL_ID_OPTIMIZE_DAY"
        private const val TUTORIAL_ID_ADD_PLACES = "TUTORIAL_ID_ADD_PLACES"

        /**
         * 20 minutes, which is 1,200,000 ms. This is the window in which
         * updateUndoOptimizationSnackBar offers undo.
         */
        private val DAY_OPTIMIZATION_UNDO_TIMEOUT = TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES)

        internal val FILTERED_LOCATION_TYPES = listOf(
                LocationTypeLabel.CITY.id,
                LocationTypeLabel.REGION.id,
                LocationTypeLabel.SUBREGION.id,
                LocationTypeLabel.WORLD_REGION.id,
                LocationTypeLabel.COUNTRY.id)

        private val TOUR_LOCATION_TYPES_WHITELIST = listOf(LocationTypeLabel.GUIDED_TOUR.id)

        @JvmStatic
        fun newIntent(tripDay: TripDay, placeList: PlaceList, fallbackName: String, guide: Guide) =
                Intent().apply {
                    putExtra(KEY_TRIP_DAY, tripDay as Serializable)
                    putExtra(KEY_PLACE_LIST, placeList as Serializable)
                    putExtra(KEY_PLACE_LIST_FALLBACK_NAME, fallbackName)
                    putExtra(KEY_GUIDE, guide as Serializable)
                }
    }
}

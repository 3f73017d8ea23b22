/*
 * Shows a trip as a grid of day cards plus a date-range card, reading the place list, guide and
 * fallback name from saved state when present and from the arguments otherwise. onViewCreated
 * wires the grid, the pull-to-refresh control and a blurred guide cover, while onResume and a
 * successful sync reload the list on an IO coroutine. Day cards open the day, delete it (asking
 * first unless it is empty) or pick a home base through a map or list screen whose result returns
 * in onActivityResult, with pendingHomeBaseUpdateDay carrying the day across that round trip. Sync
 * outcome events arrive only between onStart and onStop, when the fragment is registered on
 * EventBus.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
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
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.MapActivity
import com.garsavex.activities.TopLevelGuidePoiSearchActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.transitionSlideUp
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.guide.GuideShortcutManager
import com.garsavex.helpers.SelectionHelper
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.filtering.LocationTypeFilterOption
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.models.LocationTypeLabel
import com.garsavex.models.PlaceList
import com.garsavex.tutorial.TutorialBuilder
import com.garsavex.view.GridSpacingItemDecoration
import de.greenrobot.event.EventBus
import java.io.Serializable
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TripOverviewFragment : AbstractFragment() {
    override val contentViewResourceId = R.layout.fragment_trip_overview

    /**
     * Read only by onCreateOptionsMenu: while it is 0 the map action is left out of the menu, so
     * the menu has to be rebuilt after this count changes for the map action to appear.
     */
    internal var itemsWithCoordinates = 0

    /**
     * Assigned only through onPlaceListUpdated during onViewCreated; dayCardPlugin's lazy
     * initialiser reads placeList.color, so touching that plugin earlier throws an
     * uninitialised-property error.
     */
    lateinit var placeList: PlaceList

    /**
     * A saved-state value wins over the argument, so a recreated fragment keeps its own copy; the
     * !! throws when neither bundle holds the key.
     */
    val fallbackName: String by lifecycleAwareLazy(lifecycle) { (savedInstanceState.let { state -> if (state != null && state.containsKey(KEY_PLACE_LIST_FALLBACK_NAME)) state.get(KEY_PLACE_LIST_FALLBACK_NAME) else arguments?.get(KEY_PLACE_LIST_FALLBACK_NAME) } as String?)!! }

    val guide: Guide by lifecycleAwareLazy(lifecycle) { (savedInstanceState.let { state -> if (state != null && state.containsKey(KEY_GUIDE)) state.get(KEY_GUIDE) else arguments?.get(KEY_GUIDE) } as Guide?)!! }

    /**
     * The column count comes from spanCount, so a configuration-specific integer resource changes
     * the grid width without code changes.
     */
    private val gridLayoutManager: GridLayoutManager by lifecycleAwareLazy(lifecycle) {
        GridLayoutManager(activity, spanCount)
    }

    val spanCount: Int by lifecycleAwareLazy(lifecycle) { resources.getInteger(R.integer.trip_overview_grid_column_count) }

    /**
     * Needs the fragment's view, so the first access must come after the view exists
     * (onViewCreated does this); the spacing decoration is added once, when the lazy value is
     * built.
     */
    val recyclerView: RecyclerView by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = gridLayoutManager

            addItemDecoration(
                    GridSpacingItemDecoration(spanCount, dimensionPx(R.dimen.card_view_item_divider), true)
            )

            itemAnimator = DefaultItemAnimator()
        }
    }

    /**
     * Pull-to-refresh calls onSync, and the control is disabled outright when the enable_trip_sync
     * boolean resource is false, so no pull can start a sync.
     */
    internal val swipeRefreshLayout by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!.apply {
            setColorSchemeColors(color(R.color.color_accent))

            val swipeRefreshAction = this@TripOverviewFragment::onSync

            setOnRefreshListener { swipeRefreshAction() }

            val isTripSyncEnabled = resources.getBoolean(R.bool.enable_trip_sync)
            isEnabled = isTripSyncEnabled
        }
    }

    /**
     * activity!! throws if the adapter is first touched while detached; day cards and the
     * date-range card are rendered by the two plugins handed in here.
     */
    internal val adapter: RecyclerViewItemPluginAdapter by lifecycleAwareLazy(lifecycle) {
        RecyclerViewItemPluginAdapter(activity!!,
                dayCardPlugin,
                tripDateRangeCardPlugin)
    }

    val loadingIndicator: View by lifecycleAwareLazy(lifecycle) { view?.findViewById<View>(R.id.loading_indicator)!! }

    /**
     * Captures placeList.color at creation only; later colour changes reach the plugin through
     * onPlaceListUpdated setting its color property.
     */
    private val dayCardPlugin: TripDayCardPlugin by lifecycleAwareLazy(lifecycle) {
        TripDayCardPlugin(TripDayCardPlugin.TripDayCardMode.TRIP_OVERVIEW,
                placeList.color,
                this::onPrimaryAction,
                this::onHomeBaseTap,
                this::showAddDayTutorialIfNeeded,
                this::onDayOptionTap)
    }

    /**
     * Built eagerly with the fragment; it only holds the bound reference to onDateTap, which runs
     * later on a tap.
     */
    private val tripDateRangeCardPlugin = TripDateRangeCardPlugin(this::onDateTap)

    internal var myPinsList: PlaceList? = null
    internal var startDate: Date? = null
    internal var bookingEndDate: Date? = null

    /**
     * One LocationTypeFilterOption per accommodation location type id, collected into a set, so
     * repeated ids collapse into a single option.
     */
    private val accommodationFilterOptions: PlaceFilterOptions = PlaceFilterOptions.Builder()
            .setLocationTypeFilterOptions(LocationTypeLabel.ACCOMMODATION_LOCATION_TYPES
                    .asSequence()
                    .map {
                        LocationTypeFilterOption(it.id)
                    }.toSet())
            .build()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()?.findViewById<View>(R.id.fab_add_day)!!.setOnClickListener { addDay() }

        setHasOptionsMenu(true)

        // Same lookup order as the lazy fields: saved state first, then arguments; the !! throws
        // if the place list is in neither.
        onPlaceListUpdated(((if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PLACE_LIST)) savedInstanceState.get(KEY_PLACE_LIST) else arguments?.get(KEY_PLACE_LIST)) as PlaceList?)!!)

        UserSharedPreferences.get().setLastOpenedTrip(placeList.placeListId, UserAccountManager.getInstance().signedInUserId)

        // Shortcuts are created only on first creation, not when the fragment is restored from
        // saved state, so a rotation does not repeat the work.
        if (savedInstanceState == null) {
            GlobalScope.launch(Dispatchers.IO) {
                GuideShortcutManager.createAllShortcuts(guide, UserAccountManager.getInstance().signedInUserId, activity!!, placeList)
            }
        }

        // The span lookup comes from the adapter so each card type can span its own number of the
        // spanCount columns.
        gridLayoutManager.spanSizeLookup = adapter.newSpanSizeLookup(spanCount)
        recyclerView.adapter = adapter

        // Created here so the refresh listener and enabled flag are in place before the first pull.
        swipeRefreshLayout

        val guideCoverImagePath = PhotoManager.getGuideCoverImagePath(applicationContext, placeList.guideId)
        // The guide cover is decoded as ARGB_8888 and blurred with radius 16, using a disk cache
        // strategy chosen from the cover path.
        Glide.with(applicationContext!!)
                .load(guideCoverImagePath)
                .apply(RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .transform(BlurTransformation(16))
                        .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(guideCoverImagePath)))
                .listener(object : RequestListener<Drawable> {
                    // After the image is ready, the content view's background is removed with a
                    // 1000 ms delay; returning false lets Glide still put the image into the
                    // target with the 300 ms cross-fade.
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000)
                        return false
                    }

                    // Returning false leaves failure handling to Glide; the content background is
                    // then not removed.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into((findViewById(R.id.guide_cover) as ImageView?)!!)
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so sync events posted while stopped are not delivered
        // here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.TRIP_OVERVIEW, activity)

        // Runs on every resume, so changes made in screens opened from here (day overview, trip
        // edit) show up on return.
        refreshList()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater!!.inflate(R.menu.menu_trip_fragment, menu)

        // Second inflate appends the map action to the same menu, only when at least one item has
        // coordinates.
        if (itemsWithCoordinates > 0) {
            inflater.inflate(R.menu.menu_action_map, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_edit -> {
                val intent = EditTripActivity.newIntent(placeList, fallbackName, applicationContext)
                startActivity(intent)
                return true
            }
            R.id.action_map -> {
                // Collects the place-list-to-item ids of TripDay separators; non-day items and
                // days without a separator are dropped by mapNotNull.
                val filterPlaceListIds = adapter.items
                        .mapNotNull { (it as? TripDay)?.separator?.placeListToPlaceListItemId }

                val intent = Intent(activity, MapActivity::class.java)
                         .apply {
                            putExtra("current_guide", guide as Serializable)
                            // The map is limited to this trip, passing whether it is the My Pins
                            // list and the day separator ids gathered above.
                            putExtra("key_place_filter_options", PlaceFilterOptions.Builder()
                                    .setTripFilterOptions(listOf(TripFilterOption(placeList.placeListId, placeList.isMyPinsList, filterPlaceListIds)).toHashSet())
                                    .build() as Serializable)
                        }

                startActivity(intent)

                return true
            }
        }

        // Unhandled item ids report false so other menu handlers can process them.
        return false
    }

    internal fun refreshList() = GlobalScope.launch(Dispatchers.IO) {
        refreshListCoroutine()
    }

    internal fun showAddDayTutorialIfNeeded() {
        // Skipped once the view is gone or another tutorial overlay is up, avoiding a second
        // overlay or a lookup on a missing view.
        if (isViewDestroyed || isShowingTutorialOverlay()) {
            return
        }

        val tutorial = TutorialBuilder
                .with(TUTORIAL_ID_ADD_DAY)
                .setMessageResId(R.string.trip_planner_add_day_tutorial)
                .setDismissButtonLabelResId(R.string.dialog_ok)
                .setDismissOnTapAnywhere(true)
                .setTotalMaxDisplayCount(1)
                .build()

        // With setTotalMaxDisplayCount(1) and this check, the overlay anchored on the add-day
        // button is shown at most once.
        if (!wasTutorialDisplayed(tutorial)) {
            showTutorialOverlay(tutorial, view?.findViewById<View>(R.id.fab_add_day)!!, null)
        }
    }

    internal fun onPrimaryAction(day: TripDay) {
        startActivity(DayOverviewActivity.newIntent(day, placeList, fallbackName, guide, activity!!))
    }

    /**
     * Set just before a home base picker starts and read back in onActivityResult; it is not saved
     * in the bundle.
     */
    private lateinit var pendingHomeBaseUpdateDay: TripDay

    /**
     * Orientation is locked while the dialog is up and unlocked on dismiss; positive opens a list
     * search for hotels, neutral a map for an address, and the negative cancel button does
     * nothing.
     */
    internal fun onHomeBaseTap(day: TripDay) {
        activity!!.lockOrientation()

        dialogManager.showQuestion(
                getString(R.string.trip_planner_set_home_base),
                getString(R.string.trip_planner_home_base_description),
                getString(R.string.trip_planner_add_hotel),
                getString(R.string.dialog_cancel),
                getString(R.string.trip_planner_add_address))
                .setOnClickListener { _, which ->
                    when (which) {
                        DialogInterface.BUTTON_NEUTRAL -> {
                            // Starts from a copy of the accommodation filter, so the shared
                            // accommodationFilterOptions is not changed by the My Pins
                            // restriction.
                            val filterOptionsBuilder = PlaceFilterOptions.Builder(accommodationFilterOptions)
                            myPinsList?.let { myPinsList ->
                                // Search in (only!) 'My Pins' list if it exists.
                                filterOptionsBuilder.setTripFilterOptions(listOf(TripFilterOption(myPinsList.placeListId, true, emptyList())).toHashSet())
                            }

                            val intent = Intent(activity, MapActivity::class.java)
                                    .putExtra("current_guide", guide as Serializable)
                                    .putExtra("KEY_OPEN_LIMITED_DETAIL", true)
                                    .putExtra("key_place_filter_options", filterOptionsBuilder.build() as Serializable)

                            // The current home base, if any, is passed as the preselection; with
                            // no home base the preselected set is empty.
                            SelectionHelper(1, linkedSetOf<PlaceId>().apply { day.homeBase?.let { add(PlaceId.from(it.placeListItem)) } }).addToIntent(intent)

                            pendingHomeBaseUpdateDay = day
                            // If the fragment is recreated before the result arrives,
                            // pendingHomeBaseUpdateDay is no longer initialised and the result is
                            // ignored in onActivityResult.
                            startActivityForResult(intent, REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP)
                            activity!!.transitionSlideUp()

                        }

                        DialogInterface.BUTTON_POSITIVE -> {
                            // Search is scoped by the path "/<guideId>/", restricted to
                            // accommodation types, with startDate and bookingEndDate passed along.
                            val intent = TopLevelGuidePoiSearchActivity.newIntent(
                                    guide,
                                    guide.sscEquivalent,
                                    "/${guide.guideId}/",
                                    null,
                                    accommodationFilterOptions,
                                    null,
                                    startDate,
                                    bookingEndDate,
                                    activity)
                            val selectedId = linkedSetOf<PlaceId>().apply {
                                day.homeBase?.let { homeBase ->
                                    add(PlaceId.from(homeBase.placeListItem))
                                }
                            }
                            // Unlike the map picker, the list picker carries a warning message
                            // used when nothing is selected.
                            val noSelectionMessage = getString(R.string.trip_planner_no_home_base_selected_warning)
                            SelectionHelper(1, selectedId, noSelectionMessage)
                                    .addToIntent(intent)

                            pendingHomeBaseUpdateDay = day
                            startActivityForResult(intent, REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST)
                            activity!!.transitionSlideUp()
                        }
                    }

                }
                .setOnDismissListener { activity!!.unlockOrientation() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are dropped before any state is read.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // Guards against a result arriving after recreation, when no picker was started in this
        // instance.
        if (!::pendingHomeBaseUpdateDay.isInitialized) {
            return
        }

        when (requestCode) {
            REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST -> {
                // An OK result with no data or no selection payload throws here through the !!
                // operators.
                val selectionHelper = SelectionHelper.fromResult<PlaceId>(data!!)!!

                // Updates only on change. Example: preselected {A} and selected {} calls
                // updateHomeBase with null; selected {B} passes B; selected {A} does nothing.
                if (selectionHelper.preselected != selectionHelper.selected) {
                    updateHomeBase(
                            pendingHomeBaseUpdateDay,
                            selectionHelper.selected.firstOrNull())
                }
            }

            REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP -> {
                // Same handling as the list picker; only the request code differs.
                val selectionHelper = SelectionHelper.fromResult<PlaceId>(data!!)!!

                if (selectionHelper.preselected != selectionHelper.selected) {
                    updateHomeBase(
                            pendingHomeBaseUpdateDay,
                            selectionHelper.selected.firstOrNull())
                }
            }
        }
    }

    /**
     * Fire-and-forget on GlobalScope, so the work is not cancelled when the fragment goes away.
     */
    private fun updateHomeBase(day: TripDay, locationId: PlaceId?) = GlobalScope.launch(Dispatchers.IO) {
        applyHomeBaseUpdate(day, locationId)
    }

    internal fun showBookingDialogIfAvailable(locationId: Int) = GlobalScope.launch(Dispatchers.IO) {
        loadBookingDialog(locationId)
    }

    internal fun onDateTap() {
        val intent = EditTripActivity.newIntent(placeList, fallbackName, applicationContext)
        startActivity(intent)
    }

    internal fun onDayOptionTap(day: TripDay, menuItemId: Int) {
        // Only the remove action is handled; other menu ids are ignored.
        if (menuItemId == R.id.action_remove) {
            if (day.items.isEmpty()) {
                // Delete empty days without asking for confirmation.
                deleteDay(day)
            } else {
                // Orientation stays locked while the confirmation dialog is shown, and dismissing
                // it unlocks it again.
                activity!!.lockOrientation()

                dialogManager.showQuestion(
                        null,
                        getString(R.string.trip_planner_delete_day_warning),
                        getString(R.string.dialog_yes),
                        getString(R.string.dialog_no))
                        .setOnClickListener { _, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteDay(day)
                            }
                        }
                        .setOnDismissListener { activity!!.unlockOrientation() }
            }
        }
    }

    private fun deleteDay(day: TripDay) = GlobalScope.launch(Dispatchers.IO) {
        deleteDayInBackground(day)
    }

    private fun addDay() = GlobalScope.launch(Dispatchers.IO) {
        addDayInBackground()
    }

    /**
     * Logs the pull first; with no connection the spinner is stopped and no sync starts.
     */
    internal fun onSync() {
        AnalyticsManager.getInstance().logTripPlannerPulledToRefresh()

        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            swipeRefreshLayout.isRefreshing = false
            return
        }

        // A signed-in user id of 0 is treated as signed out: the account intro opens and the
        // spinner is stopped instead of syncing.
        if (UserAccountManager.getInstance().signedInUserId != 0L) {
            swipeRefreshLayout.isRefreshing = true

            TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().signedInUserId,
                    false,
                    applicationContext,
                    language,
                    false,
                    guide.guideId)
        } else {
            val intent = AccountActivity.newIntroIntent(activity, resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync))
            startActivity(intent)
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * EventBus calls this on the main thread after a sync succeeds; the list reloads from the
     * background coroutine.
     */
    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEventMainThread(event: TripSyncSuccessfulEvent) {
        refreshList()
    }

    /**
     * Stops the spinner, then shows the event's message in a dialog, or a generic toast when the
     * message is null or empty.
     */
    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEventMainThread(event: TripSyncFailedEvent) {
        swipeRefreshLayout.isRefreshing = false

        val errorMessage = event.errorMessage
        if (errorMessage == null || errorMessage.isEmpty()) {
            showGenericErrorToast()
        } else {
            dialogManager.showInfo(event.errorMessage)
        }
    }

    /**
     * placeList is assigned before dayCardPlugin is touched, because that plugin's lazy
     * initialiser reads placeList.color.
     */
    internal fun onPlaceListUpdated(updatedPlaceList: PlaceList) {
        placeList = updatedPlaceList
        setTitle(placeList.name)
        primaryColor = placeList.color
        dayCardPlugin.color = primaryColor
    }

    /**
     * The two request codes tell onActivityResult whether the home base came from the list search
     * or the map.
     */
    companion object {
        private const val REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST = 1
        private const val REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP = 2

        private const val KEY_PLACE_LIST = "PLACE_LIST"
        private const val KEY_PLACE_LIST_FALLBACK_NAME = "PLACE_LIST_FALLBACK_NAME"
        private const val KEY_GUIDE = "GUIDE"

        private const val TUTORIAL_ID_ADD_DAY = "TUTORIAL_ID_ADD_DAY"

        /**
         * Puts the extras under the same keys the lazy fields and onViewCreated read, so the
         * values must be supplied as arguments under these keys.
         */
        @JvmStatic
        fun newIntent(placeList: PlaceList,
                      fallbackName: String,
                      guide: Guide) = Intent().apply {
            putExtra(KEY_PLACE_LIST, placeList as Serializable)
            putExtra(KEY_PLACE_LIST_FALLBACK_NAME, fallbackName)
            putExtra(KEY_GUIDE, guide as Serializable)
        }
    }
}

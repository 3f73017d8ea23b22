/*
 * Shows the details of one pinned place as a page inside a place-detail pager, drawing its rows
 * through a plugin-based RecyclerView adapter whose plugins send taps back into this fragment.
 * Inputs are read from the saved instance state first and from the arguments second. Title, note
 * and address edits share one inflated bottom-sheet editor, and each save, like an icon change,
 * runs on an IO coroutine behind the updatingDb flag. Banner ads rotate only while the page is
 * both started and visible, and the first ad that arrives triggers a reload. setPlaceDetailPager
 * must run before any bottom sheet opens.
 */
package com.garsavex.activities.placedetail.pin

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.placedetail.MapSnapshotItem
import com.garsavex.activities.placedetail.MapSnapshotItemPlugin
import com.garsavex.activities.placedetail.PlaceDetailBottomSheetSpec
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.placedetail.PlaceDetailPage
import com.garsavex.activities.placedetail.PlaceDetailPageContainer
import com.garsavex.activities.placedetail.PlaceHeaderItemPlugin
import com.garsavex.activities.placedetail.PlaceElneViaItemPlugin
import com.garsavex.activities.placedetail.poi.BannerAdItem
import com.garsavex.activities.placedetail.poi.BannerAdItemPlugin
import com.garsavex.activities.placedetail.poi.ContactItem
import com.garsavex.activities.placedetail.poi.ContactItemPlugin
import com.garsavex.activities.placedetail.poi.FactContactItem
import com.garsavex.activities.placedetail.poi.GoogleMapsLinkItem
import com.garsavex.activities.tripplanner.TripManagementPanel
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.adapters.SimpleItemPlugin
import com.garsavex.ads.BannerAd
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.toClipboard
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.view.post
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.PermissionHelper
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.location.ElneViaAddress
import com.garsavex.map.GoogleMapsUniversalLinker
import com.garsavex.models.FactType
import com.garsavex.models.Guide
import com.garsavex.models.PlaceItemPinType
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.view.BadgedIconView
import com.garsavex.view.VerticalFullBleedDividerPlugin
import com.garsavex.view.VerticalInsetDividerPlugin
import com.garsavex.view.VerticalSpaceItemPlugin
import java.sql.SQLException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PinDetailFragmentB : AbstractFragment(), PlaceDetailPage {

    /**
     * Request code 1 tags the location permission request made by onFabClick, and
     * onRequestPermissionsResult hands it back to the permission helper.
     */
    internal companion object {
        val GOOGLE_MAPS_LINK_ITEM = GoogleMapsLinkItem()
        const val PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 1
    }

    /**
     * A value above zero turns on the badge of the trips menu action the next time the menu is
     * built.
     */
    internal var addedToTripCount = 0
    /**
     * Written only by onAdLoaded, so the first ad changes it from null, which is what makes that
     * ad trigger a reload.
     */
    internal var bannerItem: com.garsavex.activities.placedetail.poi.BannerAdItem? = null
        private set
    private var bannerPresenter: com.garsavex.ads.SimpleBannerAdPresenter? = null
    /**
     * Turns on the badge of the add-note menu action the next time the menu is built.
     */
    internal var hasNote = false
    /**
     * Assigned by setPlaceDetailPager; every bottom sheet and the trips action read it, so they
     * throw if they run before that call.
     */
    private lateinit var pageContainer: PlaceDetailPageContainer
    internal var tripItem: PlaceListItem? = null
    /**
     * Exposed as a plain field with no accessors, so it does not clash with the getTripItemId
     * function.
     */
    @JvmField internal var tripItemId: UUID? = null
    internal var tripPanel: TripManagementPanel? = null
    /**
     * Set to true before each title, note, address or icon write; while it stays set, further save
     * taps and icon taps return without writing.
     */
    internal var updatingDb = false
    override val contentViewResourceId = R.layout.fragment_pin_detail_b

    /**
     * Saved state wins whenever it has the key, even if the stored value is null, and the !! then
     * throws rather than falling back to the arguments.
     */
    internal val guide by lifecycleAwareLazy(lifecycle) {
        val state = savedInstanceState
        (if (state?.containsKey("GUIDE") == true) {
            state.get("GUIDE") as Guide?
        } else {
            arguments?.get("GUIDE") as Guide?
        })!!
    }

    /**
     * Uses the same lookup as guide but may legitimately be null.
     */
    internal val parentPlaceList by lifecycleAwareLazy(lifecycle) {
        val state = savedInstanceState
        if (state?.containsKey("PARENT_PLACE_LIST") == true) {
            state.get("PARENT_PLACE_LIST") as PlaceList?
        } else {
            arguments?.get("PARENT_PLACE_LIST") as PlaceList?
        }
    }

    /**
     * Required: a missing or null flag throws on first access, which happens in
     * onCreateOptionsMenu.
     */
    private val limitedMode by lifecycleAwareLazy(lifecycle) {
        val state = savedInstanceState
        (if (state?.containsKey("KEY_LIMITED_MODE") == true) {
            state.get("KEY_LIMITED_MODE") as Boolean?
        } else {
            arguments?.get("KEY_LIMITED_MODE") as Boolean?
        })!!
    }

    /**
     * Each plugin draws one item type and binds its clicks to a method here, so a new row type
     * needs both a plugin in this list and a handler. Building it needs an attached activity.
     */
    internal val adapter by lifecycleAwareLazy(lifecycle) {
        RecyclerViewItemPluginAdapter(activity!!,
                PinTitleItemPlugin(DecorationHelper.getDefaultDistanceFormatter(),
                        ::onTitleClick),
                PinIconsItemPlugin(color(R.color.color_accent), ::onIconClick),
                VerticalFullBleedDividerPlugin(),
                VerticalSpaceItemPlugin(),
                VerticalInsetDividerPlugin(),
                PinNoteItemPlugin(::onNoteClick),
                elneViaPlugin,
                PlaceHeaderItemPlugin(),
                ContactItemPlugin(::onContactClick),
                BannerAdItemPlugin(),
                SimpleItemPlugin(
                        GoogleMapsLinkItem::class.java,
                        R.layout.google_maps_link_item,
                        true,
                        ::onGoogleMapsLinkClick)
        )
    }
    /**
     * First read in onViewCreated, when the view exists; the !! throws if it is read before the
     * view is created or after it is destroyed.
     */
    private val recyclerView by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(activity)
        }
    }

    /**
     * Inflated unattached and forced to full height; the pager container gets it through
     * getHeaderView and places it itself.
     */
    private val pinHeader by lifecycleAwareLazy(lifecycle) {
        layoutInflater.inflate(R.layout.map_snapshot_item, view as ViewGroup, false)!!
                .apply {
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
    }
    /**
     * Created eagerly with the fragment, unlike the lazy views around it.
     */
    internal val mapItemPlugin = MapSnapshotItemPlugin(::onMapSnapshotClick)

    /**
     * Wraps the header view so snapshot data can be bound into it.
     */
    internal val mapItemHolder by lifecycleAwareLazy(lifecycle) {
        MapSnapshotItemPlugin.MapSnapshotItemHolder(pinHeader)
    }

    /**
     * The adapter and onElneViaAddressClick use this same instance, so changing showAddress here
     * changes what the adapter draws.
     */
    private val elneViaPlugin by lifecycleAwareLazy(lifecycle) {
        PlaceElneViaItemPlugin(false, ::onElneViaAddressClick)
    }

    /**
     * Starts as the default pin type.
     */
    internal val pinIconsItem = PinIconsItem(PlaceItemPinType.DEFAULT)

    /**
     * Used as both views of the trips bottom sheet spec in onOptionsItemSelected.
     */
    internal val tripPanelView by lifecycleAwareLazy(lifecycle) {
        layoutInflater.inflate(
                R.layout.place_detail_trip_management_bottom_sheet,
                mContentView as ViewGroup,
                false
        ) as ViewGroup
    }

    /**
     * One editor shared by the title, note and address flows; each opening rebinds its heading,
     * text and save listener, so only the most recently opened flow saves.
     */
    private val editTextView by lifecycleAwareLazy(lifecycle) {
        layoutInflater.inflate(R.layout.pin_edit_text_view, view as ViewGroup, false)!!
    }

    /**
     * Empty until a snapshot path is assigned.
     */
    internal var mapSnapshotPath: String = ""

    private val permissionHelper by lifecycleAwareLazy(lifecycle) { PermissionHelper() }

    /**
     * The id is the data of the PlaceDetailItem under FRAGMENT_PLACE_DETAIL_ITEM. A missing item
     * throws through the !!, and an item whose data is not a UUID yields null.
     */
    internal fun getTripItemId(): UUID? {
        val state = savedInstanceState
        val placeDetailItem: PlaceDetailItem<*>? =
                if (state?.containsKey("FRAGMENT_PLACE_DETAIL_ITEM") == true) {
                    state.get("FRAGMENT_PLACE_DETAIL_ITEM") as PlaceDetailItem<*>?
                } else {
                    arguments?.get("FRAGMENT_PLACE_DETAIL_ITEM") as PlaceDetailItem<*>?
                }
        return placeDetailItem!!.data as? UUID
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is the first read of recyclerView, so the list is bound as soon as the view exists.
        recyclerView.adapter = adapter
        // The interval argument is 15 * 1000 = 15000 ms. Each loaded ad comes back through
        // onAdLoaded.
        bannerPresenter = com.garsavex.ads.SimpleBannerAdPresenter(
                activity,
                guide,
                null,
                false,
                false,
                15 * DateUtils.SECOND_IN_MILLIS,
                ::onAdLoaded
        )
        refreshList()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can be set before the fragment is attached, when activity is still null.
        if (!isAdded) {
            return
        }
        when (isVisibleToUser) {
            true -> {
                bannerPresenter?.startAdRotation()
                AnalyticsManager.getInstance().logScreenView(StaticScreenView.PIN_DETAIL, activity)
            }
            false -> bannerPresenter?.stopAdRotation()
        }
    }

    override fun onStart() {
        super.onStart()
        // A fragment that starts while hidden does not rotate ads or log a view;
        // setUserVisibleHint(true) does that later.
        if (userVisibleHint) {
            bannerPresenter?.startAdRotation()
            refreshList()
            AnalyticsManager.getInstance().logScreenView(StaticScreenView.PIN_DETAIL, activity)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_pin_detail_b, menu)
        val tripsItem = menu.findItem(R.id.action_manage_trips)
        // In limited mode the trips action is removed, so its badge is never bound.
        if (limitedMode) {
            menu.removeItem(R.id.action_manage_trips)
        } else {
            // The action layout must supply a BadgedIconView, because the cast throws for any
            // other view.
            tripsItem?.actionView?.let {
                (it as BadgedIconView).apply {
                    showBadge = addedToTripCount > 0
                    bind(tripsItem, this@PinDetailFragmentB)
                }
            }
        }
        val notesItem = menu.findItem(R.id.action_add_note)
        notesItem?.actionView?.let {
            (it as BadgedIconView).apply {
                showBadge = hasNote
                bind(notesItem, this@PinDetailFragmentB)
            }
        }
    }

    /**
     * A null item throws here instead of reaching super.
     */
    override fun onOptionsItemSelected(item: MenuItem?) = when (item!!.itemId) {
        R.id.action_manage_trips -> {
            pageContainer.showBottomSheet(PlaceDetailBottomSheetSpec(tripPanelView, tripPanelView), this)
            true
        }
        R.id.action_add_note -> {
            // Opens the editor for the first note row in the list; if no note row has loaded yet
            // nothing opens, but the action still counts as handled.
            adapter.items.asSequence()
                    .filterIsInstance<PinNoteItem>()
                    .firstOrNull()
                    ?.let { onNoteClick(it) }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Reload data
     */
    internal fun refreshList() = GlobalScope.launch(Dispatchers.IO) {
        // Runs in GlobalScope on the IO dispatcher, so the fragment's lifecycle does not cancel
        // it.
        refreshListTask()
    }

    private fun onMapSnapshotClick(item: MapSnapshotItem) {
        // The snapshot opens the map without a route; only the floating button asks for a route.
        showOnMap(false)
    }

    internal fun onTitleClick(item: PinTitleItem) {
        val editText = editTextView.findViewById<EditText>(R.id.text)
        (editTextView.findViewById<TextView>(R.id.title)).setText(R.string.common_add_name)
        editText.setText(item.title)
        // Places the cursor after the existing text.
        editText.setSelection(item.title.length)
        editTextView.findViewById<View>(R.id.action_save).setOnClickListener {
            onSaveTitleClick(editText.text.toString())
        }
        pageContainer.showBottomSheet(
                PlaceDetailBottomSheetSpec(
                        editTextView,
                        editTextView.findViewById(R.id.full_container),
                        null
                ),
                this
        )
        // The keyboard is requested 1000 ms after the sheet is shown, on the editor view.
        editTextView.post(1000L) { showSoftTouchKeyboard(editTextView.findViewById<View>(R.id.text)) }
    }

    private fun onSaveTitleClick(title: String) {
        // A second save tap is dropped while a write is pending.
        if (updatingDb) {
            return
        }
        updatingDb = true
        GlobalScope.launch(Dispatchers.IO) {
            saveTitleClick(title)
        }
    }

    internal fun onNoteClick(item: PinNoteItem) {
        val editText = editTextView.findViewById<EditText>(R.id.text)
        (editTextView.findViewById<TextView>(R.id.title)).setText(R.string.pin_detail_notes_section_hint)
        editText.setText(item.notes)
        editText.setSelection(item.notes.length)
        editTextView.findViewById<View>(R.id.action_save).setOnClickListener {
            onSaveNoteClick(editText.text.toString())
        }
        pageContainer.showBottomSheet(
                PlaceDetailBottomSheetSpec(
                        editTextView,
                        editTextView.findViewById(R.id.full_container),
                        null
                ),
                this
        )
        editTextView.post(1000L) { showSoftTouchKeyboard(editTextView.findViewById<View>(R.id.text)) }
    }

    private fun onSaveNoteClick(note: String) {
        if (updatingDb) {
            return
        }
        updatingDb = true
        GlobalScope.launch(Dispatchers.IO) {
            PinDetailFragmentBOnSaveNoteClick(this@PinDetailFragmentB, note)()
        }
    }

    internal fun onContactClick(item: ContactItem) {
        // Only address facts open an editor; every other contact item shows the generic error
        // toast.
        if (item is FactContactItem) {
            when (item.fact.typeEnum) {
                FactType.ADDRESS -> {
                    onAddressClick(
                            tripItem?.getStringData(PlaceListItemDataType.ADDRESS) ?: "")
                    return
                }
                else -> {
                }
            }
        }
        showGenericErrorToast()
    }

    private fun onAddressClick(address: String) {
        val editText = editTextView.findViewById<EditText>(R.id.text)
        (editTextView.findViewById<TextView>(R.id.title)).setText(R.string.pin_detail_hint_address)
        editText.setText(address)
        editText.setSelection(address.length)
        editTextView.findViewById<View>(R.id.action_save).setOnClickListener {
            onSaveAddressClick(editText.text.toString())
        }
        pageContainer.showBottomSheet(
                PlaceDetailBottomSheetSpec(
                        editTextView,
                        editTextView.findViewById(R.id.full_container),
                        null
                ),
                this
        )
        editTextView.post(1000L) { showSoftTouchKeyboard(editTextView.findViewById<View>(R.id.text)) }
    }

    private fun onSaveAddressClick(address: String) {
        if (updatingDb) {
            return
        }
        updatingDb = true
        GlobalScope.launch(Dispatchers.IO) {
            PinDetailFragmentBOnSaveAddressClick(this@PinDetailFragmentB, address)()
        }
    }

    internal fun onGoogleMapsLinkClick(item: GoogleMapsLinkItem) {
        AnalyticsManager.getInstance().logExternalMapsLinkClicked("pin")
        // Inside the guide's area the user gets directions; outside it, a map search. Both need
        // tripItem loaded, or the !! throws.
        if (com.garsavex.location.LocationManager.getInstance().isUserLocationInGuide(guide)) {
            GoogleMapsUniversalLinker.showDirections(tripItem!!.androidLocation, activity!!)
        } else {
            GoogleMapsUniversalLinker.search(tripItem!!.androidLocation, activity!!)
        }
    }

    internal fun onElneViaAddressClick(item: ElneViaAddress) {
        // The address is copied on every tap, but the list is redrawn only when it was hidden
        // before.
        val wasShowing = elneViaPlugin.showAddress
        context!!.toClipboard("ElneVia", item.words)
        elneViaPlugin.showAddress = true
        if (!wasShowing) {
            adapter.notifyDataSetChanged()
        }
    }

    internal fun onIconClick(type: PlaceItemPinType) {
        if (updatingDb) {
            return
        }
        updatingDb = true
        GlobalScope.launch(Dispatchers.IO) {
            PinDetailFragmentBOnIconClick(this@PinDetailFragmentB, type)()
        }
    }

    /**
     * Runs on the IO dispatcher; route is true only when called from onFabClick.
     */
    private fun showOnMap(route: Boolean) = GlobalScope.launch(Dispatchers.IO) {
        openMapFromDetail(this, route)
    }

    internal fun onAddedToTripCountChange() {
        // Once the view is gone, a count change is ignored; otherwise it is handled on the main
        // thread.
        if (isViewDestroyed) {
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            addedToTripCountChangeTask()
        }
    }

    @Throws(SQLException::class)
    internal fun getAddedToTripCount(tripItemId: UUID, guideId: Int, signedInUserId: Long) : Int {
        // Propagates SQLException from the trip planner helper to the caller.
        return TripPlannerDataHelper.determineAddedToTripCount(tripItemId, guideId, signedInUserId)
    }

    @Throws(SQLException::class)
    internal fun getTripItem(id: UUID?): PlaceListItem? {
        // A null id returns null without opening the database; otherwise the item is looked up by
        // id in the CORE database.
        return when (id) {
            null -> null
            else -> DBHelperFactory.getHelper(DatabaseType.CORE)
                    .placeListItemDao.queryForId(id)
        }
    }

    internal fun loadMapSnapshotAsync(context: Context, tripListItem: PlaceListItem) {
        // Items without valid coordinates get no snapshot.
        if (!tripListItem.hasValidCoordinates()) {
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            loadMapSnapshotTask(context, tripListItem)
        }
    }

    override fun onStop() {
        // Rotation stops before super.onStop, mirroring onStart.
        bannerPresenter?.stopAdRotation()
        super.onStop()
    }

    override fun onDestroyView() {
        // The presenter reference is kept, so onDestroy calls clear again on the same presenter.
        bannerPresenter?.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        bannerPresenter?.clear()
        super.onDestroy()
    }

    override fun setPlaceDetailPager(pageContainer: PlaceDetailPageContainer) {
        this.pageContainer = pageContainer
    }

    override fun getBottomSheet(): PlaceDetailBottomSheetSpec? {
        // This page has no bottom sheet of its own; sheets are shown on demand through
        // pageContainer.
        return null
    }

    override fun getFabIconResId(): Int {
        return R.drawable.ic_directions_white_24dp
    }

    override fun getHeaderView(): View {
        return pinHeader
    }

    override fun isDataLoaded(): Boolean {
        // Counts as loaded once the list has at least one row.
        return adapter.itemCount > 0
    }

    /**
     * Falls back to an empty title until the trip item is loaded.
     */
    override fun getTitle(): String = tripItem?.getStringData(PlaceListItemDataType.NAME) ?: ""

    /**
     * Without permission, a request is made and the flow resumes in onRequestPermissionsResult.
     * Without a known location, the dialog runs onFabClick again through the Runnable. Only with
     * both does the map open with a route.
     */
    override fun onFabClick() {
        if (!permissionHelper.checkAndRequest(
                        PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        getString(R.string.permission_rationale_location),
                        getString(R.string.error_location_unknown),
                        this
                )) {
            return
        }
        val locationManager = com.garsavex.location.LocationManager.getInstance()
        if (locationManager.lastKnownLocation == null) {
            com.garsavex.location.LocationRequiredDialog(locationManager, activity, null)
                    .checkLocationAvailability(true, false, Runnable { onFabClick() })
            return
        }
        showOnMap(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val result = permissionHelper
                .onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        // Results the helper marks as invalid are ignored entirely.
        if (!result.isValid) {
            return
        }
        if (result.isGranted) {
            // A location is fetched before onFabClick checks lastKnownLocation again.
            com.garsavex.location.LocationManager.getInstance().getLastKnownLocation()
            onFabClick() // Simply re-dispatch
        }
        // Nothing is logged only when the permission was denied, no rationale was shown and
        // don't-ask-again was checked.
        if (result.isGranted || result.isPermissionRationaleShown
                || !result.isDontAskAgainChecked) {
            AnalyticsManager.getInstance().logPermissionRequested(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    "PLACE_DETAIL",
                    "ROUTE",
                    result.isGranted
            )
        }
    }

    private fun onAdLoaded(ad: BannerAd) {
        // Each ad replaces the banner item, but only the first one reloads the list; later ads
        // swap the item without a reload. If the presenter is null, the item stays as it was.
        val oldBannerItem = bannerItem
        bannerPresenter?.let {
            bannerItem = BannerAdItem(ad, it)
        }
        if (oldBannerItem == null) {
            refreshList()
        }
    }

    override fun onNetworkStatusChanged(oldStatus: NetworkManagerInterface.Status,
            newStatus: NetworkManagerInterface.Status) {
        super.onNetworkStatusChanged(oldStatus, newStatus)
        // A reconnect reloads only while the view exists, the fragment is attached and the page is
        // visible.
        if (newStatus == NetworkManagerInterface.Status.CONNECTED) {
            if (!isViewDestroyed && isAdded && userVisibleHint) {
                refreshList()
            }
        }
    }
}

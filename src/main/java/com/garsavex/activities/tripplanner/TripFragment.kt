/*
 * Shows one trip's place list as a grid of cards. The user can drag items to reorder them, remove
 * them from a popup menu, open them in a detail pager, pull to sync trips, and open the edit or
 * map screen from the options menu. startPlaceListItemsLoading locks the orientation and runs
 * LoadPlaceListItemsTask; the matching PlaceListItemsLoadedEvent finishes that load, clears
 * mIsLoading, rebuilds the menu and unlocks the orientation. Trip sync results, and purchases or
 * restriction changes for this guide, each start a new load. The code keeps two index spaces side
 * by side, positions in the adapter's dataSource and positions in mMappings, and
 * getPlaceListItemPosition links them.
 */
package com.garsavex.activities.tripplanner

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.MainActivity
import com.garsavex.activities.MapActivity
import com.garsavex.activities.PoiGridActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.adapters.BaseRecyclerViewAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.billing.ItemPurchasedEvent
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType
import com.garsavex.models.PlaceListToPlaceListItem
import com.garsavex.models.ServerSideChapter
import com.garsavex.preview.GuideRestrictedEvent
import com.garsavex.preview.PreviewRestrictionManager
import com.garsavex.preview.RestrictedPoiDisplayMode
import com.garsavex.sscdisplay.SscVisualIdentityManager
import com.garsavex.view.GridSpacingItemDecoration
import de.greenrobot.event.EventBus
import java.util.Arrays
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TripFragment : AbstractFragment(), BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
        BaseRecyclerViewAdapter.OnItemPopupMenuListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Spinner hidden by showPlaceListItems once a result is shown.
     */
    private var mLoadingProgress: View? = null
    private var mEmptyMessage: TextView? = null
    private var mRecyclerView: RecyclerView? = null
    /**
     * Offered only when the list is empty and a fallback chapter exists; it opens that chapter's
     * attractions.
     */
    private var mFallbackChapterButton: Button? = null
    @JvmField
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    @JvmField
    var mAdapter: PlaceListItemGridCardModelAdapter? = null
    private val mInterpolator = AccelerateDecelerateInterpolator()
    /**
     * While true, onCreateOptionsMenu adds no items. Set by startPlaceListItemsLoading and cleared
     * when a load finishes on the main thread.
     */
    @JvmField
    var mIsLoading = false
    /**
     * Volatile and written through a synchronized setter, so a write from another thread is seen
     * by readers on any thread.
     */
    @JvmField
    @Volatile
    var mInitialLoadingCompleted = false
    @JvmField
    var mPlaceList: PlaceList? = null
    /**
     * Passed to EditTripActivity; parseArguments rejects a null or empty value.
     */
    private var mFallbackName: String? = null
    /**
     * Read from saved state before falling back to arguments, and saved again in
     * onSaveInstanceState so it survives recreation.
     */
    @JvmField
    var mFallbackChapter: ServerSideChapter? = null
    @JvmField
    var mGuide: Guide? = null

    /**
     * Place list entries in list order; the order and sequence values in this list decide the
     * reorder writes after a drag.
     */
    @JvmField
    var mMappings: MutableList<PlaceListToPlaceListItem>? = null
    /**
     * Keyed by place list item id; a location with no entry here counts as unavailable and is left
     * out of the detail pager.
     */
    @JvmField
    var mItemIdToPoiMap: Map<UUID, ServerSideChapter>? = null
    /**
     * At most one load is tracked; starting a new one cancels this one, and a cancelled or cleared
     * task marks its result as stale.
     */
    private var mLoadPlaceListItemsTask: LoadPlaceListItemsTask? = null

    override val contentViewResourceId: Int
        get() = R.layout.fragment_trip

    /**
     * The order matters: arguments are parsed before primaryColor, loadGuideCover and the button
     * text dereference mPlaceList and mGuide.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAdapter = PlaceListItemGridCardModelAdapter(activity)
        mAdapter!!.setOnItemPrimaryActionListener(this)
        mAdapter!!.setOnItemPopupMenuListener(this)
        parseArguments(savedInstanceState)
        setInitialLoadingCompleted(false)
        // onResume also calls this, so on first display this load is cancelled and replaced by the
        // one started in onResume.
        startPlaceListItemsLoading()
        setHasOptionsMenu(true)
        primaryColor = mPlaceList!!.color
        loadGuideCover()
        updateTitleAndColor()
        mLoadingProgress = findViewById(R.id.TripPlannerTripFragment_LoadingProgress)
        mRecyclerView = findViewById(R.id.TripPlannerTripFragment_RecyclerView) as RecyclerView?
        mEmptyMessage = findViewById(R.id.TripPlannerTripFragment_EmptyMessage) as TextView?
        mFallbackChapterButton = findViewById(R.id.TripPlannerTripFragment_FallbackChapterButton) as Button?
        mEmptyMessage!!.setText(R.string.trip_planner_trip_empty_message)
        // The fallback button starts invisible at alpha 0; showPlaceListItems reveals it and fades
        // it in.
        mFallbackChapterButton!!.text = getString(R.string.common_open_attractions, mGuide!!.name)
        mFallbackChapterButton!!.setOnClickListener(this)
        mFallbackChapterButton!!.setAlpha(0f)
        mFallbackChapterButton!!.setVisibility(View.GONE)
        configureRecyclerView()
    }

    /**
     * Events are delivered only between onStart and onStop; EventBus calls the onEventMainThread
     * handlers on the main thread.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        startPlaceListItemsLoading()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_FALLBACK_CHAPTER, mFallbackChapter)
    }

    /**
     * Only the view references are cleared here; a load still running is cancelled so its
     * completion handler sees a cancelled task and only unlocks the orientation.
     */
    override fun onDestroyView() {
        mEmptyMessage = null
        mLoadingProgress = null
        mRecyclerView = null
        mSwipeRefreshLayout = null
        if (mLoadPlaceListItemsTask != null) {
            mLoadPlaceListItemsTask!!.cancel(true)
            mLoadPlaceListItemsTask = null
        }
        mAdapter!!.onDestroy()
        super.onDestroyView()
    }

    /**
     * This is rebuilt through invalidateOptionsMenu once loading ends, so the edit and map actions
     * appear only after the list is known.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (mIsLoading) {
            return
        }
        // The personal pins list cannot be edited as a trip, so the edit menu is only added for
        // other lists.
        if (!mPlaceList!!.isMyPinsList) {
            inflater!!.inflate(R.menu.menu_trip_fragment, menu)
        }
        // The map action is added once if at least one item has valid coordinates; the break stops
        // a second inflate of the same menu.
        for (mapping in mMappings!!) {
            val placeListItem = mapping.placeListItem
            if (placeListItem.hasValidCoordinates()) {
                inflater!!.inflate(R.menu.menu_action_map, menu)
                break
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_edit -> {
                ActivityHelper.transitionSlideUp(activity)
                val editIntent = EditTripActivity.newIntent(mPlaceList, mFallbackName, activity)
                startActivity(editIntent)
                return true
            }

            // The map is filtered to this single trip: the filter set holds one TripFilterOption
            // built from the list id, its pins flag and its day ids.
            R.id.action_map -> {
                val mapIntent = Intent(activity, MapActivity::class.java)
                mapIntent.putExtra("current_guide", mGuide)
                val placeFilterOptions = PlaceFilterOptions.Builder()
                        .setTripFilterOptions(HashSet(listOf(TripFilterOption(mPlaceList!!.placeListId, mPlaceList!!.isMyPinsList, TripPlannerDataHelper.getPlaceListDayIds(mPlaceList)))))
                        .build()
                mapIntent.putExtra("key_place_filter_options", placeFilterOptions)
                startActivity(mapIntent)
                return true
            }
        }
        return false
    }

    /**
     * The place list, fallback name and guide come only from the arguments and throw
     * IllegalArgumentException when missing. The fallback chapter prefers the saved state and may
     * stay null.
     */
    private fun parseArguments(savedInstanceState: Bundle?) {
        val arguments = arguments
        val argumentsOrSavedState = savedInstanceState ?: arguments
        mPlaceList = arguments?.getSerializable(KEY_PLACE_LIST) as PlaceList?
        if (mPlaceList == null) {
            throw IllegalArgumentException("PlaceList must not be null!")
        }
        mFallbackName = getArguments()?.getString(KEY_FALLBACK_NAME)
        if (TextUtils.isEmpty(mFallbackName)) {
            throw IllegalArgumentException("Fallback name must not be empty or null!")
        }
        mGuide = getArguments()?.getSerializable(KEY_GUIDE) as Guide?
        if (mGuide == null) {
            throw IllegalArgumentException("Guide must not be null!")
        }
        mFallbackChapter = argumentsOrSavedState?.getSerializable(KEY_FALLBACK_CHAPTER) as ServerSideChapter?
    }

    /**
     * Loads the guide cover blurred into the background image view. Both listener callbacks return
     * false, so Glide still puts the drawable into the view or handles the failure itself.
     */
    private fun loadGuideCover() {
        val applicationContext = applicationContext
        val guideCoverPath = PhotoManager.getGuideCoverImagePath(applicationContext, mGuide!!.guideId)

        val requestListener: RequestListener<Drawable> = object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000) // create backgroundless view after it is loaded
                return false
            }
        }
        val multiTransformation = BlurTransformation(16)
        Glide.with(applicationContext!!)
                .load(guideCoverPath)
                .apply(RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
                        .transform(multiTransformation)
                        .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(guideCoverPath)))
                .listener(requestListener)
                .into((findViewById(R.id.guide_cover) as ImageView?)!!)
    }

    /**
     * Does nothing when the fragment is detached, and only logs when the host cannot take a title
     * and color.
     */
    private fun updateTitleAndColor() {
        if (!isAdded) {
            return
        }
        val parentActivity = activity
        if (parentActivity is AbstractFragmentActivity) {
            setTitle(mPlaceList!!.name)
            primaryColor = mPlaceList!!.color
        } else {
            TwLog.w(javaClass, "Parent Activity is not an AbstractFragmentActivity, cannot update title and color!")
        }
    }

    /**
     * The orientation stays locked until the load's completion handler runs on the main thread,
     * whether the load finished or was replaced.
     */
    internal fun startPlaceListItemsLoading() {
        ActivityHelper.lockOrientation(activity)
        mIsLoading = true
        if (mLoadPlaceListItemsTask != null) {
            mLoadPlaceListItemsTask!!.cancel(true)
        }
        mLoadPlaceListItemsTask = LoadPlaceListItemsTask()
        mLoadPlaceListItemsTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPlaceList, mGuide, applicationContext)
    }

    /**
     * Span sizes come from the adapter for the same column count, so cards can span several
     * columns in the grid. The touch helper enables drag reordering, and this fragment handles
     * pull to refresh.
     */
    private fun configureRecyclerView() {
        mRecyclerView!!.setHasFixedSize(true)
        val columnCount = resources.getInteger(R.integer.full_width_grid_trip_planner_column_count)
        val gridLayoutManager = GridLayoutManager(activity, columnCount)
        gridLayoutManager.spanSizeLookup = mAdapter!!.newSpanSizeLookup(columnCount)
        mRecyclerView!!.setLayoutManager(gridLayoutManager)
        mRecyclerView!!.addItemDecoration(
                GridSpacingItemDecoration(
                        columnCount,
                        resources.getDimensionPixelSize(R.dimen.card_view_item_divider),
                        true
                )
        )
        mRecyclerView!!.setItemAnimator(DefaultItemAnimator())
        val callback = ItemTouchCallback()
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(mRecyclerView)
        mSwipeRefreshLayout = findViewById(R.id.TripPlannerTripFragment_SwipeRefreshLayout) as SwipeRefreshLayout?
        mSwipeRefreshLayout!!.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.color_accent))
        mSwipeRefreshLayout!!.setOnRefreshListener(this)
    }

    /**
     * Shows the list, or the empty message plus the fallback button when there are no items. When
     * animate is true, newly visible views fade in from alpha 0 over 300 ms after a 300 ms delay.
     */
    internal fun showPlaceListItems(animate: Boolean) {
        if (isViewDestroyed) {
            return
        }
        activity!!.invalidateOptionsMenu()
        // The adapter is attached only on the first result, so later reloads keep the same
        // adapter.
        if (mRecyclerView!!.getAdapter() !== mAdapter) {
            mRecyclerView!!.setAdapter(mAdapter)
        }
        val isEmpty = mAdapter!!.isEmpty
        // With an empty adapter and a fallback chapter, the message and button become visible and
        // the grid is hidden. With items present, the grid shows and both of those are hidden.
        val visibleViews: List<View> = if (isEmpty) {
            if (mFallbackChapter != null) Arrays.asList<TextView>(mEmptyMessage, mFallbackChapterButton) else listOf(mEmptyMessage!!)
        } else listOf(mRecyclerView!!)
        val invisibleViews: List<View> = if (isEmpty) listOf(
                mRecyclerView!!
        ) else if (mFallbackChapter != null) Arrays.asList<TextView>(
                mEmptyMessage,
                mFallbackChapterButton
        ) else listOf(mEmptyMessage!!)
        mAdapter!!.notifyDataSetChanged()
        for (invisibleView in invisibleViews) {
            invisibleView.setVisibility(View.GONE)
            invisibleView.setAlpha(0f)
        }
        for (visibleView in visibleViews) {
            visibleView.setVisibility(View.VISIBLE)
            if (animate) {
                visibleView.setAlpha(0f)
                // fade in after a short delay
                visibleView.postDelayed({
                    visibleView.animate().alpha(1f).setInterpolator(mInterpolator).setDuration(300).start()
                }, 300)
            } else {
                visibleView.setAlpha(1f)
            }
        }
        mLoadingProgress!!.setVisibility(View.GONE)
    }

    /**
     * Results for other place lists are ignored, since several trip fragments may be registered at
     * the same time.
     */
    fun onEventMainThread(event: PlaceListItemsLoadedEvent) {
        if (!event.isFor(mPlaceList)) return
        // Card models are built off the main thread (loadPlaceListItems), which shows them on the
        // main dispatcher. The load's bookkeeping is done in the Main block below.
        GlobalScope.launch(Dispatchers.IO) {
            loadPlaceListItems(event, this)
            withContext(Dispatchers.Main) {
                val task = mLoadPlaceListItemsTask
                // A missing or cancelled task means a newer load replaced this one or the view was
                // torn down. The orientation lock is still released.
                if (task == null || task.isCancelled) {
                    ActivityHelper.unlockOrientation(activity)
                    return@withContext
                }
                // Clearing the task marks this load as done, so a later cancel in onDestroyView or
                // startPlaceListItemsLoading has nothing to cancel.
                mLoadPlaceListItemsTask = null
                if (activity == null) return@withContext
                mIsLoading = false
                activity!!.invalidateOptionsMenu()
                ActivityHelper.unlockOrientation(activity)
            }
        }
    }

    /**
     * Maps a card back to its index in mMappings by comparing the card id with the mapping id,
     * searching in order. Returns -1 when no mapping matches, for example after the list was
     * reloaded without that entry.
     */
    private fun getPlaceListItemPosition(cardModel: PlaceListItemCardModel): Int {
        val mappings = mMappings
        val size = mappings!!.size
        for (i in 0 until size) {
            if (mappings[i].placeListToPlaceListItemId == cardModel.id) {
                return i
            }
        }
        return -1
    }

    /**
     * Restriction changes for other guides are ignored; a reload here redraws locked and unlocked
     * places.
     */
    fun onEventMainThread(event: GuideRestrictedEvent) {
        if (!event.isForGuide(mGuide)) return  // refresh guide restriction state
        startPlaceListItemsLoading()
    }

    /**
     * Ends the pull-to-refresh state and releases the orientation lock taken in onRefresh, then
     * reloads local data. Errors are shown only while the fragment is visible to the user.
     */
    fun onEventMainThread(event: TripSyncFailedEvent) {
        mSwipeRefreshLayout!!.setRefreshing(false)
        ActivityHelper.unlockOrientation(activity)
        startPlaceListItemsLoading()
        if (!isVisibleToUser()) {
            return
        }
        val errorMessage = event.errorMessage
        if (errorMessage == null) {
            showGenericErrorToast()
            return
        }
        val dialogManager = dialogManager
        val infoDialog = dialogManager.buildInfo(getString(R.string.common_info), errorMessage)
        // For error code 1001 the orientation stays locked until the dialog closes. The main
        // activity then restarts as a fresh task, and a sticky event selects the hub page once it
        // is up.
        val sessionInvalidateError = event.errorCode == 1001
        if (sessionInvalidateError) {
            ActivityHelper.lockOrientation(activity)
            infoDialog.setOnDismissListener {
                ActivityHelper.unlockOrientation(activity)
                val mainActivityLaunchIntent = Intent(activity, MainActivity::class.java)
                mainActivityLaunchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                activity!!.startActivity(mainActivityLaunchIntent)
                EventBus.getDefault().postSticky(MainActivity.StartScreenPageSelectedEvent.HUB_PAGE_INSTANCE)
            }
        }
        dialogManager.show(infoDialog)
    }

    /**
     * Releases the lock taken in onRefresh and reloads so the synced items appear.
     */
    fun onEventMainThread(event: TripSyncSuccessfulEvent) {
        ActivityHelper.unlockOrientation(activity)
        startPlaceListItemsLoading()
    }

    fun onEventMainThread(event: ItemPurchasedEvent) {
        if (!event.isForItem(mGuide)) return
        startPlaceListItemsLoading()
    }

    /**
     * The button only becomes visible when mFallbackChapter is set, so the dereferences here rely
     * on that.
     */
    override fun onClick(viewClicked: View) {
        when (viewClicked.id) {
            R.id.TripPlannerTripFragment_FallbackChapterButton -> {
                // Builds a slash-delimited path from the chapter's view ids; for parent 5 and
                // current 12 it gives "/5/12/".
                val nestedViewIdHierarchy = "/" + mFallbackChapter!!.parentViewId + "/" + mFallbackChapter!!.currentViewId + "/"
                val intent = PoiGridActivity.newIntent(mGuide, mFallbackChapter, nestedViewIdHierarchy, activity)
                val identity = SscVisualIdentityManager.getInstance().getIdentity(mFallbackChapter!!.locationId, -1, mGuide!!.guideId)
                ActivityHelper.addPrimaryColorToIntent(identity.frontColor, intent)
                startActivity(intent)
            }
        }
    }

    /**
     * Date range cards open the trip editor, the sign-in prompt opens the account intro, and place
     * cards open the detail pager.
     */
    override fun onItemPrimaryAction(index: Int) {
        val item = mAdapter!!.getItem(index)
        if (item is TripDateRangeCardModel) {
            val intent = EditTripActivity.newIntent(mPlaceList, mFallbackName, activity)
            startActivity(intent)
        } else if (item is SignInPromptCardModel) {
            val intent = AccountActivity.newIntroIntent(activity, resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync))
            startActivity(intent)
        } else if (item is PlaceListItemCardModel) {
            val clickedPlaceListItemIndex = getPlaceListItemPosition(item)
            val mappings = mMappings
            val clickedPlaceListItem = mappings!![clickedPlaceListItemIndex].placeListItem
            // Locations missing from the map, or locked while this guide is restricted in LOCKED
            // display mode, show a dialog instead of opening details.
            if (clickedPlaceListItem.isLocation) {
                val clickedPlace = mItemIdToPoiMap!![clickedPlaceListItem.placeListItemId]
                val previewRestrictionManager = PreviewRestrictionManager.getInstance()
                if (clickedPlace == null) {
                    dialogManager.showInfo(getString(R.string.trip_planner_place_unavailable))
                    return
                } else if (clickedPlace.isPreviewRestrictable() && previewRestrictionManager.isCurrentGuide(mGuide)) {
                    if (previewRestrictionManager.isGuideRestrictable && previewRestrictionManager.isGuideRestricted && previewRestrictionManager.restrictedPoiDisplayMode === RestrictedPoiDisplayMode.LOCKED) {
                        showPreviewRestrictionInfoDialog(mGuide!!)
                        return
                    }
                }
            }
            // Only known locations and pins go into the pager, so the start position is moved back
            // once for each skipped item before the clicked one. For mappings [unknown location,
            // pin, clicked location], the index 2 becomes 1.
            val placeDetailItems: MutableList<PlaceDetailItem<*>> = ArrayList()
            val itemCount = mappings.size
            var placeDetailItemPos = clickedPlaceListItemIndex
            for (itemIndex in 0 until itemCount) {
                val placeListItem = mappings[itemIndex].placeListItem
                val type = placeListItem.type
                var addToList: Boolean
                addToList = when (type) {
                    PlaceListItemType.GARSAVEX_LOCATION -> mItemIdToPoiMap!![placeListItem.placeListItemId] != null
                    PlaceListItemType.PIN -> true
                    else -> false
                }
                if (!addToList) {
                    if (itemIndex < clickedPlaceListItemIndex) {
                        placeDetailItemPos--
                    }
                    continue
                }
                placeDetailItems.add(PlaceDetailItem.newItem(placeListItem))
            }
            val intent = PlaceDetailActivity.newPlaceDetailIntent(activity!!, mGuide!!, mPlaceList!!, placeDetailItems, placeDetailItemPos, mPlaceList!!.color)
            startActivity(intent)
        }
    }

    /**
     * Only the remove action is handled; it asks for confirmation first and removes the item only
     * when the positive button is pressed.
     */
    override fun onItemPopupMenuClicked(index: Int, menuItem: MenuItem): Boolean {
        val mapping = mMappings!![getPlaceListItemPosition(mAdapter!!.getItem(index) as PlaceListItemCardModel)]
        val item = mapping.placeListItem
        val popupMenuItemId = menuItem.itemId
        when (popupMenuItemId) {
            R.id.action_remove -> {
                // The warning text depends on the list and item: a personal pins list, a custom
                // pin, or a regular place. The item's name is filled into the chosen text.
                dialogManager.showQuestion(
                        null,
                        getString(
                                if (mPlaceList!!.isMyPinsList) R.string.trip_planner_delete_pin_from_my_pins_warning
                                else if (item.isCustomPin) R.string.trip_planner_delete_pin_warning
                                else R.string.trip_planner_delete_place_warning,
                                item.getStringData(PlaceListItemDataType.NAME)
                        ),
                        getString(R.string.dialog_yes),
                        getString(R.string.dialog_no),
                        null
                ).setOnClickListener { _: DialogInterface, which: Int -> if (which == DialogInterface.BUTTON_POSITIVE) removeItemFromPlaceListAsync(item) }
                return true
            }
        }
        return false
    }

    private fun removeItemFromPlaceListAsync(item: PlaceListItem): Job {
        // Removal runs on IO; removePlaceListItem then reloads the list or shows an error toast.
        return GlobalScope.launch(Dispatchers.IO) { removePlaceListItem(item) }
    }

    @Synchronized
    internal fun setInitialLoadingCompleted(initialLoadingCompleted: Boolean) {
        mInitialLoadingCompleted = initialLoadingCompleted
    }

    /**
     * Offline or signed-out users get no sync; a signed-in user id of 0 means no account, so the
     * account intro opens instead. A started sync locks the orientation until a TripSync success
     * or failure event releases it.
     */
    override fun onRefresh() {
        AnalyticsManager.getInstance().logTripPlannerPulledToRefresh()
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            mSwipeRefreshLayout!!.setRefreshing(false)
            return
        }
        val userAccountManager = UserAccountManager.getInstance()
        if (userAccountManager.signedInUserId == 0L) {
            val intent = AccountActivity.newIntroIntent(activity, resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync))
            startActivity(intent)
            mSwipeRefreshLayout!!.setRefreshing(false)
            return
        }
        mSwipeRefreshLayout!!.setRefreshing(true)
        ActivityHelper.lockOrientation(activity)
        TripPlannerDataHelper.syncTripsAsync(
                userAccountManager.signedInUserId,
                false,
                applicationContext,
                language,
                false,
                mGuide!!.guideId
        )
    }

    /**
     * Writes the new sequence order on an IO coroutine; the range bounds are sequence values, not
     * list positions.
     */
    private fun updateSequence(placeListId: UUID, placeListToPlaceListItemId: UUID, minSequence: Int, maxSequence: Int, increaseSequence: Boolean): Job {
        return GlobalScope.launch(Dispatchers.IO) { reorderPlaceListSequence(placeListId, placeListToPlaceListItemId, minSequence, maxSequence, increaseSequence) }
    }

    /**
     * Tracks one drag at a time. The card positions index the adapter's dataSource, which also
     * holds non-item cards; the item positions index mMappings.
     */
    private inner class ItemTouchCallback : ItemTouchHelper.Callback() {
        private var mDragStartPositionCard = 0
        private var mDragEndPositionCard = 0
        private var mDragStartPositionItem = 0
        private var mDragEndPositionItem = 0
        private var mMoved = false
        /**
         * Place item and separator cards can be dragged in all four directions. Swipe flags are 0,
         * so swiping never happens.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (viewHolder is PlaceListItemGridCardModelAdapter.PlaceListItemCardViewHolder || viewHolder is PlaceListItemSeparatorCardViewHolder) makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0) else 0
        }

        /**
         * Each step of a drag moves the entry in both mMappings and the adapter dataSource, so the
         * two lists keep the same relative order. Returning false when the target is not a place
         * card keeps other cards fixed.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            if (viewHolder !is PlaceListItemGridCardModelAdapter.PlaceListItemCardViewHolder && viewHolder !is PlaceListItemSeparatorCardViewHolder) {
                return false
            }
            val sourcePosition = viewHolder.adapterPosition
            val adapter = mAdapter
            val itemViewModel = adapter!!.dataSource[sourcePosition] as PlaceListItemCardModel
            val mappings = mMappings
            val sourceItemModelPosition = getPlaceListItemPosition(itemViewModel)
            val targetItemViewModel = adapter.dataSource[target.adapterPosition] as? PlaceListItemCardModel ?: return false
            mDragEndPositionCard = target.adapterPosition
            mDragEndPositionItem = getPlaceListItemPosition(targetItemViewModel)
            //Governs the final state of the mappings list and therefore the final placement order for sequence update
            val sourceItem = mappings!!.removeAt(sourceItemModelPosition)
            mappings.add(mDragEndPositionItem, sourceItem)
            //governs the final state of the dataset for display purposes
            val dataSource = adapter.dataSource
            val sourceItemViewModel = dataSource.removeAt(sourcePosition)
            adapter.dataSource.add(mDragEndPositionCard, sourceItemViewModel)
            adapter.notifyItemMoved(sourcePosition, mDragEndPositionCard)
            mMoved = true
            return true
        }

        /**
         * Never called, because getMovementFlags gives no swipe directions.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {}
        /**
         * On drag start the start positions are recorded; when the state later returns to idle
         * after a real move, one sequence update covers the whole drag.
         */
        public override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) { //remember initial drag position
                mDragStartPositionCard = viewHolder!!.adapterPosition
                mMoved = false
                val adapter = mAdapter
                val itemViewModel = adapter!!.getItem(mDragStartPositionCard) as PlaceListItemCardModel
                mDragStartPositionItem = getPlaceListItemPosition(itemViewModel)
            } else {
                //only update sequence of items when dragging occurs
                if (mMoved) {
                    val mappings = mMappings
                    // A drag that ended at its starting card, or a list of one item, writes
                    // nothing.
                    if (mappings!!.size > 1 && actionState == ItemTouchHelper.ACTION_STATE_IDLE && mDragStartPositionCard != mDragEndPositionCard) {
                        mMoved = false
                        // True when the item ended at a lower mappings index. Example: moved from
                        // index 4 to index 1, the displaced items are now at 2..4, so the range is
                        // indices 2..4 and sequences are increased. Moved from index 1 to index 4,
                        // the range is indices 1..3 and sequences are not increased.
                        val movingDownwards = Math.signum((mDragEndPositionItem - mDragStartPositionItem).toDouble()) == -1.0
                        val smallerSequenceIndex = if (movingDownwards) mDragEndPositionItem + 1 else mDragStartPositionItem
                        val largerSequenceIndex = if (movingDownwards) mDragStartPositionItem else mDragEndPositionItem - 1
                        val placeListId = mPlaceList!!.placeListId
                        val placeListToPlaceListItemId = mappings[mDragEndPositionItem].placeListToPlaceListItemId
                        val smaller = mappings[smallerSequenceIndex].sequence
                        val larger = mappings[largerSequenceIndex].sequence
                        updateSequence(placeListId, placeListToPlaceListItemId, smaller, larger, movingDownwards)
                        // The moved item takes the sequence of the range end it displaced, so the
                        // local mappings match what reorderPlaceListSequence writes without a reload.
                        mappings[mDragEndPositionItem].sequence = mappings[if (movingDownwards) smallerSequenceIndex else largerSequenceIndex].sequence
                    }
                }
            }
        }

        /**
         * The dragged card is drawn at 85% opacity while the finger holds it, and restored to full
         * opacity once released.
         */
        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            val itemView = viewHolder.itemView
            itemView.setAlpha(if (isCurrentlyActive) 0.85f else 1f)
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    /**
     * Argument and saved-state keys; KEY_FALLBACK_CHAPTER is used for both.
     */
    companion object {
        const val KEY_PLACE_LIST = "PLACE_LIST"
        const val KEY_GUIDE = "KEY_GUIDE"
        const val KEY_FALLBACK_NAME = "FALLBACK_NAME"
        private const val TEXT_CARD_TAG_LAST_SYNCED_MESSAGE = "TEXT_CARD_TAG_LAST_SYNCED_MESSAGE"
        const val KEY_FALLBACK_CHAPTER = "FALLBACK_CHAPTER"
    }
}

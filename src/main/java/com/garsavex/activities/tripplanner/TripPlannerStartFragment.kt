/*
 * Shows the trip lists of one guide as a grid of cards, and lets the user open, edit, delete,
 * reorder, create and sync them. Loading runs in two stages. loadPlaceListsAsync fetches the
 * lists, the PlaceListsLoadedEvent handler stores them in mPlaceLists and starts card-model
 * creation, and the PlaceListCardModelsCreatedEvent handler fills the adapter and shows the grid.
 * Orientation is locked at the start of each stage and unlocked in the matching event handler.
 * mPlaceLists, mHiddenMyPinsList and the adapter's data source are kept in step by the My Pins
 * hide/show logic and by drag reordering.
 */
package com.garsavex.activities.tripplanner

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.MainActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.guide.TextCardModel
import com.garsavex.adapters.BaseRecyclerViewAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.ComparatorFactory
import com.garsavex.helpers.PlaceListSequenceExtractor
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.view.GridSpacingItemDecoration

import de.greenrobot.event.EventBus

import java.util.Collections
import java.util.Comparator
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TripPlannerStartFragment : AbstractFragment(),
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
        BaseRecyclerViewAdapter.OnItemPopupMenuListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Lists in the same order as their cards in the grid; null until the first
     * PlaceListsLoadedEvent arrives. Drag reordering and the My Pins hide/show logic change it in
     * place.
     */
    var mPlaceLists: MutableList<PlaceList>? = null
        private set

    /**
     * Holds the My Pins list while it is removed from mPlaceLists because it has no non-separator
     * children. Its card reappears in the grid once that count is non-zero again.
     */
    internal var mHiddenMyPinsList: PlaceList? = null

    /**
     * Created in onCreate rather than with the view, so it outlives view recreation; it is
     * released only in onDestroy.
     */
    private var mAdapter: PlaceListGridCardModelAdapter? = null

    private var mLoadingProgress: View? = null

    private var mRecyclerView: RecyclerView? = null

    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    private var mEmptyMessage: TextView? = null

    private var mFabAddTrip: View? = null

    /**
     * Reset to false for every new view, so the first data shown in that view fades in and later
     * refreshes do not.
     */
    @Volatile
    private var mInitialLoadingCompleted = false

    /**
     * Prefers the saved instance state and falls back to the arguments written by newInstance; the
     * !! throws if neither has a guide.
     */
    internal val mGuide: Guide by lifecycleAwareLazy(lifecycle) {
        val bundle = savedInstanceState
        when {
            bundle != null && bundle.containsKey(KEY_GUIDE) ->
                bundle[KEY_GUIDE] as Guide?

            arguments != null ->
                arguments?.get(KEY_GUIDE) as Guide?

            else ->
                null
        }!!
    }

    /**
     * Set only by createPlaceListCardModelsAsync; it is cancelled before a new load or model
     * creation starts and when the fragment is destroyed.
     */
    private var mCreatePlaceListCardModelsTask: CreatePlaceListCardModelsTask? = null

    /**
     * Maps each list id to its count of non-separator children; filled by the card-models event
     * and read by shouldShowMap and the My Pins logic.
     */
    private var mPlaceListIdToNonSeparatorChildCountMap: Map<UUID, Int>? = null

    /**
     * Gives the first non-separator child of each list, which is used as the thumbnail when a
     * hidden My Pins card is rebuilt.
     */
    private var mPlaceListIdToFirstNonSeparatorChildMap: Map<UUID, TripPlace>? = null

    /**
     * Ids of lists with local changes that are not synced yet; drag reordering adds to it, and the
     * cards read it to show their sync state.
     */
    private var mUnsyncedPlaceListIds: MutableSet<UUID>? = null

    private val mInterpolator = AccelerateDecelerateInterpolator()

    /**
     * Used only after a drag, to order the visible lists together with the hidden My Pins list
     * before their sequences are shifted.
     */
    private var mPlaceListSequenceComparator: Comparator<PlaceList>? =
            ComparatorFactory.newIntegerComparator(PlaceListSequenceExtractor(), true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is both listeners, so taps on cards and popup menu picks come back to
        // onItemPrimaryAction and onItemPopupMenuClicked.
        mAdapter = PlaceListGridCardModelAdapter(activity)
        mAdapter!!.setOnItemPrimaryActionListener(this)
        mAdapter!!.setOnItemPopupMenuListener(this)
    }

    public override fun onViewCreated(view: View,
                                      savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new view starts as not loaded, so the first showPlaceLists call for it animates.
        setInitialLoadingCompleted(false)
        setHasOptionsMenu(true)
        loadGuideCover()
        // Views are looked up in order because configureRecyclerView, called last, needs both
        // mRecyclerView and mAdapter.
        mLoadingProgress = findViewById(R.id.TripPlannerStartFragment_LoadingProgress)
        mRecyclerView = findViewById(R.id.TripPlannerStartFragment_RecyclerView) as RecyclerView?
        mEmptyMessage = findViewById(R.id.TripPlannerStartFragment_EmptyMessage) as TextView?
        mFabAddTrip = findViewById(R.id.TripPlannerStartFragment_Fab_AddTrip)
        mEmptyMessage!!.setText(R.string.trip_planner_start_empty_message)
        mFabAddTrip!!.setOnClickListener(this)
        configureRecyclerView()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so load, card-model and sync events posted
        // while stopped are not handled here; onResume reloads to catch up.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.TRIP_PLANNER, activity)
        // Reloads on every resume, so changes made in the trip, edit or account screens appear
        // when the user returns.
        loadPlaceListsAsync()
    }

    override fun onDestroyView() {
        // Only view references are cleared here; the adapter and the card-model task live until
        // onDestroy.
        mAdapter!!.dismissCurrentPopupMenu()
        mLoadingProgress = null
        mRecyclerView = null
        mSwipeRefreshLayout = null
        mEmptyMessage = null
        mFabAddTrip = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        mCreatePlaceListCardModelsTask?.cancel()
        mCreatePlaceListCardModelsTask = null
        mAdapter!!.onDestroy()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?,
                                     inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The map action exists only while some list has at least one non-separator child;
        // showPlaceLists invalidates the menu so this is checked again after each data change.
        if (shouldShowMap()) {
            inflater!!.inflate(R.menu.menu_action_map, menu)
        }
    }

    private fun loadGuideCover() {
        val guideCoverImagePath = PhotoManager.getGuideCoverImagePath(applicationContext, mGuide.guideId)
        // Loads the guide cover blurred, with a 300 ms cross-fade. On success the content view's
        // background is removed one second later; both listener methods return false so Glide
        // still sets the image itself.
        val glideRequest = Glide.with(applicationContext!!)
                .load(guideCoverImagePath)
                .apply(RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .transform(BlurTransformation(16))
                        .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(guideCoverImagePath)))
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?,
                                                 model: Any?,
                                                 target: Target<Drawable>?,
                                                 dataSource: DataSource?,
                                                 isFirstResource: Boolean): Boolean {
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000)
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?,
                                              model: Any?,
                                              target: Target<Drawable>?,
                                              isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .transition(DrawableTransitionOptions.withCrossFade(300))
        val image = findViewById(R.id.guide_cover) as ImageView?
        glideRequest.into(image!!)
    }

    /**
     * Returns false for an empty adapter; otherwise returns true as soon as any list has a
     * non-zero non-separator child count. The count map must be filled already, which is true once
     * the adapter has cards.
     */
    private fun shouldShowMap(): Boolean {
        if (mAdapter!!.isEmpty) {
            return false
        }

        for ((_, value) in mPlaceListIdToNonSeparatorChildCountMap!!) {
            if (value != 0) {
                return true
            }
        }

        return false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.action_map -> {
                // Runs showTripFilteredMap on an IO coroutine and reports the item as handled at
                // once, without waiting for it.
                GlobalScope.launch(Dispatchers.IO) {
                    showTripFilteredMap()
                }
                true
            }

            else ->
                false
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.TripPlannerStartFragment_Fab_AddTrip) {
            showAddTripDialog()
        }
    }

    /**
     * A sign-in prompt card opens the account intro. A list card opens TripActivity for My Pins
     * and TripOverviewActivity for any other list. Other card types, such as the last-synced text
     * card, do nothing.
     */
    override fun onItemPrimaryAction(position: Int) {
        val item = mAdapter!!.getItem(position)
        if (item is SignInPromptCardModel) {
            val intent = AccountActivity.newIntroIntent(activity,
                    resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync))
            startActivity(intent)
            return
        }
        if (item !is PlaceListCardModel) {
            return
        }
        val placeListId = item.getId()
        // getPlaceListPosition returns -1 for an unknown id, so the card's list must be present in
        // mPlaceLists.
        val placeList = mPlaceLists!![getPlaceListPosition(placeListId)]
        // The fallback name for the next new list is worked out from all current lists and passed
        // on, so the opened screen can create a list without asking for a name.
        val nextPlaceListFallbackName = TripPlannerDataHelper
                .getNextPlaceListFallbackName(mPlaceLists, activity)
        val intent = if (placeList.isMyPinsList) {
            TripActivity.newIntent(placeList, nextPlaceListFallbackName, mGuide, activity!!)
        } else {
            TripOverviewActivity.newIntent(placeList, nextPlaceListFallbackName, mGuide, activity!!)
        }
        startActivity(intent)
    }

    override fun onItemPopupMenuClicked(position: Int,
                                        item: MenuItem): Boolean {
        val adapterItem = mAdapter!!.getItem(position)
        // The popup menu belongs to list cards only, so the item is cast directly, and first
        // throws if mPlaceLists has no list with that id.
        val listId = (adapterItem as PlaceListCardModel).id
        val placeList = mPlaceLists!!.first { it.placeListId == listId }
        return when (item.itemId) {
            R.id.action_edit -> {
                val intent = EditTripActivity.newIntent(placeList,
                        TripPlannerDataHelper.getNextPlaceListFallbackName(mPlaceLists, activity),
                        activity)
                startActivity(intent)
                ActivityHelper.transitionSlideUp(activity)
                true
            }

            R.id.action_remove -> {
                // My Pins gets its own warning; any other list is named in a generic no-undo
                // message.
                val message = if (placeList.isMyPinsList()) {
                    getString(R.string.trip_planner_delete_my_pins_warning)
                } else {
                    getString(R.string.common_delete_no_undo_warning, placeList.name)
                }
                val dialogFragment = dialogManager.showQuestion(null,
                        message,
                        getString(R.string.dialog_yes),
                        getString(R.string.dialog_no),
                        null)
                // Only the positive button deletes; any other answer just closes the dialog.
                dialogFragment.setOnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deletePlaceList(placeList)
                    }
                }
                true
            }

            else -> false
        }
    }

    /**
     * The delete runs on an IO coroutine. The grid is not changed here; it changes only when a
     * later load produces new card models.
     */
    private fun deletePlaceList(placeList: PlaceList) =
            GlobalScope.launch(Dispatchers.IO) {
                deletePlaceListAndReport(placeList)
            }

    private fun showAddTripDialog() {
        // Null means the lists have not loaded yet, so neither a fallback name nor a least-used
        // color can be worked out.
        if (mPlaceLists == null) {
            showGenericErrorToast()
            return
        }
        ActivityHelper.transitionSlideUp(activity)
        val nextPlaceListFallbackName = TripPlannerDataHelper
                .getNextPlaceListFallbackName(mPlaceLists, activity)
        // Picks the color used by the fewest current lists for the new trip.
        val leastUsedColor = TripPlannerDecorationHelper.getLeastUsedColor(mPlaceLists)
        val intent = EditTripActivity.newIntent(nextPlaceListFallbackName,
                leastUsedColor,
                mGuide,
                UserAccountManager.getInstance().signedInUserId,
                activity)
        startActivity(intent)
    }

    /**
     * Starts the first stage of loading. Nothing is returned; the fragment continues only when the
     * PlaceListsLoadedEvent handler runs, which unlocks the orientation again.
     */
    internal fun loadPlaceListsAsync() {
        ActivityHelper.lockOrientation(activity)
        // Cancels any card-model creation still running from an earlier load before new lists are
        // requested.
        mCreatePlaceListCardModelsTask?.cancel()
        TwLog.i(javaClass, "PlaceLists loading started.")
        TripPlannerDataHelper.getAllPlaceListsAsync(mGuide.guideId,
                UserAccountManager.getInstance().signedInUserId)
    }

    /**
     * Second stage: builds card models from the current mPlaceLists on an IO coroutine. The result
     * is handled by the PlaceListCardModelsCreatedEvent handler.
     */
    private fun createPlaceListCardModelsAsync() {
        ActivityHelper.lockOrientation(activity)
        mCreatePlaceListCardModelsTask?.cancel()
        // The task takes mPlaceLists as it is at this moment, which is set by the
        // PlaceListsLoadedEvent handler just before this call.
        mCreatePlaceListCardModelsTask = CreatePlaceListCardModelsTask(mPlaceLists, applicationContext, language)
        TwLog.i(javaClass, "PlaceLists card model creation started.")
        GlobalScope.launch(Dispatchers.IO) {
            mCreatePlaceListCardModelsTask!!.call()
        }
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread, so the fields and views
     * can be touched directly here.
     */
    fun onEventMainThread(event: PlaceListsLoadedEvent) {
        ActivityHelper.unlockOrientation(activity)
        // Stores a new copy from the event rather than the event's own list, because drags and the
        // My Pins logic change mPlaceLists in place.
        mPlaceLists = event.newPlaceListsCopy()
        TwLog.i(javaClass, "Loaded PlaceLists:\n" + StringUtils.join(mPlaceLists, '\n'))
        createPlaceListCardModelsAsync()
    }

    /**
     * Final stage of a load or sync. It stores the lookup maps, hides or restores My Pins, adds
     * any header card, hands the models to the adapter and shows them.
     */
    fun onEventMainThread(event: PlaceListCardModelsCreatedEvent) {
        ActivityHelper.unlockOrientation(activity)
        // Also ends the pull-to-refresh spinner, because a successful sync leads here through
        // loadPlaceListsAsync.
        mSwipeRefreshLayout!!.isRefreshing = false
        mPlaceListIdToNonSeparatorChildCountMap = event.newPlaceListIdToNonSeparatorChildCountMapCopy()
        mPlaceListIdToFirstNonSeparatorChildMap = event.newPlaceListIdToFirstNonSeparatorChildMapCopy()
        mUnsyncedPlaceListIds = event.newUnsyncedPlaceListIds()
        val placeListGridCardModels = event.newPlaceListCardModelsCopy()
        // Must run after the three maps above are set, because it reads the child counts,
        // thumbnails and unsynced ids of My Pins.
        postProcessModelsForMyPinsListIfNeeded(placeListGridCardModels)
        // Header cards are added only when at least one list card remains, so an empty result
        // still shows the empty message.
        if (!placeListGridCardModels.isEmpty()) {
            val userId = UserAccountManager.getInstance().signedInUserId
            val tripsLastSyncedSeconds = TripPlannerDataHelper.getTripsLastSyncedSeconds(userId, mGuide.guideId)
            // A user id of 0 means no one is signed in; the same test is used in onRefresh.
            if (userId == 0L) {
                // The sign-in prompt needs both trip sync and the prompt card turned on in
                // resources; it is put first, above all list cards.
                if (resources.getBoolean(R.bool.enable_trip_sync) && resources.getBoolean(R.bool.trip_planner_show_sign_in_prompt_card)) {
                    val signInPromptMessage = getString(R.string.common_trip_planner_sign_in_hint)
                    val signInPromptCardModel = SignInPromptCardModel(signInPromptMessage,
                            R.color.color_accent,
                            activity,
                            language)
                    placeListGridCardModels.add(0, signInPromptCardModel)
                }
            } else {
                val tripSyncErrorUserMessage = UserSharedPreferences.get().getTripSyncErrorUserMessage(userId, mGuide.guideId)
                // For a signed-in user, a text card is added only if a sync has happened before
                // (non-zero seconds) or a sync error message is stored.
                if (tripsLastSyncedSeconds != 0L || !tripSyncErrorUserMessage.isEmpty()) {
                    val message: String
                    // A stored sync error message takes precedence over the last-synced time.
                    message = if (tripSyncErrorUserMessage.isEmpty()) {
                        TripPlannerDecorationHelper.getPlaceListsLastSyncedMessage(tripsLastSyncedSeconds,
                                activity)
                    } else {
                        tripSyncErrorUserMessage
                    }
                    val placeListsLastSyncedLabel = TextCardModel(TEXT_CARD_TAG_LAST_SYNCED, message)
                    placeListGridCardModels.add(0, placeListsLastSyncedLabel)
                }
            }
        }
        // The adapter's list is replaced with this new one; showPlaceLists then calls
        // notifyDataSetChanged.
        mAdapter!!.dataSource = placeListGridCardModels
        // Animates only the first display after this view was created; later reloads swap the
        // content without a fade.
        showPlaceLists(!mInitialLoadingCompleted, false)
        setInitialLoadingCompleted(true)
    }

    /**
     * Searches the adapter's current data source, not the newly built models, and returns null if
     * no list card has that id.
     */
    private fun getPlaceListCardModel(listId: UUID): PlaceListCardModel? {
        for (item in mAdapter!!.dataSource) {
            if (item !is PlaceListCardModel) {
                continue
            }
            if (item.getId() == listId) {
                return item
            }
        }
        return null
    }

    /**
     * Gives the index of the list in mPlaceLists, or -1 when the id is not found or the lists are
     * not loaded.
     */
    private fun getPlaceListPosition(listId: UUID): Int {
        val iterable: Iterable<PlaceList> = mPlaceLists ?: emptyList()
        for ((i, placeList) in iterable.withIndex()) {
            if (placeList.placeListId == listId) {
                return i
            }
        }
        return -1
    }

    /**
     * Keeps an empty My Pins list out of the grid and puts it back once it has children. It works
     * on both mPlaceLists and the new models, and returns true when it hid or showed the card.
     */
    private fun postProcessModelsForMyPinsListIfNeeded(placeListGridCardModels: MutableList<PlaceListGridCardModel>): Boolean {
        val placeLists = mPlaceLists!!
        val placeListCount = placeLists.size

        var myPinsList: PlaceList? = null
        // A My Pins list in the fresh data replaces any list held back from before, so the hidden
        // reference is cleared.
        val index = placeLists.indexOfFirst { it.isMyPinsList }
        if (index >= 0) {
            myPinsList = placeLists[index]
            mHiddenMyPinsList = null
        }

        // There is nothing to do if no My Pins list exists, either loaded or held back.
        if (myPinsList == null && mHiddenMyPinsList == null) {
            return false
        }
        // The id comes from the loaded My Pins list when there is one, or else from the held-back
        // copy.
        val listId = if (myPinsList != null) myPinsList.placeListId else mHiddenMyPinsList!!.getPlaceListId()
        val childCount = mPlaceListIdToNonSeparatorChildCountMap!![listId]
        // Hide branch: the loaded My Pins list has a known child count of exactly 0.
        if (myPinsList != null && childCount != null && childCount == 0) {
            // The list is taken out of mPlaceLists, so list positions and the sequence logic in
            // the drag handler no longer see it until it is shown again.
            mHiddenMyPinsList = placeLists.removeAt(index)
            // Hide
            val modelIterator = placeListGridCardModels.iterator()
            while (modelIterator.hasNext()) {
                val listCardModel = modelIterator.next()
                if (listCardModel !is PlaceListCardModel) {
                    continue
                }
                if (listCardModel.id == listId) {
                    modelIterator.remove()
                    // Also remove the card model of this list currently held by the adapter.
                    val myPinsListId = myPinsList.placeListId
                    // Looks up the adapter's current card for the same id and removes that object
                    // from the new list as well, if it is present there.
                    val myPinsListFooter = getPlaceListCardModel(myPinsListId)
                    myPinsListFooter?.let { placeListGridCardModels.remove(it) }
                    // If the hidden card is the only card, we have to clear the whole dataset.
                    if (placeListCount == 1) {
                        // When My Pins was the only list, the adapter's old data source is cleared
                        // before it is replaced.
                        mAdapter!!.dataSource.clear()
                    }
                    break
                }
            }
            // Show branch: reached only when the loaded lists had no My Pins entry but an older
            // one is still held back, and its count is not 0 or is unknown.
            return true
        } else if (mHiddenMyPinsList != null && (childCount == null || childCount != 0)) {
            // Show
            var insertedPlaceListId: UUID? = null
            var insertAt = 0
            // Scans from the end for the last list with a smaller sequence and inserts My Pins
            // right after it. For example, with sequences [1, 2, 5] and My Pins at 3, the scan
            // stops at 2 (index 1), so insertAt becomes 2. When no smaller sequence exists, it
            // goes to index 0 and insertedPlaceListId stays null.
            for ((i, placeList) in placeLists.withIndex().reversed()) {
                val listSequence = placeList.sequence
                if (listSequence < mHiddenMyPinsList!!.sequence) {
                    insertAt = i + 1
                    insertedPlaceListId = placeList.placeListId
                    break
                }
            }
            placeLists.add(insertAt, mHiddenMyPinsList!!)
            // Because the scan runs backwards, fallbackInsertIndex ends on the lowest index
            // holding a list card, so a card with no predecessor goes before the first list card
            // and after any header cards. With no list cards at all, it stays 0.
            var fallbackInsertIndex = 0
            var hasCard = false
            for (i in placeListGridCardModels.indices.reversed()) {
                val listCardModel = placeListGridCardModels[i]
                if (listCardModel !is PlaceListCardModel) {
                    continue
                }
                // If the predecessor's card is found, the My Pins card goes right after it, which
                // keeps the card order matching mPlaceLists.
                fallbackInsertIndex = i
                if (insertedPlaceListId != null && listCardModel.getId().equals(insertedPlaceListId)) {
                    insertAt = i + 1
                    hasCard = true
                    break
                }
            }
            if (!hasCard) {
                insertAt = fallbackInsertIndex
            }
            val insertedPlaceList = mHiddenMyPinsList
            // The new card shows as unsynced when My Pins has pending local changes, and uses its
            // first non-separator child as the thumbnail.
            val modified = mUnsyncedPlaceListIds!!.contains(listId)
            val thumbnailPlace: TripPlace? = mPlaceListIdToFirstNonSeparatorChildMap!![listId]
            val placeListCard = TripPlannerDecorationHelper.newPlaceListCardModel(insertedPlaceList, modified, thumbnailPlace, childCount!!, activity)
            placeListGridCardModels.add(insertAt, placeListCard)
            // Cleared so that the next load does not insert My Pins a second time.
            mHiddenMyPinsList = null
            return true
        }
        return false
    }

    /**
     * Set up once for each view. It uses a grid with the configured column count, span sizes from
     * the adapter, spacing between cards, default item animations and drag-to-reorder.
     */
    private fun configureRecyclerView() {
        mRecyclerView!!.setHasFixedSize(true)
        val columnCount = resources.getInteger(R.integer.full_width_grid_column_count)
        val gridLayoutManager = GridLayoutManager(activity, columnCount)
        gridLayoutManager.spanSizeLookup = mAdapter!!.newSpanSizeLookup(columnCount)
        mRecyclerView!!.layoutManager = gridLayoutManager
        val dividerSpacing = resources.getDimensionPixelSize(R.dimen.card_view_item_divider)
        val itemDecoration = GridSpacingItemDecoration(columnCount, dividerSpacing, true)
        mRecyclerView!!.addItemDecoration(itemDecoration)
        mRecyclerView!!.itemAnimator = DefaultItemAnimator()
        // Attaches the drag handling defined in ItemTouchCallback; it also hides the add-trip
        // button during a drag and shows it again afterwards.
        ItemTouchHelper(ItemTouchCallback()).attachToRecyclerView(mRecyclerView)
        mSwipeRefreshLayout = findViewById(R.id.TripPlannerStartFragment_SwipeRefreshLayout) as SwipeRefreshLayout?
        val swipeToRefreshColors = intArrayOf(
                ContextCompat.getColor(activity!!, R.color.color_accent),
        )
        mSwipeRefreshLayout!!.setColorSchemeColors(*swipeToRefreshColors)
        mSwipeRefreshLayout!!.setOnRefreshListener(this)
        // Pull-to-refresh triggers a sync, so it is turned on only when trip sync is enabled in
        // resources.
        mSwipeRefreshLayout!!.isEnabled = resources.getBoolean(R.bool.enable_trip_sync)
    }

    /**
     * Switches between the grid and the empty message according to the adapter's contents,
     * optionally with a fade and a scroll to the last card. It does nothing once the view is gone,
     * since events can arrive after onDestroyView.
     */
    private fun showPlaceLists(animate: Boolean,
                               scrollToBottom: Boolean) {
        if (isViewDestroyed) {
            return
        }
        // Rebuilds the options menu so shouldShowMap is checked against the new data.
        activity!!.invalidateOptionsMenu()
        // The adapter is attached lazily, on the first display, so the grid stays unbound until
        // data exists.
        if (mRecyclerView!!.adapter !== mAdapter) {
            mRecyclerView!!.adapter = mAdapter
        }
        val isEmpty = mAdapter!!.isEmpty()
        val toShow = if (isEmpty) mEmptyMessage else mRecyclerView
        val toHide = if (isEmpty) mRecyclerView else mEmptyMessage
        mAdapter!!.notifyDataSetChanged()
        toShow!!.visibility = View.VISIBLE
        toHide!!.visibility = View.GONE
        // The hidden view is also set fully transparent, so a later switch back starts from alpha
        // 0.
        toHide.alpha = 0f
        if (animate) {
            toShow.alpha = 0f
            // The fade-in waits 300 ms and then runs for 300 ms, so the shown view appears about
            // 0.6 s after this call.
            toShow.postDelayed({
                toShow.animate()
                        .alpha(1f)
                        .setInterpolator(mInterpolator)
                        .setDuration(300)
                        .start()
            }, 300)
        } else {
            toShow.alpha = 1f
        }
        mLoadingProgress!!.visibility = View.GONE
        if (scrollToBottom) {
            if (!mAdapter!!.isEmpty) {
                // We request to scroll in on a View next "layout completion cycle" to
                // make sure we scroll after everything in the RecyclerView has laid-out and we have
                // the full item set.
                mRecyclerView!!.post { mRecyclerView!!.smoothScrollToPosition(mAdapter!!.itemCount - 1) }
            }
        }
        // The add-trip button is revealed only once. If it is not visible yet, it appears only on
        // the animated path, which is the first display for a view.
        if (mFabAddTrip!!.visibility == View.VISIBLE) {
            return  // Already shown.
        }
        if (animate) {
            animateShowFabAddTrip()
        }
    }

    @SuppressLint("NewApi")
    private fun animateHideFabAddTrip() {
        // Posted so that the size is read after any pending layout. For a 56×56 button, the circle
        // is centred at (28, 28) with a radius of 56, which is the larger side.
        mFabAddTrip!!.post {
            val viewRect = Rect()
            mFabAddTrip!!.getGlobalVisibleRect(viewRect)
            val circularReveal = ViewHelper.createCircularRevealWithFadeFallback(mFabAddTrip,
                    false,  // Hide
                    viewRect.width() / 2,
                    viewRect.height() / 2,
                    viewRect.width().coerceAtLeast(viewRect.height()).toFloat(),
                    300)
            circularReveal.start()
        }
    }

    /**
     * Sets the button VISIBLE first and starts the reveal in the next pre-draw pass, when the
     * button has been laid out and its visible rect is valid.
     */
    private fun animateShowFabAddTrip() {
        mFabAddTrip!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            @SuppressLint("NewApi")
            override fun onPreDraw(): Boolean {
                // Removes itself so the reveal runs only once; returning false skips drawing that
                // frame, so the button does not flash at full size before the reveal starts.
                mFabAddTrip!!.viewTreeObserver.removeOnPreDrawListener(this)
                val viewRect = Rect()
                mFabAddTrip!!.getGlobalVisibleRect(viewRect)
                val circularReveal = ViewHelper.createCircularRevealWithFadeFallback(mFabAddTrip,
                        true,  // Show
                        viewRect.width() / 2,
                        viewRect.height() / 2,
                        viewRect.width().coerceAtLeast(viewRect.height()).toFloat(),
                        300)
                circularReveal.start()
                return false
            }
        })
        mFabAddTrip!!.visibility = View.VISIBLE
    }

    /**
     * Synchronized together with the volatile field, so a value written here is seen by any thread
     * that reads it.
     */
    @Synchronized
    private fun setInitialLoadingCompleted(initialLoadingCompleted: Boolean) {
        mInitialLoadingCompleted = initialLoadingCompleted
    }

    /**
     * Pull-to-refresh starts a sync, not a plain reload. It needs a network connection and a
     * signed-in user; otherwise it stops the spinner at once.
     */
    override fun onRefresh() {
        AnalyticsManager.getInstance().logTripPlannerPulledToRefresh()
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            mSwipeRefreshLayout!!.isRefreshing = false
            return
        }
        // A user who is not signed in is sent to the account intro instead, with the slides
        // ordered for trip sync.
        if (UserAccountManager.getInstance().signedInUserId == 0L) {
            val intent = AccountActivity.newIntroIntent(activity,
                    resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync))
            startActivity(intent)
            mSwipeRefreshLayout!!.isRefreshing = false
            return
        }
        // The spinner keeps running and the orientation stays locked until a
        // TripSyncSuccessfulEvent or TripSyncFailedEvent arrives.
        mSwipeRefreshLayout!!.isRefreshing = true
        ActivityHelper.lockOrientation(activity)
        TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().signedInUserId, false, applicationContext, language, false, mGuide.guideId)
    }

    /**
     * Reloads the lists even when the fragment is not visible, but shows an error only to a user
     * who can see it.
     */
    fun onEventMainThread(event: TripSyncFailedEvent) {
        mSwipeRefreshLayout!!.isRefreshing = false
        ActivityHelper.unlockOrientation(activity)
        // Call this first to update trip list to the state it was before all the
        // failed sync attempts. Otherwise e.g. movements of places between lists would
        // be too confusing.
        loadPlaceListsAsync()
        if (!isVisibleToUser()) {
            return
        }
        // Inform user.
        val errorMessage = event.errorMessage
        // Without a message from the sync, a generic toast is shown; otherwise the message goes
        // into an info dialog.
        if (errorMessage == null) {
            showGenericErrorToast()
        } else {
            val dialogFragment = dialogManager.buildInfo(getString(R.string.common_info),
                    errorMessage)
            // Redirect user to the hub on error code 1001.
            if (event.errorCode == 1001) {
                // For error code 1001, the orientation stays locked while the dialog is open.
                // Dismissing it restarts MainActivity as a new task and posts a sticky event that
                // selects the hub page.
                ActivityHelper.lockOrientation(activity)
                dialogFragment.setOnDismissListener {
                    ActivityHelper.unlockOrientation(activity)
                    val intent = Intent(activity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    activity!!.startActivity(intent)
                    EventBus.getDefault().postSticky(MainActivity.StartScreenPageSelectedEvent.HUB_PAGE_INSTANCE)
                }
            }
            dialogManager.show(dialogFragment)
        }
    }

    /**
     * On success, the lists are reloaded from local data; the spinner is stopped later, in the
     * card-models handler.
     */
    fun onEventMainThread(event: TripSyncSuccessfulEvent) {
        ActivityHelper.unlockOrientation(activity)
        loadPlaceListsAsync()
    }

    override val contentViewResourceId: Int
        get() = R.layout.fragment_trip_planner_start

    /**
     * Handles drag reordering of list cards. Cards and mPlaceLists are moved together during the
     * drag, and when it is dropped, new sequence numbers are worked out, saved in the background
     * and applied to the local models.
     */
    private inner class ItemTouchCallback : ItemTouchHelper.Callback() {
        /**
         * Set by onMove and cleared after a completed reorder, so dropping a card without moving
         * it writes nothing.
         */
        private var mMoved = false

        /**
         * Adapter positions of the dragged card when the drag started and after its latest move.
         */
        private var mDragStartPositionCard = 0

        private var mDragEndPositionCard = 0

        /**
         * Indexes in mPlaceLists that match the card positions above; the sequence update after
         * the drop uses these, not the card positions.
         */
        private var mDragStartPositionPlaceList = 0

        private var mDragEndPositionPlaceList = 0

        /**
         * List cards can be dragged in all four directions, and swiping is turned off by passing 0
         * as the swipe flags. Header cards cannot be dragged at all.
         */
        override fun getMovementFlags(recyclerView: RecyclerView,
                                      viewHolder: RecyclerView.ViewHolder): Int {
            // Only place list cards can be dragged.
            return if (viewHolder is PlaceListGridCardModelAdapter.PlaceListCardViewHolder) {
                // Grid cards can move sideways as well as up and down, so START and END are
                // included along with UP and DOWN.
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0)
            } else {
                0
            }
        }

        /**
         * Called for each step of a drag. It moves the list in mPlaceLists and the card in the
         * adapter to the target's position, so the list order keeps matching the card order.
         */
        override fun onMove(recyclerView: RecyclerView,
                            viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            if (target !is PlaceListGridCardModelAdapter.PlaceListCardViewHolder) {
                // As we have disabled movement flags for all but place list cards, there should
                // be no other holders than place list ones that should move.
                return false
            }
            // The list index is found from the card's id rather than its adapter position, because
            // header cards shift card positions compared with list positions.
            var listId = (mAdapter!!.getItem(viewHolder.adapterPosition) as PlaceListCardModel).id
            val iDragStartPositionPlaceList = getPlaceListPosition(listId)
            mDragEndPositionCard = target.getAdapterPosition()
            listId = (mAdapter!!.getItem(mDragEndPositionCard) as PlaceListCardModel).id
            mDragEndPositionPlaceList = getPlaceListPosition(listId)
            // Moves the list inside mPlaceLists to the target's list index, the same move as the
            // card move below.
            mPlaceLists!!.add(mDragEndPositionPlaceList, mPlaceLists!!.removeAt(iDragStartPositionPlaceList))
            mAdapter!!.dataSource.add(mDragEndPositionCard, mAdapter!!.dataSource.removeAt(viewHolder.adapterPosition))
            mAdapter!!.notifyItemMoved(viewHolder.adapterPosition, mDragEndPositionCard)
            // Records that at least one move happened in this drag.
            mMoved = true
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder,
                              direction: Int) {
            // Not used.
        }

        /**
         * DRAG start records where the drag began and hides the button. A later state change after
         * a real move saves the new order, and every non-DRAG change shows the button again.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?,
                                       actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // The early return keeps the button hidden for the whole drag.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // Hide the FAB for a clutter-free experience.
                animateHideFabAddTrip()
                mDragStartPositionCard = viewHolder!!.adapterPosition
                val listId = (mAdapter!!.getItem(mDragStartPositionCard) as PlaceListCardModel).id
                mDragStartPositionPlaceList = getPlaceListPosition(listId)
                return
            } else if (mMoved && mPlaceLists!!.size > 1 && actionState == ItemTouchHelper.ACTION_STATE_IDLE && mDragStartPositionCard != mDragEndPositionCard) {
                // Example of moving up: the sequences of A, B, C, D are [1, 2, 3, 4], and D is
                // dragged from index 3 to index 1, giving [A, D, B, C]. Then toSequenceList is D
                // (4), otherList is B (2), and the range is 2..3. So B becomes 3, C becomes 4, and
                // D takes 2.
                mMoved = false
                // Dragging ended, update sequence numbers and store in DB.
                val movedUp = mDragEndPositionPlaceList - mDragStartPositionPlaceList < 0
                // The moved list now sits at the drop index in mPlaceLists, after onMove.
                val toSequenceList = mPlaceLists!![mDragEndPositionPlaceList]
                val toSequenceListId = toSequenceList.placeListId
                mUnsyncedPlaceListIds!!.add(toSequenceListId)
                val toSequenceListSequence = toSequenceList.sequence
                // Needs more than one list, which the condition above checks, so that a neighbour
                // exists on the correct side of the drop index.
                val otherList = mPlaceLists!![mDragEndPositionPlaceList + if (movedUp) 1 else -1]
                val otherListSequence = otherList.sequence
                // Example of moving down: [A, B, C, D] = [1, 2, 3, 4], with A dragged from index 0
                // to index 2, giving [B, C, A, D]. The neighbour is C (3), so the range is 2..3. B
                // becomes 1, C becomes 2, and A takes 3.
                val fromSequence = if (movedUp) otherListSequence else toSequenceListSequence + 1
                // The background task receives the same range and direction, so the stored
                // sequences match the local ones changed below.
                val toSequence = if (movedUp) toSequenceListSequence - 1 else otherListSequence
                // Update lists in DB in background.
                UpdatePlaceListSequenceAfterReorderTask(mGuide.guideId,
                        UserAccountManager.getInstance().signedInUserId, toSequenceListId, fromSequence, toSequence, movedUp)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // Update sequences in our local model.
                var placeListSet = mPlaceLists as List<PlaceList>
                // The hidden My Pins list keeps a sequence even though it is not shown, so it is
                // included in the shift; otherwise two lists could end up with the same number.
                if (mHiddenMyPinsList != null) {
                    // Include hidden My Pins in modifications the same as for the visible lists.
                    val placeLists: MutableList<PlaceList> = ArrayList()
                    placeLists.addAll(mPlaceLists!!)
                    placeLists.add(mHiddenMyPinsList!!)
                    Collections.sort(placeLists, mPlaceListSequenceComparator)
                    placeListSet = placeLists
                }
                // Every list whose sequence is inside the range is shifted by one, away from the
                // moved list, and marked unsynced.
                for (placeList in placeListSet) {
                    val placeListSequence = placeList.sequence
                    // The moved list's own old sequence lies outside the range, so it is not
                    // shifted here and is set on its own just below.
                    if (fromSequence <= placeListSequence && toSequence >= placeListSequence) {
                        placeList.sequence = placeListSequence + if (movedUp) 1 else -1
                        mUnsyncedPlaceListIds!!.add(placeList.placeListId)
                    }
                }
                // The moved list takes the neighbour's old sequence, which is now free after the
                // shift.
                toSequenceList.sequence = otherListSequence
                // Update the sync state of the cards.
                val adapter = mAdapter
                val adapterDataSet = adapter!!.dataSource
                val currentUserId = UserAccountManager.getInstance().signedInUserId
                // Each list card takes its sync state from mUnsyncedPlaceListIds, so the lists
                // just changed show as needing a sync.
                for (listCardModel in adapterDataSet) {
                    if (listCardModel !is PlaceListCardModel) {
                        continue
                    }
                    val needsSync = mUnsyncedPlaceListIds!!.contains(listCardModel.getId())
                    val placeListSyncState = TripPlannerDecorationHelper.getPlaceListSyncState(needsSync,
                            currentUserId)
                    listCardModel.setPlaceListSyncState(placeListSyncState)
                }
                // A full refresh is used because any number of cards can have a changed sync
                // state.
                adapter.notifyDataSetChanged()
                TwLog.i(javaClass, "PlaceLists after reorder:\n" + StringUtils.join(placeListSet, '\n'))
            }
            // Show FAB again.
            animateShowFabAddTrip()
        }

        /**
         * Makes the card under the finger slightly transparent while it is dragged, and restores
         * it fully opaque after release.
         */
        override fun onChildDraw(c: Canvas,
                                 recyclerView: RecyclerView,
                                 viewHolder: RecyclerView.ViewHolder,
                                 dX: Float,
                                 dY: Float,
                                 actionState: Int,
                                 isCurrentlyActive: Boolean) {
            val view = viewHolder.itemView
            view.alpha = if (isCurrentlyActive) .85f else 1f
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    /**
     * KEY_GUIDE is the bundle key used both by newInstance and by the mGuide lookup.
     */
    companion object {
        const val KEY_GUIDE: String = "KEY_GUIDE"
        /**
         * Tag given to the header card that shows the last sync time or a sync error.
         */
        const val TEXT_CARD_TAG_LAST_SYNCED: String = "LAST_SYNCED"

        /**
         * Stores the guide as a Serializable in the arguments, where mGuide looks for it when no
         * saved state holds one.
         */
        @JvmStatic
        internal fun newInstance(guide: Guide?): TripPlannerStartFragment {
            // A null guide is rejected at once; mGuide could not be read later without one.
            guide ?: throw IllegalArgumentException("Guide must not be null!")
            val fragment = TripPlannerStartFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_GUIDE, guide)
            fragment.arguments = bundle
            return fragment
        }
    }
}

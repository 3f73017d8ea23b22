/*
 * Shows one tour as a page of the place-detail pager: the guide, the limited-mode flag and the
 * detail item come from saved state or fragment arguments, and the tour itself is read from the
 * core database. refreshList does the lookups on an IO coroutine, builds an ordered list of row
 * items, then on the main thread hands them to the plugin adapter, creates the trip panel once,
 * starts the cover image load once and rebuilds the options menu. The manage-trips menu action
 * either opens the trip panel as a bottom sheet through the page container or asks the guide
 * update helper to run. The added-to-trip count is recomputed in the background whenever the list
 * refreshes or the trip panel reports a change, and it reaches the toolbar badge through a menu
 * rebuild.
 */
package com.garsavex.activities.placedetail.tour

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.gallery.GalleryActivity
import com.garsavex.activities.gallery.GalleryImage
import com.garsavex.activities.placedetail.PlaceDetailBottomSheetSpec
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.placedetail.PlaceDetailPage
import com.garsavex.activities.placedetail.PlaceDetailPageContainer
import com.garsavex.activities.placedetail.PlaceHeaderItem
import com.garsavex.activities.placedetail.PlaceHeaderItemPlugin
import com.garsavex.activities.tripplanner.TourPlaceListItemProvider
import com.garsavex.activities.tripplanner.TripManagementPanel
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AbTestConfig
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.analytics.TourEventLabel
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.extensions.android.context.dpToPx
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.FormFactor
import com.garsavex.helpers.GuideUpdateHelper
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.image.PhotoManager
import com.garsavex.models.DeviceInfo
import com.garsavex.models.Guide
import com.garsavex.models.Language
import com.garsavex.models.Tour
import com.garsavex.models.TourProvider
import com.garsavex.view.BadgedIconView
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalFullBleedDividerPlugin
import com.garsavex.view.VerticalInsetDivider
import com.garsavex.view.VerticalInsetDividerPlugin
import com.garsavex.view.VerticalSpaceItemPlugin

import java.util.concurrent.Callable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tour detail view
 */
class TourDetailFragment : AbstractFragment(), PlaceDetailPage {
    override val contentViewResourceId: Int = R.layout.fragment_tour_detail

    private lateinit var pageContainer: PlaceDetailPageContainer
    private lateinit var updateHelper: GuideUpdateHelper

    /**
     * Saved state is checked before the arguments under the key "GUIDE"; if neither holds a Guide,
     * the first access throws NullPointerException.
     */
    internal val guide: Guide by lifecycleAwareLazy(lifecycle) {
        (if (savedInstanceState?.containsKey("GUIDE") == true) savedInstanceState!!["GUIDE"]
        else arguments?.get("GUIDE")) as Guide?
                ?: throw NullPointerException()
    }

    /**
     * Read the same way as guide, and it must be present. When true, onCreateOptionsMenu removes
     * the manage-trips action.
     */
    private val limitedMode: Boolean by lifecycleAwareLazy(lifecycle) {
        (if (savedInstanceState?.containsKey("KEY_LIMITED_MODE") == true) savedInstanceState!!["KEY_LIMITED_MODE"]
        else arguments?.get("KEY_LIMITED_MODE")) as Boolean? ?: throw NullPointerException()
    }

    /**
     * Each row type that refreshList emits has a plugin here: title, availability, description,
     * header, info and both divider kinds. Only the title and availability rows get click
     * callbacks. Building the adapter needs an attached activity.
     */
    internal val adapter: RecyclerViewItemPluginAdapter by lifecycleAwareLazy(lifecycle) {
        RecyclerViewItemPluginAdapter(
            activity ?: throw NullPointerException(),
            *arrayOf(
                TourTitleItemPlugin(::onTitleClick),
                TourAvailabilityItemPlugin(::onAvailabilityClick),
                TourDescriptionItemPlugin(),
                PlaceHeaderItemPlugin(),
                TourInfoItemPlugin(),
                VerticalFullBleedDividerPlugin(),
                VerticalSpaceItemPlugin(),
                VerticalInsetDividerPlugin(),
                PlaceHeaderItemPlugin()
            )
        )
    }

    /**
     * Looked up in the fragment's view, so it can only be touched after onCreateView;
     * onViewCreated is the first place that uses it.
     */
    private val recyclerView: RecyclerView by lifecycleAwareLazy(lifecycle) {
        (view?.findViewById<RecyclerView>(R.id.recycler_view) ?: throw NullPointerException()).apply {
            layoutManager = LinearLayoutManager(activity)
        }
    }

    /**
     * Stays visible while the adapter has no rows, which is the case whenever no tour could be
     * found.
     */
    internal val loadingIndicator: ProgressBar by lifecycleAwareLazy(lifecycle) {
        view?.findViewById<ProgressBar>(R.id.loading_indicator) ?: throw NullPointerException()
    }

    /**
     * Fills the whole header and crops the image to it, so the aspect ratio is kept.
     */
    private val coverImage: ImageView by lifecycleAwareLazy(lifecycle) {
        ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    /**
     * Centered over the image and hidden by the Glide listener on both success and failure.
     */
    private val coverImageLoadingIndicator: ProgressBar by lifecycleAwareLazy(lifecycle) {
        ProgressBar(context).apply {
            isIndeterminate = true
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        }
    }

    /**
     * Added last to the header, so it is drawn above the image and spinner and receives the taps
     * that open the gallery.
     */
    private val coverImageSelector: View by lifecycleAwareLazy(lifecycle) {
        View(context).apply {
            setBackgroundResource(R.drawable.selector_overlay_dark)
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setOnClickListener { onCoverImageClick() }
        }
    }

    /**
     * The order of addView sets the drawing order: image at the bottom, spinner above it,
     * clickable overlay on top. The pager takes this frame through getHeaderView.
     */
    private val coverImageHeader: FrameLayout by lifecycleAwareLazy(lifecycle) {
        FrameLayout(context ?: throw NullPointerException()).apply {
            addView(coverImage)
            addView(coverImageLoadingIndicator)
            addView(coverImageSelector)
        }
    }

    /**
     * Tour related information and triggers.
     */
    @JvmField
    internal var tour: Tour? = null
    /**
     * Both tourDetailItem and tour are filled in on the first refresh and reused afterwards, so
     * later refreshes skip the bundle read and the database query.
     */
    @JvmField
    internal var tourDetailItem: TourPlaceDetailItem? = null
    /**
     * Created at most once, on the first refresh that finds a non-placeholder tour; the null check
     * in refreshList keeps it from being built again.
     */
    internal var tripPanel: TripManagementPanel? = null
    @JvmField
    internal var addedToTripCount: Int = 0
    /**
     * Keeps the cover image from being requested again on later refreshes.
     */
    internal var imageLoadingStarted = false

    /**
     * Inflated with the content view as parent only to get layout params, and not attached. The
     * same view is the trip panel's root and the bottom sheet's content.
     */
    internal val tripPanelView: ViewGroup by lifecycleAwareLazy(lifecycle) {
        (layoutInflater.inflate(R.layout.place_detail_trip_management_bottom_sheet, mContentView as ViewGroup, false)
                ?: throw TypeCastException("null cannot be cast to non-null type android.view.ViewGroup")) as ViewGroup
    }

    /**
     * Options menu participation is enabled here so that onCreateOptionsMenu runs for the
     * manage-trips action.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // The callable returns the negation of toursHaveIdAndProvider for this guide's id and
        // language, read from the guide's own database. The helper holds the outdated-tours
        // warning and button texts; tryUpdate is reached from the menu when no real tour is
        // loaded.
        updateHelper = GuideUpdateHelper(
            guide,
            activity as AbstractFragmentActivity?,
            Callable {
                val tourIDs = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
                    .factDao.toursHaveIdAndProvider(guide.guideId, guide.language)
                tourIDs.not()
            },
            getString(R.string.outdated_guide_tours_warning),
            getString(R.string.data_mgmt_download_btn_update),
            getString(R.string.dialog_no_thanks),
            null,
            true
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is attached before the first refresh, so the rows delivered later on the
        // main thread land in an adapter the list already shows.
        recyclerView.adapter = adapter

        refreshList()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can change before the fragment is attached, when there is no activity to log
        // against.
        if (!isAdded) return

        if (isVisibleToUser) {
            AnalyticsManager.getInstance().logScreenView(StaticScreenView.TOUR_DETAIL, activity)
        }
    }

    override fun onStart() {
        super.onStart()

        // Pages that are not visible are neither refreshed nor logged on start. Because tour and
        // tourDetailItem are cached, a refresh after the first one only rebuilds rows and restarts
        // the count lookup.
        if (userVisibleHint) {
            refreshList()

            AnalyticsManager.getInstance().logScreenView(StaticScreenView.TOUR_DETAIL, activity)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_tour_detail, menu)

        val item = menu.findItem(R.id.action_manage_trips)
        // Either condition drops the action entirely. Otherwise the badge view is bound to the
        // item, and its badge reflects the latest addedToTripCount each time the menu is rebuilt.
        if (limitedMode || !resources.getBoolean(R.bool.add_tours_to_trip_enabled)) {
            menu.removeItem(R.id.action_manage_trips)
        } else {
            (item?.actionView as BadgedIconView?)?.apply {
                showBadge = addedToTripCount > 0
                bind(item, this@TourDetailFragment)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The override treats a null item as an error instead of passing it on to super.
        if (item == null) throw NullPointerException()

        return when (item.itemId) {
            R.id.action_manage_trips -> {
                // A placeholder tour, or no tour at all, cannot be added to a trip, so the update
                // helper is tried instead. setPlaceDetailPager must have been called first, or
                // reading the lateinit pageContainer throws.
                if (tour != null && tour?.provider != TourProvider.PLACEHOLDER_LOCAL_TOURS) {
                    pageContainer.showBottomSheet(
                        PlaceDetailBottomSheetSpec(
                            tripPanelView,
                            tripPanelView
                        ), this
                    )
                } else {
                    updateHelper.tryUpdate()
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The whole refresh runs on GlobalScope, so it is not cancelled with the fragment; each stage
     * rechecks isViewDestroyed and isAdded instead.
     */
    private fun refreshList() = GlobalScope.launch(Dispatchers.IO) {
        // Prevent unnecessary background querying
        if (isViewDestroyed || !isAdded) return@launch

        val context = applicationContext ?: throw NullPointerException()
        val language = language
        tourDetailItem = tourDetailItem ?: getTourDetailItem()
        // With no detail item the id becomes empty, and getTour returns null for that without
        // touching the database.
        tour = if (tour == null) getTour(tourDetailItem?.fullTourId ?: "", language) else tour

        val items = ArrayList<Any>()

        // The fixed part of the list is title, divider, availability, divider, description,
        // divider. An optional info section follows, and a closing divider ends the list. With no
        // tour the list stays empty.
        tour?.let { tour ->
            items.add(
                TourTitleItem(
                    tour.name,
                    tour.url ?: "",
                    tour.rating,
                    tour.ratingCount,
                    tour.isHighlight,
                    tour.provider
                )
            )
            items.add(VerticalFullBleedDivider())
            items.add(TourAvailabilityItem(tour.url ?: "", tour.priceEuros, tour.provider))
            items.add(VerticalFullBleedDivider())
            items.add(TourDescriptionItem(tour.description, tour.provider))
            items.add(VerticalFullBleedDivider())

            val duration = tour.durationSeconds
            val category = tour.category
            val availableLanguages = tour.availableLanguages
            // The info header appears only if at least one of the three facts exists. For example,
            // duration 3600 with category "Walking" and a blank language list gives a header, a
            // ticket row, an inset divider and a time row.
            if (duration > 0 || !category.isNullOrBlank() || !availableLanguages.isNullOrBlank()) {
                items.add(PlaceHeaderItem(context.getString(R.string.dialog_info_title)))

                val infoItems = ArrayList<TourInfoItem>()
                // The inset is three regular paddings plus 24dp in pixels. With a 16px padding and
                // a density of 2, that is 48 + 48 = 96px.
                val insetPx = context.dimensionPx(R.dimen.padding_regular) * 3 +
                        context.dpToPx(24f)
                if (!category.isNullOrBlank()) {
                    infoItems.add(TourInfoItem(R.drawable.ic_ticket_white_24dp, category))
                }
                if (tour.durationSeconds > 0) {
                    infoItems.add(
                        TourInfoItem(
                            R.drawable.ic_access_time_black_24dp,
                            DecorationHelper.getDurationText(context.resources, tour.durationSeconds, false, false)
                        )
                    )
                }

                if (!availableLanguages.isNullOrBlank()) {
                    infoItems.add(
                        TourInfoItem(R.drawable.baseline_language_black_24, availableLanguages)
                    )
                }

                // Dividers go only between info rows, never before the first one, so n rows get n
                // − 1 dividers.
                infoItems.forEachIndexed { index, item ->
                    if (index > 0) {
                        items.add(VerticalInsetDivider(insetPx))
                    }
                    items.add(item)
                }
            }

            items.add(VerticalFullBleedDivider())
        }

        GlobalScope.launch(Dispatchers.Main) {
            // The view may have been destroyed while the IO work ran, so the check is repeated
            // before any view is touched.
            if (isViewDestroyed || !isAdded) return@launch

            // An empty list means no tour, so the spinner keeps showing instead of a blank page.
            loadingIndicator.visibility = if (items.isNotEmpty()) GONE else VISIBLE
            // Every refresh also starts a new background count lookup, which rebuilds the menu
            // when it finishes.
            onAddedToTripCountChange()
            adapter.setData(items)
            adapter.notifyDataSetChanged()

            tour?.let { tour ->
                if (tour.provider != TourProvider.PLACEHOLDER_LOCAL_TOURS && tripPanel == null) {
                    val predicate = PlaceTourPredicate(tour.fullTourId)
                    val provider = TourPlaceListItemProvider(tour.fullTourId, language)

                    tripPanel = TripManagementPanel(
                        guide,
                        predicate,
                        provider,
                        tripPanelView,
                        Runnable { onAddedToTripCountChange() }
                    )
                    // The shadows are hidden, and the panel's list is stretched to match its
                    // parent with nested scrolling on, so the list fills the panel and scrolls
                    // inside the bottom sheet.
                    tripPanelView.findViewById<View>(R.id.shadow1)?.visibility = GONE
                    tripPanelView.findViewById<View>(R.id.shadow2)?.visibility = GONE
                    with(tripPanelView.findViewById<RecyclerView>(R.id.recycler_view)) {
                        layoutParams.height = MATCH_PARENT
                        requestLayout()
                        isNestedScrollingEnabled = true
                    }
                    tripPanel?.show()
                }

                // The flag is set before loadImage is called, so a later refresh cannot start a
                // second request for the same header.
                if (!imageLoadingStarted && !tour.imageUrl.isNullOrBlank()) {
                    imageLoadingStarted = true
                    loadImage(tour.imageUrl!!)
                }
            }

            // The menu is rebuilt so the manage-trips action and badge reflect the tour that has
            // now been loaded.
            if (userVisibleHint) activity!!.invalidateOptionsMenu()
        }
    }

    /**
     * The raw URL is turned into the standard card image format through PhotoManager, with an
     * error placeholder and a cross-fade. Both listener callbacks return false, which lets Glide
     * still put the result or the error drawable into coverImage; they only hide the spinner while
     * the fragment is still alive.
     */
    internal fun loadImage(url: String) {
        Glide.with(coverImage)
            .load(
                PhotoManager.getFormattedExternalImageUrl(
                    AppState.getInstance().localizedAppContext,
                    url,
                    PhotoManager.getInstance().standardCardImageFormat
                )
            )
            .apply(
                RequestOptions()
                    .error(R.drawable.placeholder_photo_white_48dp)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    if (!isViewDestroyed && isAdded) {
                        coverImageLoadingIndicator.visibility = GONE
                    }
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    if (!isViewDestroyed && isAdded) {
                        coverImageLoadingIndicator.visibility = GONE
                    }
                    return false
                }
            })
            .into(coverImage)
    }

    /**
     * An empty id returns null at once; any other id is looked up in the core database for the
     * given language.
     */
    internal fun getTour(tourId: String, language: Language): Tour? {
        if (tourId.isEmpty()) return null

        return DBHelperFactory.getHelper(DatabaseType.CORE)
            .tourDao
            .find(tourId, language)
    }

    /**
     * Saved state wins over the arguments. A missing item throws NullPointerException, while an
     * item whose data is not a TourPlaceDetailItem gives null through the safe cast.
     */
    internal fun getTourDetailItem(): TourPlaceDetailItem? = (when {
        savedInstanceState?.containsKey("FRAGMENT_PLACE_DETAIL_ITEM") == true -> {
            savedInstanceState!!["FRAGMENT_PLACE_DETAIL_ITEM"] as PlaceDetailItem<*>?
        }
        arguments != null -> {
            arguments?.get("FRAGMENT_PLACE_DETAIL_ITEM") as PlaceDetailItem<*>?
        }
        else -> null
    } ?: throw NullPointerException()).data as? TourPlaceDetailItem

    /**
     * A blank URL only shows an error toast. Otherwise the click is logged, and when an event
     * label exists the booking source is filled into the URL first. The reviews anchor is appended
     * after that, so URL "u" from GET_YOUR_GUIDE opens "u/#customer-reviews".
     */
    internal fun onTitleClick(item: TourTitleItem) {
        if (item.url.isBlank()) {
            showGenericErrorToast()
            return
        }

        AnalyticsManager.getInstance().logTourBookingClicked(
            tourDetailItem?.eventLabel, guide, tour
        )

        startActivity(
            ActivityHelper.createExternalUrlIntent(formatReviewsUrl(
                if (tourDetailItem?.eventLabel == null) item.url else {
                    formatTourBookingUrl(
                        item.url, tourDetailItem!!.eventLabel,
                        context ?: throw NullPointerException(), language
                    )
                },
                item.provider))
        )
    }

    /**
     * Works like onTitleClick but appends the booking-assistant anchor, so URL "u" from
     * PLACEHOLDER_LOCAL_TOURS opens "u/#booking-assistant".
     */
    internal fun onAvailabilityClick(item: TourAvailabilityItem) {
        if (item.url.isBlank()) {
            showGenericErrorToast()
            return
        }

        AnalyticsManager.getInstance().logTourBookingClicked(
            tourDetailItem?.eventLabel, guide, tour
        )

        startActivity(
            ActivityHelper.createExternalUrlIntent(formatAvailabilityUrl(
                if (tourDetailItem?.eventLabel == null) item.url else {
                    formatTourBookingUrl(
                        item.url, tourDetailItem!!.eventLabel,
                        context ?: throw NullPointerException(), language
                    )
                },
                item.provider))
        )
    }

    /**
     * Only GET_YOUR_GUIDE and PLACEHOLDER_LOCAL_TOURS get a suffix; URLs from every other provider
     * are returned unchanged.
     */
    private fun formatReviewsUrl(url: String, provider: TourProvider): String {
        var formattedUrl = url
        when (provider) {
            TourProvider.GET_YOUR_GUIDE, TourProvider.PLACEHOLDER_LOCAL_TOURS -> {
                formattedUrl += "/#customer-reviews"
            }
            else -> {
            }
        }
        return formattedUrl
    }

    private fun formatAvailabilityUrl(url: String, provider: TourProvider): String {
        var formattedUrl = url
        when (provider) {
            TourProvider.GET_YOUR_GUIDE, TourProvider.PLACEHOLDER_LOCAL_TOURS -> {
                formattedUrl += "/#booking-assistant"
            }
            else -> {
            }
        }
        return formattedUrl
    }

    /**
     * Does nothing until a tour with a non-blank image URL is loaded; otherwise it opens the
     * gallery with that single image, titled with the tour name.
     */
    internal fun onCoverImageClick() {
        if (tour?.imageUrl.isNullOrBlank()) return

        startActivity(
            GalleryActivity.newIntent(
                GalleryImage(tour!!.imageUrl!!),
                tour!!.name,
                context
            )
        )
    }

    /**
     * Also passed to the trip panel as its change callback. The count is read on IO and assigned
     * back on the main thread, and the menu is rebuilt only if the page is still alive and
     * visible.
     */
    internal fun onAddedToTripCountChange() {
        if (isViewDestroyed || tour == null) return

        GlobalScope.launch(Dispatchers.Main) {
            addedToTripCount = withContext(Dispatchers.IO) {
                getAddedToTripCount(
                    tour!!.fullTourId,
                    guide.guideId,
                    UserAccountManager.getInstance().signedInUserId
                )
            }

            if (!isViewDestroyed && userVisibleHint) activity!!.invalidateOptionsMenu()
        }
    }

    /**
     * Counts for the tour, guide and signed-in user combination, all taken from
     * TripPlannerDataHelper.
     */
    internal fun getAddedToTripCount(fullTourId: String, guideId: Int, signedInUserId: Long): Int =
        TripPlannerDataHelper.determineAddedToTripCount(
            fullTourId,
            guideId,
            signedInUserId
        )

    /**
     * Must run before the manage-trips action is used, since that action reads pageContainer.
     */
    override fun setPlaceDetailPager(pageContainer: PlaceDetailPageContainer) {
        this.pageContainer = pageContainer
    }

    override fun getHeaderView(): FrameLayout = coverImageHeader

    override fun getFabIconResId(): Int? = null

    /**
     * Empty until the first refresh has loaded the tour.
     */
    override fun getTitle(): String = tour?.name ?: ""

    override fun onFabClick() {}

    /**
     * True once any row is set, which only happens when a tour was found.
     */
    override fun isDataLoaded(): Boolean = adapter.itemCount > 0

    override fun getBottomSheet(): PlaceDetailBottomSheetSpec? = null

    companion object {
        /**
         * The tracking value is the label, the source postfix string, "_language_", the language
         * and "_", then "tablet_" on tablets, then the active A/B tests joined as key_test_value
         * with "_". For example, label L, postfix P, language EN, a phone and tests {a→1, b→2}
         * give "LP_language_EN_a_test_1_b_test_2". StringUtils puts that value into the URL's
         * placeholder.
         */
        @JvmStatic
        fun formatTourBookingUrl(
            url: String,
            label: TourEventLabel?,
            context: Context,
            language: Language
        ): String = StringUtils.replaceTourLaunchedFromPlaceholder(
            url,
            "$label${context.getString(R.string.tour_booking_source_postfix)}_language_" +
                    "${language}_${if (DeviceInfo.getFormFactor() == FormFactor.TABLET) "tablet_" else ""}" +
                    AbTestConfig.get().activeTests.entries.joinToString("_") {
                        "${it.key}_test_${it.value}"
                    }
        )
    }
}

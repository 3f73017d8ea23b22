/*
 * Loads a guide place's data off the main thread and turns it into rows for a plugin-based list
 * and for a snapping image gallery. It reports the title, header, booking sheet and action icon to
 * its PlaceDetailPageContainer. Each list plugin gets a click wrapper that calls back into an
 * on…Click method here. Fields such as publishers, locationDetails and bannerItem keep the loaded
 * state between the load steps and the ad callbacks. Arguments are read from saved state first and
 * from the fragment arguments second. bookingSheet is assigned only while it is still null, so the
 * first booking sheet is the only one.
 */
package com.garsavex.activities.placedetail.poi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.account.User
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.gallery.AddPhotoItem
import com.garsavex.activities.gallery.DefaultCopyrightPresenter
import com.garsavex.activities.gallery.EmbeddedGalleryAddPhotoItemPlugin
import com.garsavex.activities.gallery.EmbeddedGalleryImageItemPlugin
import com.garsavex.activities.gallery.GalleryActivity
import com.garsavex.activities.gallery.GalleryImage
import com.garsavex.activities.gallery.GalleryItem
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.placedetail.MapSnapshotItem
import com.garsavex.activities.placedetail.MapSnapshotItemPlugin
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailBottomSheetSpec
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.placedetail.PlaceDetailPage
import com.garsavex.activities.placedetail.PlaceDetailPageContainer
import com.garsavex.activities.placedetail.PlaceElneViaItemPlugin
import com.garsavex.activities.placedetail.PlaceHeaderItemPlugin
import com.garsavex.activities.placedetail.poi.feedback.PoiFeedbackActivity
import com.garsavex.activities.tripplanner.TripManagementPanel
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.adapters.SimpleItemPlugin
import com.garsavex.ads.BannerAd
import com.garsavex.ads.SimpleBannerAdPresenter
import com.garsavex.analytics.AccommodationEventLabel
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.RestaurantEventLabel
import com.garsavex.analytics.StaticScreenView
import com.garsavex.analytics.TourEventLabel
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.toClipboard
import com.garsavex.helpers.AccommodationBookingHelper
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.PoiOverlayColorExtractor
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.image.PhotoManager
import com.garsavex.location.ElneViaAddress
import com.garsavex.location.LocationManager
import com.garsavex.map.GoogleMapsUniversalLinker
import com.garsavex.models.Affiliate
import com.garsavex.models.AffiliatePartner
import com.garsavex.models.Fact
import com.garsavex.models.FactType
import com.garsavex.models.Guide
import com.garsavex.models.LocationDetails
import com.garsavex.models.LocationMedia
import com.garsavex.models.LocationTypeGroupLabel
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.Publisher
import com.garsavex.models.ServerSideChapter
import com.garsavex.models.Tour
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.network.api.ImageFormat
import com.garsavex.network.api.ImageRequest
import com.garsavex.view.BadgedIconView
import com.garsavex.view.VerticalFullBleedDividerPlugin
import com.garsavex.view.VerticalInsetDividerPlugin
import com.garsavex.view.VerticalSpaceItemPlugin
import java.io.File
import java.sql.SQLException
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Detail page of a guide place (POI), shown as one page of PlaceDetailActivityB. Its list, loads,
 * clicks and review sending live in the PoiDetailFragmentB*, *Click and SendReview* files of this
 * package; this class holds their state and joins them.
 */
class PoiDetailFragmentB : AbstractFragment(), PlaceDetailPage {

    companion object {
        /**
         * Shared row objects for rows that carry no data. Plugins match them by class, so one
         * instance can appear in every page's list.
         */
        val ADD_REVIEW_ITEM = PoiAddReviewItem()
        internal val FEEDBACK_ITEM = PoiFeedbackItem()
        val GOOGLE_MAPS_LINK_ITEM = GoogleMapsLinkItem()
        /** Fact types shown as tappable contact rows (the ones ContactItemPlugin has icons for). */
        val ACTIONABLE_FACT_TYPES = setOf(FactType.ADDRESS.id, FactType.TELEPHONE.id, FactType.EMAIL.id, FactType.EXTERNAL_LINK.id)
        /** The fact shown under the title for places of a group; it is left out of the general facts. */
        val GROUP_SPECIFIC_TITLE_FACTS = mapOf(
                LocationTypeGroupLabel.GASTRONOMY to FactType.CUISINE,
                LocationTypeGroupLabel.ACCOMMODATIONS to FactType.CLASSIFICATION,
                LocationTypeGroupLabel.NIGHTLIFE to FactType.MUSIC_STYLES)
        /** Publishers whose text is shortened for guides that are not owned. */
        val PREMIUM_PUBLISHERS = setOf(Publisher.MARCO_POLO, Publisher.FODORS_TRAVEL)
        /**
         * Keeps the pending-review flag across recreation while the sign-in screen is in front.
         */
        private const val KEY_SEND_REVIEW_ON_START = "SEND_REVIEW_ON_START"
    }

    override val contentViewResourceId = R.layout.fragment_poi_detail_b

    /**
     * Set in setPlaceDetailPager. Because the field is lateinit, reading it before then throws,
     * which is why showBookingSheet checks isInitialized.
     */
    internal lateinit var pageContainer: PlaceDetailPageContainer
    /**
     * onCreate fills either this field or tripItemId from the page item. For a trip item, the
     * location id is resolved later through getTripItem and getLocationId, where 0 stands for
     * none.
     */
    internal var locationId = 0
    @JvmField internal var tripItemId: UUID? = null
    internal var tripItem: PlaceListItem? = null
    internal var addedToTripCount = 0
    internal var reviewCount = 0
    internal var poiDetail: PoiDetail? = null
    internal var locationDetails: LocationDetails? = null
    internal var publishers: Set<Publisher>? = null
    internal var mapSnapshotPath: String? = null
    internal var locationMedia: List<LocationMedia>? = null
    /**
     * Empty until the photos are loaded, so the gallery can be built before they are read.
     */
    internal var userPoiPhotos: List<File> = emptyList()
    internal var bannerItem: BannerAdItem? = null
    private var bannerPresenter: SimpleBannerAdPresenter? = null
    internal var tripPanel: TripManagementPanel? = null
    internal var photoUploadHelper: PoiPhotoUploadHelper? = null
    internal var sendReviewOnStart = false
    /**
     * Image size used for the requests of the embedded gallery.
     */
    internal val embeddedImageFormat = ImageFormat.F640
    private var bookingSheet: PlaceDetailBottomSheetSpec? = null

    /**
     * The guide is required: the !! throws if neither the saved state nor the arguments hold it.
     */
    internal val guide: Guide by lifecycleAwareLazy(lifecycle) { argument<Guide>(PlaceDetailActivity.KEY_GUIDE)!! }
    internal val parentChapter: ServerSideChapter? by lifecycleAwareLazy(lifecycle) { argument<ServerSideChapter>(PlaceDetailActivity.KEY_PARENT_CHAPTER) }
    internal val parentPlaceList: PlaceList? by lifecycleAwareLazy(lifecycle) { argument<PlaceList>(PlaceDetailActivity.KEY_PARENT_PLACE_LIST) }
    /**
     * A missing limited-mode flag means full mode, with the trips menu.
     */
    private val limitedMode: Boolean by lifecycleAwareLazy(lifecycle) { argument<Boolean>(PlaceDetailActivity.KEY_LIMITED_MODE) ?: false }

    /**
     * Built on first use. Every row type the list may hold needs its plugin here, and each click
     * wrapper receives this fragment to call back into. activity!! throws if the adapter is first
     * used while the fragment is detached.
     */
    internal val adapter by lifecycleAwareLazy(lifecycle) {
        RecyclerViewItemPluginAdapter(activity!!,
                PoiTitleItemPlugin(DecorationHelper.getDefaultDistanceFormatter(), TitleItemClick(this)),
                PoiRelatedTourPlugin(InlinePromotedTourClick(this)),
                PoiDescriptionItemPlugin(false, false, DescriptionItemClick(this), PublisherLogoClick(this)),
                PoiTagsItemPlugin(),
                TextFactItemPlugin(),
                ContactItemPlugin(ContactItemClick(this)),
                PlaceElneViaItemPlugin(true, ::onElneViaAddressClick),
                MapSnapshotItemPlugin(MapSnapshotClick(this)),
                ReviewItemPlugin(false, ReviewClick(this)),
                BannerAdItemPlugin(),
                PlaceHeaderItemPlugin(),
                VerticalFullBleedDividerPlugin(),
                VerticalInsetDividerPlugin(),
                VerticalSpaceItemPlugin(),
                SimpleItemPlugin(AccommodationAffiliate::class.java, R.layout.poi_detail_hotel_booking_bottom_sheet, true) { onInlineHotelClick(it.affiliate) },
                SimpleItemPlugin(PoiMastercardAcceptedItem::class.java, R.layout.poi_mastercard_accepted_item, true),
                SimpleItemPlugin(PoiFeedbackItem::class.java, R.layout.poi_feedback_item, true, FeedbackClick(this)),
                SimpleItemPlugin(PoiAddReviewItem::class.java, R.layout.poi_add_review_item, true, AddReviewClick(this)),
                SimpleItemPlugin(PublisherLogosItem::class.java, R.layout.poi_publisher_logos_item, true),
                SimpleItemPlugin(GoogleMapsLinkItem::class.java, R.layout.google_maps_link_item, true, GoogleMapsLinkClick(this)))
    }

    internal val galleryAdapter by lifecycleAwareLazy(lifecycle) {
        RecyclerViewItemPluginAdapter(activity!!,
                EmbeddedGalleryImageItemPlugin(ImageClick(this), ImageCopyrightClick(this)),
                EmbeddedGalleryAddPhotoItemPlugin(AddPhotoClick(this), ImageCopyrightClick(this)))
    }

    /** The gallery header: a horizontal pager of the place's images that snaps to one image. */
    internal val galleryPager by lifecycleAwareLazy(lifecycle) {
        // Fills the header container the activity provides. Snapping comes from the
        // PagerSnapHelper that snapDetector attaches.
        RecyclerView(context!!).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = galleryAdapter
            // attach both sets up snapping and starts listening for idle scrolls, so snapped
            // positions reach onSnap.
            snapDetector.attach(this)
        }
    }

    /**
     * Created together with the fragment, so it already exists when the lazy pager attaches it.
     */
    internal val snapDetector = SnapDetector { onSnap(it) }

    private val recyclerView by lifecycleAwareLazy(lifecycle) {
        // Uses a vertical linear layout; the adapter is set in onViewCreated.
        view!!.findViewById<RecyclerView>(R.id.recycler_view).apply { layoutManager = LinearLayoutManager(activity) }
    }

    internal val loadingIndicator: ProgressBar by lifecycleAwareLazy(lifecycle) { view!!.findViewById<ProgressBar>(R.id.loading_indicator) }

    internal val tripPanelView by lifecycleAwareLazy(lifecycle) {
        // Inflated against the content view only for its layout params, without attaching. The
        // activity's sheet container adds the view when the trip panel is shown.
        layoutInflater.inflate(R.layout.place_detail_trip_management_bottom_sheet, mContentView as ViewGroup, false) as ViewGroup
    }

    /**
     * Built on the first add-review click and reused every later time the sheet opens.
     */
    internal val addReviewView: View by lifecycleAwareLazy(lifecycle) { AddReviewViewFactory(this).invoke() }

    private fun <T> argument(key: String): T? {
        // Saved state takes precedence over the arguments key by key, and a key the saved state
        // lacks falls back to the arguments. For example, KEY_GUIDE present only in the arguments
        // returns the arguments' guide.
        val state = savedInstanceState
        @Suppress("UNCHECKED_CAST")
        return (if (state?.containsKey(key) == true) state.get(key) else arguments?.get(key)) as T?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // No saved state means a fresh page with no pending review.
        sendReviewOnStart = savedInstanceState?.getBoolean(KEY_SEND_REVIEW_ON_START) ?: false
        // The page's item holds either the location id or the id of a trip item of a location.
        when (val data = argument<PlaceDetailItem<*>>(PlaceDetailActivity.KEY_FRAGMENT_PLACE_DETAIL_ITEM)?.data) {
            is Int -> locationId = data
            is UUID -> tripItemId = data
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is attached before the first load starts.
        recyclerView.adapter = adapter
        // The presenter is created once per view. It receives a 15 000 ms value and hands each
        // loaded ad to onAdLoaded.
        bannerPresenter = SimpleBannerAdPresenter(activity, guide, null, false, false,
                15 * DateUtils.SECOND_IN_MILLIS, ::onAdLoaded)
        refreshList()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // photoUploadHelper adds its own state. It is null once the view is gone, and then nothing
        // is added.
        outState.putBoolean(KEY_SEND_REVIEW_ON_START, sendReviewOnStart)
        photoUploadHelper?.save(outState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The pager may set the hint before the fragment is attached; in that case nothing is
        // started.
        if (!isAdded) return
        if (isVisibleToUser) {
            // Ads rotate and the screen view is logged only for the page the user sees, so the
            // off-screen pages in the pager stay quiet.
            bannerPresenter?.startAdRotation()
            AnalyticsManager.getInstance().logScreenView(StaticScreenView.POI_DETAIL, activity)
        } else {
            bannerPresenter?.stopAdRotation()
        }
    }

    override fun onStart() {
        super.onStart()
        // Coming back to the screen restarts rotation only for the visible page.
        if (userVisibleHint) bannerPresenter?.startAdRotation()
    }

    override fun onStop() {
        // Rotation stops on every stop, whether the page is visible or not.
        bannerPresenter?.stopAdRotation()
        super.onStop()
    }

    override fun onDestroyView() {
        // The presenter is cleared and the view-bound helpers are dropped. Later callbacks find
        // them null and do nothing.
        bannerPresenter?.clear()
        tripPanel = null
        photoUploadHelper = null
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_poi_detail_b, menu)
        val tripsItem = menu.findItem(R.id.action_manage_trips)
        // Limited mode removes the trips action. Otherwise the badge shows while addedToTripCount
        // is above 0: a count of 1 shows it and 0 hides it.
        if (limitedMode) {
            menu.removeItem(R.id.action_manage_trips)
        } else {
            (tripsItem?.actionView as BadgedIconView?)?.apply {
                showBadge = addedToTripCount > 0
                bind(tripsItem, this@PoiDetailFragmentB)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?) = when (item!!.itemId) {
        R.id.action_manage_trips -> {
            // The trip panel goes into the container's sheet. Passing this lets the container
            // ignore the request if another page is selected.
            pageContainer.showBottomSheet(PlaceDetailBottomSheetSpec(tripPanelView, tripPanelView), this)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the photo helper handles results, and it may be null after onDestroyView.
        photoUploadHelper?.onActivityResult(requestCode, resultCode)
    }

    override fun onNetworkStatusChanged(oldStatus: NetworkManagerInterface.Status, newStatus: NetworkManagerInterface.Status) {
        super.onNetworkStatusChanged(oldStatus, newStatus)
        // Reloads on reconnect only for the visible, attached page that still has a view, so the
        // pages off screen do not all reload at once.
        if (newStatus == NetworkManagerInterface.Status.CONNECTED && !isViewDestroyed && isAdded && userVisibleHint) {
            refreshList()
        }
    }

    // Loading

    /** Reloads the page's data off the main thread; refreshPoiList hands the result to refreshListItems. */
    internal fun refreshList() = GlobalScope.launch(Dispatchers.IO) {
        // Only SQLException is caught here, and it is logged with the location id.
        try {
            refreshPoiList()
        } catch (e: SQLException) {
            com.garsavex.helpers.TwLog.e(PoiDetailFragmentB::class.java, "Failed loading place $locationId", e)
        }
    }

    internal fun refreshListItems(items: List<Any>, galleryImages: List<Any>) {
        // The update receives a copy of the items, so later changes to the caller's list do not
        // reach it.
        RefreshListUpdate(this, ArrayList(items), galleryImages).run()
    }

    internal fun getTripItemId(): UUID? = tripItemId

    /**
     * A null id returns null without touching the database. Otherwise the place list item with
     * that id is read from the core database.
     */
    @Throws(SQLException::class)
    internal fun getTripItem(id: UUID?): PlaceListItem? =
            id?.let { DBHelperFactory.getHelper(DatabaseType.CORE).placeListItemDao.queryForId(it) }

    /**
     * A null item, or an item without a stored location id, gives 0.
     */
    internal fun getLocationId(item: PlaceListItem?): Int = item?.getIntData(PlaceListItemDataType.LOCATION_ID) ?: 0

    @Throws(SQLException::class)
    internal fun getAddedToTripCount(locationId: Int, guideId: Int, userId: Long): Int =
            TripPlannerDataHelper.determineAddedToTripCount(locationId, guideId, userId)

    @Throws(SQLException::class)
    internal fun loadPoiDetail(locationId: Int, guide: Guide): PoiDetail? {
        // Each guide has its own database, chosen by guide id.
        val helper = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
        // An unknown location gives null, which is the caller's sign that the place is missing.
        val location = helper.guideLocationDao.getGuideLocationWithId(guide, locationId) ?: return null
        val facts = location.getFacts(guide.language)
        // Groups facts by type id in first-seen order. For example, two phone facts and one
        // address give {phone: [p1, p2], address: [a]}, and the set keeps identical facts only
        // once.
        val factMap = LinkedHashMap<Int, LinkedHashSet<Fact>>()
        facts.forEach { factMap.getOrPut(it.typeId) { LinkedHashSet() }.add(it) }
        // The read-more URL is the first fact of that type, or empty when there is none;
        // onDescriptionItemClick treats empty as no link.
        return PoiDetail(location, location.getTexts(guide.language), factMap, location.reviews,
                helper.chapterDao.getWikiChapter(location, guide.language),
                factMap[FactType.READ_MORE_URL.id]?.firstOrNull()?.value ?: "",
                helper.serverSideChapterDao.getGuidedToursWithMostChildren(guide.guideId, guide.language),
                PoiOverlayColorExtractor.extract(facts))
    }

    @Throws(SQLException::class)
    internal fun loadLocationMedia(poiDetail: PoiDetail): List<LocationMedia> = poiDetail.guideLocation.locationImagesGrouped

    /** The user's photos of this place, oldest first; each upload is kept in the place's folder. */
    internal fun loadUserPoiPhotos(locationId: Int): List<File> =
            PoiPhotoUploadHelper.userPoiPhotoDir(locationId).listFiles().orEmpty().filter(PoiDetailFragmentBGenerateGalleryItemsFilter)
                    .sortedWith(PoiDetailFragmentBLoadUserPoiPhotosComparator())

    internal fun generateGalleryItems(poiDetail: PoiDetail, media: List<LocationMedia>, format: ImageFormat, context: Context): List<GalleryItem> {
        val images = media.map {
            GalleryImage(ImageRequest(context, it.mediaId, format).buildUrl(), poiDetail.guideLocation.name,
                    it.mediaAuthor?.takeIf { author -> author.isNotEmpty() }?.let { author -> DefaultCopyrightPresenter(author) })
        } + userPoiPhotos.map(PoiDetailFragmentBGenerateGalleryItemsMapper)
        // The add-photo row always ends the list and receives the last image, or null when the
        // place has none.
        return images + AddPhotoItem(poiDetail.guideLocation.name, images.lastOrNull())
    }

    /**
     * The first partner in this order wins: accommodation, then Yelp, then Foursquare. The
     * restaurant affiliate is the fallback even when it has no partner, and missing details give
     * an empty Affiliate.
     */
    internal fun getAffiliate(details: LocationDetails?): Affiliate = when {
        details == null -> Affiliate()
        details.accommodation.partner != AffiliatePartner.NONE -> details.accommodation
        details.yelp.partner != AffiliatePartner.NONE -> details.yelp
        details.foursquare.partner != AffiliatePartner.NONE -> details.foursquare
        else -> details.restaurant
    }

    internal fun getGroupSpecificTitleFact(poiDetail: PoiDetail, context: Context): String {
        // Only groups listed in GROUP_SPECIFIC_TITLE_FACTS get this subtitle. Any other group, or
        // a place without that fact, gives an empty string.
        val type = GROUP_SPECIFIC_TITLE_FACTS[poiDetail.guideLocation.locationTypeGroupLabel] ?: return ""
        val fact = poiDetail.factTypeToFactsMap[type.id]?.firstOrNull() ?: return ""
        return DecorationHelper.getFactTextValuePoiDetail(context.resources, fact)
    }

    /**
     * Runs loadLocationDetails on an IO thread and returns the Job without waiting for it.
     */
    internal fun loadLocationDetailsAsync(poiDetail: PoiDetail, context: Context) = GlobalScope.launch(Dispatchers.IO) {
        loadLocationDetails(context, poiDetail)
    }

    /** The premium publishers whose logos are shown at the end of the page. */
    internal fun loadPublishersAsync(poiDetail: PoiDetail) {
        val config = AppState.getInstance().serverConfig
        // A publisher is kept when the server config maps it to the author id of the place's
        // texts.
        publishers = PREMIUM_PUBLISHERS.filter { config.getAuthorIdForPublisher(it) == poiDetail.texts?.authorId }.toSet()
    }

    internal fun loadMapSnapshotAsync(context: Context, poiDetail: PoiDetail) {
        // Places without valid coordinates get no snapshot.
        if (!poiDetail.guideLocation.hasValidCoordinates()) return
        // loadMapSnapshot is started on the main dispatcher.
        GlobalScope.launch(Dispatchers.Main) { loadMapSnapshot(poiDetail, context) }
    }

    /** The accommodation's from-price comes from the place's own fact when the partner gives none. */
    internal fun updateAccommodationFromPriceFact(details: LocationDetails, poiDetail: PoiDetail) {
        // The fact holds euro cents, and a value that does not parse as a number is ignored.
        val price = poiDetail.factTypeToFactsMap[FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.id]?.firstOrNull()?.value?.toDoubleOrNull()
        // For example, a partner price of 0.0 and a fact of "8900" give a from-price of 89.0 in
        // EUR. A partner price above zero is kept as it is.
        if (details.accommodation.fromPrice == 0.0 && price != null) {
            // Only the affiliate equal to the accommodation is replaced, and the rest keep their
            // values. The rebuilt details replace locationDetails.
            val affiliates = details.affiliates.map { if (it == details.accommodation) it.copy(fromPrice = price / 100, currencyCode = "EUR") else it }
            locationDetails = LocationDetails(details.tours, details.tourDisplayOffset, details.tourRepeatRate, affiliates)
        }
    }

    internal fun updateTourBookingView(tours: List<Tour>) {
        // Only the first booking sheet is ever shown; any tour, hotel or restaurant call after it
        // does nothing.
        if (bookingSheet != null) return
        // The first tour left after the filter and the sort gives the sheet its call-to-action
        // text. With no such tour, no sheet is made.
        val tour = tours.filter(PoiDetailFragmentBUpdateTourBookingViewFilter)
                .sortedWith(PoiDetailFragmentBUpdateTourBookingViewComparator()).firstOrNull() ?: return
        showBookingSheet(PoiDetailFragmentBTourBookingView(this).invoke(), tour.name)
    }

    internal fun updateHotelBookingView(accommodation: Affiliate) {
        // A hotel sheet needs both a partner and a URL.
        if (bookingSheet != null || accommodation.partner == AffiliatePartner.NONE || accommodation.url.isEmpty()) return
        showBookingSheet(PoiDetailFragmentBHotelBookingView(this).invoke(), null)
    }

    internal fun updateRestaurantBookingView(restaurant: Affiliate) {
        // Only the one partner checked here, and only with a URL, gets a restaurant sheet.
        if (bookingSheet != null || restaurant.partner != AffiliatePartner.QUANDOO || restaurant.url.isEmpty()) return
        showBookingSheet(RestaurantBookingView(this).invoke(), null)
    }

    private fun showBookingSheet(view: View, text: String?) {
        // The text goes into the call_to_action view when the view is a group containing one;
        // otherwise it is dropped.
        text?.let { (view as? ViewGroup)?.findViewById<android.widget.TextView>(R.id.call_to_action)?.text = it }
        bookingSheet = PlaceDetailBottomSheetSpec(view)
        // The sheet is stored in every case. If the page is not visible or has no container yet,
        // the activity picks it up through getBottomSheet when the page is selected.
        if (userVisibleHint && ::pageContainer.isInitialized) pageContainer.showBottomSheet(bookingSheet, this)
    }

    internal fun onAddedToTripCountChange() {
        // Skipped once the view is gone; otherwise the update runs on the main thread.
        if (isViewDestroyed) return
        GlobalScope.launch(Dispatchers.Main) { updateAddedToTripCount() }
    }

    internal fun onSnap(position: Int) {
        // After the gallery's data changed the pager stays on the image that was shown.
        if (position in 0 until galleryAdapter.itemCount) galleryPager.scrollToPosition(position)
    }

    private fun onAdLoaded(ad: BannerAd) {
        // Only the first ad triggers a reload that adds the banner row. Later ads replace
        // bannerItem without a reload.
        val old = bannerItem
        // A null presenter leaves bannerItem as it was.
        bannerPresenter?.let { bannerItem = BannerAdItem(ad, it) }
        if (old == null) refreshList()
    }

    internal fun onUserPhotoUploaded(result: PoiPhotoUploadResult) {
        // An upload is shown by reloading the whole page, unless the view is gone.
        if (!isViewDestroyed) refreshList()
    }

    // Review sending

    internal fun sendReviewAsync(review: String, user: User?, poiDetail: PoiDetail?) {
        if (user == null) {
            // Signing in comes first; the review sheet opens again afterwards.
            sendReviewOnStart = true
            startActivity(com.garsavex.activities.account.AccountActivity.newAccountIntent(context))
            return
        }
        // Once the user is signed in, blank text or a missing place ends the send silently.
        if (review.isBlank() || poiDetail == null) return
        // With no connection the network error text is passed on and the send stops.
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) return
        showWaitingDialog()
        // The send runs on IO, with the waiting dialog already shown on the main thread.
        GlobalScope.launch(Dispatchers.IO) { PoiDetailFragmentBSendReviewAsync(this@PoiDetailFragmentB, review, poiDetail, user).run(this) }
    }

    /**
     * Each outcome of the send is handled by its own class, built with this fragment and run at
     * once.
     */
    internal fun onReviewRequestFailed(block: PoiDetailFragmentBSendReviewAsync) = SendReviewFailureFirst(this).run()
    internal fun onReviewSaveFailed(block: PoiDetailFragmentBSendReviewAsync) = SendReviewFailureSecond(this).run()
    internal fun onReviewSent(block: PoiDetailFragmentBSendReviewAsync) = SendReviewSuccess(this).run()

    // Clicks

    internal fun onAddReviewClick(item: PoiAddReviewItem) {
        // Opening the sheet by hand clears any pending reopen after sign-in.
        sendReviewOnStart = false
        pageContainer.showBottomSheet(PlaceDetailBottomSheetSpec(addReviewView, addReviewView), this)
    }

    internal fun onAddPhotoClick(item: AddPhotoItem) {
        photoUploadHelper?.onAddPhotoClick()
    }

    internal fun onTitleItemClick(item: PoiTitleItem) {
        // Tapping the title opens the rating partner's page only when there is a partner and a
        // URL; otherwise nothing happens.
        if (item.ratingAffiliate.partner != AffiliatePartner.NONE && item.ratingAffiliate.url.isNotEmpty()) {
            openUrl(item.ratingAffiliate.url)
        }
    }

    internal fun onDescriptionItemClick(item: PoiDescriptionItem) {
        // A read-more link takes priority. Without one, the full text is shown in a dialog titled
        // with the place name.
        if (item.readMoreUrl.isNotEmpty()) {
            openUrl(item.readMoreUrl)
            return
        }
        dialogManager.showInfo(getTitle(), item.fullDescription)
    }

    internal fun onPublisherLogoClick(publisher: Publisher) {
        val authorId = AppState.getInstance().serverConfig.getAuthorIdForPublisher(publisher)
        // A publisher with no configured author id gets an error toast before any network check.
        if (authorId == null) {
            showGenericErrorToast()
            return
        }
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) return
        GlobalScope.launch(Dispatchers.Main) { showPublisherInfo(authorId) }
    }

    /**
     * Wiki rows open their chapter URL. Fact rows act by type: dial, write an email, open the link
     * or copy the address. Any other fact type shows an error toast.
     */
    internal fun onContactItemClick(item: ContactItem) {
        when (item) {
            is WikiContactItem -> openUrl(item.wikiChapter.url)
            is FactContactItem -> when (item.fact.typeEnum) {
                FactType.TELEPHONE -> startActivity(ActivityHelper.createDialerIntent(item.fact.value))
                FactType.EMAIL -> startActivity(ActivityHelper.createEmailIntent(context, item.fact.value, "", ""))
                FactType.EXTERNAL_LINK -> openUrl(item.fact.value)
                FactType.ADDRESS -> context!!.toClipboard(getString(R.string.common_contact), item.fact.value)
                else -> showGenericErrorToast()
            }
        }
    }

    internal fun onElneViaAddressClick(item: ElneViaAddress) {
        context!!.toClipboard("ElneVia", item.words)
    }

    internal fun onFeedbackClick(item: PoiFeedbackItem) {
        startActivity(PoiFeedbackActivity.newIntent(guide, locationId, context))
    }

    internal fun onGoogleMapsLinkClick(item: GoogleMapsLinkItem) {
        // Does nothing before the place is loaded.
        val location = poiDetail?.guideLocation ?: return
        AnalyticsManager.getInstance().logExternalMapsLinkClicked("poi")
        // Gives directions when the user is inside the guide's area and a plain search otherwise.
        if (LocationManager.getInstance().isUserLocationInGuide(guide)) {
            GoogleMapsUniversalLinker.showDirections(location, activity!!)
        } else {
            GoogleMapsUniversalLinker.search(location, activity!!)
        }
    }

    internal fun onImageClick(image: GalleryImage, index: Int) {
        // Only real images go to the gallery screen, so the add-photo row is dropped. Because that
        // row is always last, the tapped index still matches.
        val images = ArrayList<GalleryItem>(galleryAdapter.items.filterIsInstance<GalleryImage>())
        startActivity(GalleryActivity.newIntent(images, index, context))
    }

    internal fun onImageCopyrightClick(image: GalleryImage) {
        // A null presenter, meaning no author, gives an error toast.
        image.copyrightPresenter?.showCopyright(image, dialogManager) ?: showGenericErrorToast()
    }

    internal fun onInlineHotelClick(hotel: Affiliate) = onHotelClick(hotel, AccommodationEventLabel.POI_DETAIL_INLINE)

    internal fun onHotelClick(hotel: Affiliate, label: AccommodationEventLabel) {
        // Rows without a partner or a URL show an error. Otherwise the booking URL is built from
        // the label and the guide id.
        if (hotel.partner == AffiliatePartner.NONE || hotel.url.isEmpty()) {
            showGenericErrorToast()
            return
        }
        openUrl(AccommodationBookingHelper.getFormattedBookingUrl(hotel.url, label, guide.guideId, context!!.applicationContext))
    }

    internal fun onRestaurantClick(restaurant: Affiliate, label: RestaurantEventLabel) {
        // Only a missing URL is rejected; the partner is not checked.
        if (restaurant.url.isEmpty()) {
            showGenericErrorToast()
            return
        }
        openUrl(restaurant.url)
    }

    internal fun onInlinePromotedTourClick(tour: Tour) = openTour(tour, TourEventLabel.POI_DETAIL_INLINE)

    internal fun onPromotedTourClick(tour: Tour?) {
        // A null tour shows an error toast.
        if (tour == null) showGenericErrorToast() else openTour(tour, TourEventLabel.POI_DETAIL)
    }

    private fun openTour(tour: Tour, label: TourEventLabel) {
        // Opens a tours detail screen with a one-item list at index 0 that carries the label.
        startActivity(PlaceDetailActivity.newToursDetailIntent(context!!, guide,
                PlaceDetailItem.newItemListFromTours(listOf(tour), label), 0))
    }

    /**
     * The map snapshot shows the place without a route, while the action button asks for one.
     */
    internal fun onMapSnapshotClick(item: MapSnapshotItem) = showOnMap(false)

    internal fun onReviewClick(item: ReviewItem) {
        dialogManager.showInfo(item.userName, item.fullReview)
    }

    private fun showOnMap(route: Boolean) {
        // Nothing happens before the place data is in; the map work runs on IO.
        if (poiDetail == null) return
        GlobalScope.launch(Dispatchers.IO) { PoiDetailFragmentBShowOnMap(this@PoiDetailFragmentB, route).run(this) }
    }

    private fun openUrl(url: String) {
        // Every external URL is checked for a connection first, and the network error text is
        // shown when there is none.
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) return
        startActivity(ActivityHelper.createExternalUrlIntent(url))
    }

    // PlaceDetailPage

    override fun setPlaceDetailPager(pageContainer: PlaceDetailPageContainer) {
        this.pageContainer = pageContainer
    }

    /**
     * Empty until the place loads. The activity uses it only once isDataLoaded is true.
     */
    override fun getTitle(): String = poiDetail?.guideLocation?.name ?: ""
    override fun getTitle(resources: android.content.res.Resources): String = getTitle()
    /**
     * The header is always the gallery pager, which is created on the first call.
     */
    override fun getHeaderView(): View = galleryPager
    /**
     * Null until a booking sheet is set, and the activity then hides its sheet area.
     */
    override fun getBottomSheet(): PlaceDetailBottomSheetSpec? = bookingSheet
    /**
     * Always the directions icon, so the button shows on every POI page and asks for a route.
     */
    override fun getFabIconResId(): Int = R.drawable.ic_directions_white_24dp
    override fun isDataLoaded(): Boolean = poiDetail != null

    override fun onFabClick() = showOnMap(true)

    /** Tells the gallery pager's snapped position to a listener. */
    internal class SnapDetector(private val onSnap: (Int) -> Unit) : RecyclerView.OnScrollListener() {
        // Starts at 0, the first image, and changes only when a scroll settles on a different
        // view.
        var selectedPosition = 0
            private set
        private val snapHelper = PagerSnapHelper()

        fun attach(recyclerView: RecyclerView) {
            snapHelper.attachToRecyclerView(recyclerView)
            recyclerView.addOnScrollListener(this)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Only a settled scroll counts, so positions passed mid-fling are not reported.
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return
            val layoutManager = recyclerView.layoutManager ?: return
            val view = snapHelper.findSnapView(layoutManager) ?: return
            val position = layoutManager.getPosition(view)
            // Settling on the image already selected reports nothing. For example, a swipe from 0
            // to 1 reports 1 once.
            if (position != selectedPosition) {
                selectedPosition = position
                onSnap(position)
            }
        }
    }
}

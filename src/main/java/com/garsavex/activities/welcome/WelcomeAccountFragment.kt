/*
 * Shows the signed-in user's start screen as one vertical RecyclerView: account overview, section
 * headers, package notifications, guides, recent trips, offer banners, the user's devices, a
 * discount banner and a restore-purchases row, each drawn by its own item plugin with
 * pull-to-refresh on top. Every repaint request goes through a conflated actor channel that exists
 * only between onResume and onPause, so bursts of requests collapse into one pending rebuild. The
 * load and format helpers produce the data each card needs. Click handlers send the user to
 * purchase, guide, trip, account or restore screens, or open prompts that lock screen orientation
 * while shown.
 */
package com.garsavex.activities.welcome

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garsavex.AppState
import com.garsavex.DataController
import com.garsavex.Main
import com.garsavex.R
import com.garsavex.account.SignInSuccessfulEvent
import com.garsavex.account.User
import com.garsavex.account.UserAccountManager
import com.garsavex.account.UserDevice
import com.garsavex.activities.GuideStartActivity
import com.garsavex.activities.MainActivity
import com.garsavex.activities.RestorePurchasesActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.account.UserDeviceItemPlugin
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.guide.PackageNotificationItemPlugin
import com.garsavex.activities.guide.SectionHeaderCardModel
import com.garsavex.activities.guide.SectionHeaderItemPlugin
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.adapters.SimpleItemPlugin
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.PurchasableItem
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.extensions.android.fragment.dpToPx
import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideManager
import com.garsavex.guide.PackageDataModel
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.FormFactor
import com.garsavex.helpers.lifecycleAwareLazy
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.DeviceInfo
import com.garsavex.models.Guide
import com.garsavex.models.Language
import com.garsavex.models.PlaceList
import com.garsavex.models.TransientGuide
import com.garsavex.notification.EventBasedDiscountEndedEvent
import com.garsavex.notification.EventBasedDiscountHandler
import com.garsavex.notification.EventBasedDiscountStartedEvent
import com.garsavex.singleguideapp.SingleGuideAppGuideUpdatedEvent
import com.garsavex.singleguideapp.SingleGuideAppUtils
import com.garsavex.view.GridSpacingItemDecoration
import de.greenrobot.event.EventBus
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

class WelcomeAccountFragment : AbstractFragment() {
    override val contentViewResourceId: Int = R.layout.fragment_welcome_b

    /**
     * Set to the RecyclerView in onViewCreated and returned by getMainScrollableView, so it stays
     * null until the view has been created.
     */
    private var scrollableView: View? = null

    /**
     * Built on first read and dereferences view!!, so the first read must come after onCreateView;
     * onViewCreated is the first place that reads it. The decoration treats the list as a
     * one-column grid using the divider dimension as spacing.
     */
    internal val recyclerView: RecyclerView by lifecycleAwareLazy(lifecycle) {
        view!!.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(GridSpacingItemDecoration(1, dimensionPx(R.dimen.grid_view_item_divider), false))
        }
    }

    /**
     * The color scheme, refresh listener and progress offsets are applied only when this property
     * is first read, so swipe-to-refresh does nothing before that.
     */
    internal val swipeRefreshLayout: SwipeRefreshLayout by lifecycleAwareLazy(lifecycle) {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setColorSchemeColors(color(R.color.color_accent))
            setOnRefreshListener(::onRefreshUserData)

            // The circle starts one diameter above the bottom of the double-height app bar, so it
            // slides out from under the bar, and stops 36dp below it. For example, with a 200px
            // bar, a 40px circle and 36dp = 108px, the start offset is 160px and the end offset is
            // 308px.
            val progressViewStartOffset = dimensionPx(R.dimen.app_bar_height_double)
            val progressViewEndOffset = progressViewStartOffset + dpToPx(36F)
            setProgressViewOffset(false, progressViewStartOffset - progressCircleDiameter, progressViewEndOffset)
        }
    }

    /**
     * Unlike the other plugins, these two are kept in fields, so they can be reached outside the
     * adapter builder.
     */
    internal val packageNotificationPlugin = PackageNotificationItemPlugin(::onPackageNotificationClick)
    internal val guidesPlugin = WelcomeGuidesItemPlugin(::onGuideClick, ::onCopyrightClick)
    /**
     * Needs an attached activity because of activity!!. Each plugin handles one kind of list item.
     * The three SimpleItemPlugins bind a model class to a banner layout and a click callback,
     * which is why the companion holds single instances of those banner models.
     */
    internal val adapter: RecyclerViewItemPluginAdapter by lifecycleAwareLazy(lifecycle) {
        RecyclerViewItemPluginAdapter(
                activity!!,
                UserAccountOverviewItemPlugin(),
                SectionHeaderItemPlugin(::onShowMoreClick),
                packageNotificationPlugin,
                guidesPlugin,
                WelcomeTripsItemPlugin(::onTripClick),
                SimpleItemPlugin(
                        WelcomeGarsavexUnlimitedBanner::class.java,
                        R.layout.garsavex_unlimited_banner,
                        true,
                        ::onUnlimitedClick
                ),
                SimpleItemPlugin(
                        WelcomePhrasebookUnlimitedBanner::class.java,
                        R.layout.phrasebook_unlimited_banner,
                        true,
                        ::onPhrasebookClick
                ),
                UserDeviceItemPlugin(::onUserDeviceClick),
                WelcomeEbdBannerPlugin(::onEbdClick),
                SimpleItemPlugin(
                        WelcomeRestorePurchasesItem::class.java,
                        R.layout.welcome_restore_purchases_item,
                        true,
                        ::onRestorePurchasesClick
                )
        )
    }

    internal var fallbackTripName: String = ""
    /**
     * Supplies a new, increasing number for each repaint request. Because the channel is
     * conflated, the receiver sees only the newest number when several requests arrive while it is
     * busy.
     */
    private val repaintCounter = AtomicInteger()
    /**
     * Non-null only from onResume to onPause. While it is null, repaint() drops every request.
     */
    private var repaintChannel: SendChannel<Int>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigning the adapter forces both lazy properties to be built here, after the view
        // exists.
        recyclerView.adapter = adapter

        scrollableView = recyclerView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        @Suppress("DEPRECATION")
        super.setUserVisibleHint(isVisibleToUser)

        // The hint can change before the view exists, after it is destroyed, or while the fragment
        // is detached. A repaint is asked for only when the fragment becomes visible with a live,
        // attached view.
        if (!isViewDestroyed && isAdded && isVisibleToUser) {
            repaint()
        }
    }

    override fun onResume() {
        super.onResume()

        // The channel must exist before repaint() is called, or the first request is dropped. Bus
        // events are registered only after the initial repaint has been queued.
        repaintChannel = newRepaintChannel()
        repaint()

        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        // Closing the channel first makes any later repaint() a no-op. Unregistering stops
        // discount and sign-in events from asking for more.
        repaintChannel?.close()
        repaintChannel = null

        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    /**
     * A discount starting or ending changes what loadEventBasedDiscount returns, so the banner is
     * rebuilt.
     */
    fun onEventMainThread(event: EventBasedDiscountStartedEvent) {
        repaint()
    }

    fun onEventMainThread(event: EventBasedDiscountEndedEvent) {
        repaint()
    }

    fun onEventMainThread(event: SingleGuideAppGuideUpdatedEvent) {
        // Acts only while the fragment is visible and only if a waiting dialog was actually
        // dismissed, meaning the user had tapped a guide during a single-guide-app update. The
        // updated guide is then opened.
        if (userVisibleHint && SingleGuideAppUtils.dismissUpdateWaitingDialog(activity)) {
            openGuide(event.guide)
        }
    }

    private fun newRepaintChannel(): SendChannel<Int> {
        // The actor runs on the main thread with a CONFLATED mailbox: a new value replaces any
        // value not yet received, so at most one repaint is pending. The launch is in GlobalScope
        // and is not tied to the fragment's lifecycle.
        return GlobalScope.actor(Dispatchers.Main, Channel.CONFLATED) {
            repaintChannel(this@WelcomeAccountFragment)
        }
    }

    internal fun repaint() {
        // Skips the request when the view is gone, the fragment is detached, or the channel is
        // missing or closed, which covers any call outside onResume..onPause.
        if (isViewDestroyed || !isAdded || repaintChannel == null || repaintChannel!!.isClosedForSend) {
            return
        }

        // offer never suspends on a conflated channel. For example, three quick calls send 1, 2
        // and 3; if the actor is busy, it next receives only 3.
        repaintChannel!!.offer(repaintCounter.incrementAndGet())
    }

    /**
     * Both sorts are stable, so the last one sets the main order. Devices that
     * DeviceCurrentComparator ranks equal keep the order from DeviceLastSyncedComparator. Inactive
     * devices are removed before sorting.
     */
    internal fun formatDeviceList(user: User): List<UserDevice> {
        return user.immutableDeviceList.asSequence()
                .filter(ActiveDevicePredicate)
                .sortedWith(DeviceLastSyncedComparator())
                .sortedWith(DeviceCurrentComparator())
                .toList()
    }

    internal fun filterTrips(userTrips: List<PlaceList>, lastOpenedTripIds: List<UUID>): List<PlaceList> {
        // With no recently opened trip ids the section is empty instead of listing every trip.
        // Otherwise the predicate and the comparator both use the id list to pick and order trips.
        return if (lastOpenedTripIds.isEmpty()) {
            emptyList()
        } else {
            return userTrips.asSequence()
                    .filter(FilterTripsPredicate(lastOpenedTripIds))
                    .sortedWith(TripsSortComparator(lastOpenedTripIds))
                    .toList()
        }
    }

    internal fun loadPackageNotifications(): List<PackageDataModel> {
        val guideManager = GuideManager.getInstance()
        val currentPackageList = guideManager.currentPackageList

        // Keeps only packages whose notification text is non-null and not blank. Empty or
        // whitespace-only text is dropped.
        return currentPackageList.packages.filter { packageDataModel ->
            !packageDataModel.notification.isNullOrBlank()
        }
    }

    internal fun loadUserTrips(userId: Long): List<PlaceList> {
        val guideManager = GuideManager.getInstance()
        val currentGuideList = guideManager.currentGuideList

        // The ids go into a set, so the check for each database row below is a hash lookup. Only
        // guides in the user's My Guides list that pass ValidGuideFilter for this user count.
        val validGuideIds = currentGuideList.immutableMyGuidesList.asSequence()
                .filter(ValidGuideFilter(userId))
                .map(GuideIdSelector)
                .toSet()

        // Trips are read from the CORE database for the user, and trips whose guide is not in the
        // valid set are dropped.
        return DBHelperFactory.getHelper(DatabaseType.CORE).placeListDao.getAllForUser(userId)
                .filter { list -> validGuideIds.contains(list.guideId) }
    }

    /**
     * Keep guide models which are accessible to the current user and have been fully downloaded
     */
    internal fun loadGuides(lastOpenedGuideIds: List<Int>, userId: Long, language: Language, singleGuideId: Int): List<GuideDataModel> {
        val guideManager = GuideManager.getInstance()
        val currentGuideList = guideManager.currentGuideList

        // A non-zero singleGuideId overrides everything: the result is just that guide, without
        // the downloaded or accessibility checks, or empty if the current list has no model for
        // it.
        if (singleGuideId != 0) {
            return currentGuideList.getGuideDataModel(singleGuideId)?.let { listOf(it) } ?: emptyList()
        }

        var guideModels: List<GuideDataModel> =
                if (lastOpenedGuideIds.isEmpty()) {
                    emptyList()
                } else {
                    // Keeps the order of lastOpenedGuideIds and drops ids with no model, models
                    // not yet downloaded and models the user cannot access. Duplicate ids would
                    // give duplicate entries.
                    lastOpenedGuideIds
                            .map { guideId ->
                                currentGuideList.getGuideDataModel(guideId)
                                        ?.takeIf { guideDataModel ->
                                            guideDataModel.isDownloaded && guideDataModel.isAccessible(userId)
                                        }
                            }
                            .filterNotNull()
                }

        // fall back to the first three server-listed guides
        if (guideModels.isEmpty()) {
            // take(3) runs before mapNotNull, so if the second server guide has no local model,
            // the result holds two guides and the fourth is not used in its place. These fallback
            // guides are not checked for download or access.
            val guides = guideManager.getCachedServerListedGuides(language)
            guideModels =
                    guides.asSequence()
                            .take(3)
                            .mapNotNull(GuideDataModelLookup(currentGuideList))
                            .toList()
        }

        return guideModels
    }

    /**
     * Returns a banner only when there is a discounted product, promo text exists, and the current
     * time lies in the half-open window [start, end). For example, with start 1000 and end 2000,
     * now = 1999 shows the banner and now = 2000 does not.
     */
    internal fun loadEventBasedDiscount(): WelcomeEbdBanner? {
        val handler = EventBasedDiscountHandler()
        val appState = AppState.getInstance()

        val serverConfig = appState.serverConfig
        val userSharedPreferences = DataController.getInstance().userSharedPreferences

        val product: PurchasableItem? = handler.getDiscountedPurchasableItem(serverConfig, userSharedPreferences)
        if (product != null) {
            val text = handler.getDiscountPromoText(serverConfig)
            if (text != null) {
                // Start and end times are looked up by the product's in-app id, not by the promo.
                val startTime = handler.getDiscountStartTime(product.inAppProductId)
                val endTime = handler.getDiscountEndTime(product.inAppProductId)
                val now = System.currentTimeMillis()
                if (startTime <= now && now < endTime) {
                    return WelcomeEbdBanner(product, text, endTime)
                }
            }
        }
        return null
    }

    internal fun onUserDeviceClick(device: UserDevice) {
        // The device in use cannot be deactivated from this list, and nothing happens without a
        // connection.
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error)) || device.isCurrent) {
            return
        }

        // Orientation stays locked while the confirmation is shown. Any answer except yes unlocks
        // it. On yes the lock is left in place and deactivation starts.
        activity!!.lockOrientation()
        dialogManager.showPromptUser(
                getString(R.string.common_are_you_sure),
                getString(R.string.device_limit_reached_fragment_deactivate_confirmation_message, device.model),
                null,
                getString(R.string.dialog_yes),
                getString(R.string.dialog_cancel),
                null
        ).setOnClickListener { _, which ->
            if (which != DialogInterface.BUTTON_POSITIVE) {
                activity!!.unlockOrientation()
            } else {
                deactivateDeviceAsync(device)
            }
        }
    }

    fun onEventMainThread(event: SignInSuccessfulEvent) {
        repaint()
    }

    private fun deactivateDeviceAsync(device: UserDevice) {
        // The language is read now, on the main thread, so the coroutine works with the value from
        // the time of the click.
        val language = language
        GlobalScope.launch(Dispatchers.Main) {
            deactivateDeviceAsync(device, language)
        }
    }

    internal fun onRefreshUserData() {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }

        // The spinner is turned on before the coroutine starts, so it also appears when this is
        // called by something other than a swipe.
        swipeRefreshLayout.isRefreshing = true

        val language = language
        GlobalScope.launch(Dispatchers.Main) {
            refreshUserData(language)
        }
    }

    internal fun onEbdClick(item: WelcomeEbdBanner) {
        val product = item.product
        onOfferClick(product)
    }

    internal fun onPhrasebookClick(item: WelcomePhrasebookUnlimitedBanner) {
        // The coupon id comes from resources. If the package or its deal is missing, onOfferClick
        // receives null and shows the error toast.
        val unlimitedPackageId = resources.getInteger(R.integer.phrasebook_unlimited_coupon_id)
        val packageModel = GuideManager.getInstance().currentPackageList.getPackageDataModel(unlimitedPackageId)

        onOfferClick(packageModel?.packageDeal)
    }

    internal fun onUnlimitedClick(item: WelcomeGarsavexUnlimitedBanner) {
        val unlimitedPackageId = resources.getInteger(R.integer.unlimited_package_coupon_id)
        val packageModel = GuideManager.getInstance().currentPackageList.getPackageDataModel(unlimitedPackageId)

        onOfferClick(packageModel?.packageDeal)
    }

    /**
     * A null item comes from a package that could not be found or that has no deal.
     */
    private fun onOfferClick(item: PurchasableItem?) {
        if (item == null) {
            showGenericErrorToast()
            return
        }

        // The click is logged under the item's common name before the purchase screen opens with
        // the WELCOME source.
        AnalyticsManager.getInstance().logWelcomeOfferClicked(item.commonName)

        startActivity(PurchaseActivity.newPurchaseIntent(item, PurchaseSource.WELCOME, activity!!))
    }

    internal fun onTripClick(item: PlaceList) {
        val guideManager = GuideManager.getInstance()
        val guideDataModel = guideManager.currentGuideList.getGuideDataModel(item.guideId)
        val guide = guideDataModel?.transientGuide

        // A trip is only useful with both the guide model and its transient guide; if either is
        // missing, an error toast is shown.
        if (guideDataModel == null || guide == null) {
            showGenericErrorToast()
            return
        }

        // A guide that is not downloaded goes through the guide-click flow (ownership checks and
        // purchase) instead of opening the trip.
        if (!guideDataModel.isDownloaded) {
            onGuideClick(guideDataModel)
            return
        }

        AnalyticsManager.getInstance().logWelcomeRecentTripClicked()

        // Application context and language are captured before the launch, so the coroutine does
        // not read them from the fragment later.
        val applicationContext = applicationContext!!
        val language = language

        GlobalScope.launch(Dispatchers.Main) {
            openTrip(guide, item, applicationContext, language)
        }
    }

    private fun onGuideClick(item: GuideDataModel) {
        // linkedUserId values -1 and 0 take special paths below. Any other value is compared
        // directly with the signed-in user id.
        val itemUserId = item.linkedUserId

        val signedInUserId = UserAccountManager.getInstance().signedInUserId

        val unlimitedPackageId = resources.getInteger(R.integer.unlimited_package_coupon_id)

        val guideManager = GuideManager.getInstance()
        val unlimitedPackageModel = guideManager.currentPackageList.getPackageDataModel(unlimitedPackageId)

        // A missing unlimited package is treated the same as an unlinked one (-1).
        val unlimitedPackageUserId = unlimitedPackageModel?.linkedUserId ?: -1L

        // Takes the first address that is not blank after trimming spaces and control characters;
        // it is null if there is none.
        val unlimitedPackageEmail = unlimitedPackageModel?.linkedUserEmails?.find { candidate ->
            candidate.trim { it <= ' ' }.isNotEmpty()
        }

        val selectedStorage = UserSharedPreferences.get().userPreferredStoragePath
        val selectedStorageDir = File(selectedStorage)

        // The analytics event depends on whether the popular-guides header is currently in the
        // list. The check matches the header by its displayed string.
        val hasPopularHeader =
                adapter.items.any {
                    it is SectionHeaderCardModel
                            && it.name == getString(R.string.welcome_section_popular_guides)
                }
        if (hasPopularHeader) {
            AnalyticsManager.getInstance().logWelcomePopularGuideClicked()
        } else {
            AnalyticsManager.getInstance().logWelcomeRecentGuideClicked()
        }

        // During a single-guide-app update the guide is passed to openGuide, which then shows the
        // waiting dialog. The guide-updated event opens it later.
        if (SingleGuideAppUtils.isSingleGuideApp(context) && SingleGuideAppUtils.isUpdateInProgress()) {
            val guide = item.transientGuide ?: TransientGuide.fromGuideDataModel(item)
            openGuide(guide)
        } else if (itemUserId == -1L && (unlimitedPackageUserId == -1L || signedInUserId == unlimitedPackageUserId)) {
            startActivity(PurchaseActivity.newPurchaseIntent(item.transientGuide, PurchaseSource.WELCOME, activity!!))
        } else if (itemUserId == signedInUserId ||
                itemUserId == 0L && (unlimitedPackageUserId == signedInUserId ||
                        unlimitedPackageUserId == 0L ||
                        unlimitedPackageUserId == -1L)) {
            // Branches for an owned guide, in order: deleted goes to purchase, downloaded opens
            // it, no transient guide does nothing, an unusable storage folder for one's own guide
            // prompts, and anything else goes to purchase.
            if (item.isDeleted) {
                startActivity(PurchaseActivity.newPurchaseIntent(item.transientGuide, PurchaseSource.WELCOME, activity!!))
            } else if (item.isDownloaded) {
                val guide = item.transientGuide ?: TransientGuide.fromGuideDataModel(item)
                openGuide(guide)
            } else if (item.transientGuide == null) { // error case
                return
            } else if (signedInUserId == itemUserId && item.isValue &&
                    (!selectedStorageDir.exists() || !selectedStorageDir.canRead() || !selectedStorageDir.canWrite())
            ) {
                // Reached only when the user owns a guide that reports isValue and the chosen
                // storage folder is missing, unreadable or unwritable. Orientation is locked until
                // the prompt is dismissed.
                ActivityHelper.lockOrientation(activity!!)
                dialogManager.showPromptUser(
                        null,
                        getString(R.string.setting_external_storage_inaccessible_warning),
                        null,
                        getString(R.string.coverflow_download),
                        getString(R.string.dialog_cancel),
                        getString(R.string.common_restart_app)
                ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        // The preferred storage path is switched to internal storage, and the
                        // cached database helpers are removed so the next access opens databases
                        // at the new location. Then the purchase screen opens with the
                        // GUIDE_PURCHASE source.
                        DialogInterface.BUTTON_POSITIVE -> {
                            // switch to default storage path and dispose of database connection
                            val sharedPreferences = UserSharedPreferences.get()
                            val internalFilesDir = StorageManager.getInstance().internalFilesDir
                            sharedPreferences.userPreferredStoragePath = internalFilesDir.absolutePath

                            DBHelperFactory.removeHelpers()

                            startActivity(PurchaseActivity.newPurchaseIntent(item.transientGuide, PurchaseSource.GUIDE_PURCHASE, activity!!))
                        }
                        DialogInterface.BUTTON_NEUTRAL -> {
                            // force application restart
                            val intent = Intent(activity, Main::class.java)
                            // CLEAR_TASK together with NEW_TASK removes the whole current task
                            // before Main starts, so the app starts over from a clean task.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                            activity!!.startActivity(intent)
                        }
                    }
                }).setOnDismissListener {
                    // Runs on dismissal whatever button was pressed, so the lock from above is
                    // always released.
                    ActivityHelper.unlockOrientation(activity!!)
                }
            } else {
                startActivity(PurchaseActivity.newPurchaseIntent(item.transientGuide, PurchaseSource.WELCOME, activity!!))
            }
        } else {
            // The single unlimited-package address is used when one exists; otherwise the guide's
            // linked addresses are listed one per line. A blank line separates them from the
            // message text.
            val message =
                    getString(
                            R.string.sync_guide_linked_to_others_message,
                            "\n\n" + (unlimitedPackageEmail ?: item.linkedUserEmails.joinToString("\n"))
                    )

            // This prompt does not lock orientation itself, but its dismiss listener still unlocks
            // it.
            dialogManager.showPromptUser(
                    item.name,
                    message,
                    null,
                    getString(R.string.signed_out_account_fragment_action_sign_in),
                    getString(R.string.dialog_no_thanks),
                    null
            ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // open account activity
                    startActivity(AccountActivity.newIntroIntent(activity))
                } else {
                    // Any answer other than sign-in continues to purchase, but only when a
                    // transient guide exists.
                    item.transientGuide?.let { guide ->
                        // proceed to purchase this guide
                        startActivity(PurchaseActivity.newPurchaseIntent(guide, PurchaseSource.WELCOME, activity!!))
                    }
                }
            }).setOnDismissListener {
                ActivityHelper.unlockOrientation(activity!!)
            }
        }
    }

    private fun openGuide(guide: Guide) {
        // Same check as in onGuideClick, so a guide opened during an update always shows the
        // waiting dialog instead.
        if (SingleGuideAppUtils.isSingleGuideApp(activity!!) && SingleGuideAppUtils.isUpdateInProgress()) {
            SingleGuideAppUtils.showUpdateWaitingDialog(dialogManager, activity)
            return
        }

        val guideManager = GuideManager.getInstance()
        val guideDataModel = guideManager.currentGuideList.getGuideDataModel(guide.getGuideId())
        // The integrity check runs only when guide sync is enabled and the model exists and
        // reports isValue. Other guides open directly.
        if (resources.getBoolean(R.bool.enable_guide_sync) && guideDataModel != null && guideDataModel.isValue) {
            // Reads the same model again; its stored key is compared with a key computed freshly
            // by the guide manager.
            val appModelKey = guideManager.currentGuideList.getGuideDataModel(guide.getGuideId()).key
            val dbModelKey = guideManager.calculateGuideKey(guideDataModel)
            if (appModelKey != dbModelKey) {
                // key mismatch. something's wrong
                ActivityHelper.lockOrientation(activity!!)
                // On a mismatch the user can delete the guide and restore it through purchase.
                // Cancel only closes the prompt, and the guide does not open.
                dialogManager.showQuestion(
                        null,
                        getString(R.string.common_corrupt_data),
                        getString(R.string.restore_purchase_fragment_restore_now),
                        getString(R.string.dialog_cancel)
                ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteGuideAndOpenPurchase(guideDataModel)
                    }
                }).setOnDismissListener {
                    ActivityHelper.unlockOrientation(activity!!)
                }

                return
            }
        }

        val intent = GuideStartActivity.newIntent(guide, activity)
        startActivity(intent)
    }

    private fun deleteGuideAndOpenPurchase(dataModel: GuideDataModel) {
        // Deleting and buying again needs the network, so without it only the generic error toast
        // is shown.
        if (!isInternetConnectionAvailable(null)) {
            showGenericErrorToast()
            return
        }

        // if this function was called, the model is already verified to be non-null and valid (check openGuide() above)
        ActivityHelper.lockOrientation(activity!!)

        // Orientation lock and waiting dialog are set up here, before the coroutine starts. The
        // suspend object is created with the fragment and the model and then invoked.
        showWaitingDialog()

        GlobalScope.launch(Dispatchers.Main) {
            DeleteGuideAndOpenPurchaseSuspend(this@WelcomeAccountFragment, dataModel)()
        }
    }

    private fun onCopyrightClick(item: GuideDataModel) {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }

        val applicationContext = applicationContext!!
        val language = language

        GlobalScope.launch(Dispatchers.Main) {
            showCopyrightInfo(item, applicationContext, language)
        }
    }

    internal fun onShowMoreClick(item: SectionHeaderCardModel) {
        // The header's model is ignored. Any show-more click switches the start screen to the
        // guides page through the event bus.
        EventBus.getDefault().post(MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES))
    }

    private fun onPackageNotificationClick(item: PackageDataModel) {
        val unlimitedPackageId = resources.getInteger(R.integer.phrasebook_unlimited_coupon_id)
        val isPhrasbookPackage = item.couponId == unlimitedPackageId

        val signedInUserId = UserAccountManager.getInstance().signedInUserId

        val itemUserId = item.linkedUserId

        // Only the first matching branch runs. For example, a phrasebook package linked to user 7
        // with nobody signed in (0) shows the sign-in prompt, not the intro. A non-phrasebook
        // package linked to user 7 while user 3 is signed in matches no branch, and nothing
        // happens.
        when {
            !isPhrasbookPackage && signedInUserId == itemUserId ->
                EventBus.getDefault().post(MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES))

            // Matches a package linked to someone (not -1) while no user is signed in (0).
            itemUserId != -1L && signedInUserId == 0L && signedInUserId != itemUserId -> {
                ActivityHelper.lockOrientation(activity!!)

                dialogManager.showPromptUser(
                        item.name,
                        getString(
                                R.string.sync_purchase_linked_to_others_message,
                                "\n\n" + item.linkedUserEmails.joinToString("\n")
                        ),
                        null,
                        getString(R.string.signed_out_account_fragment_action_sign_in),
                        getString(R.string.dialog_no_thanks),
                        null
                ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // open account activity
                        startActivity(AccountActivity.newIntroIntent(activity))
                    } else {
                        // proceed to purchase this guide (when not a single guide app)
                        if (!SingleGuideAppUtils.isSingleGuideApp(activity!!)) {
                            // Purchase continues only outside a single-guide app and only when the
                            // package has a deal.
                            val purchasableItem = item.packageDeal
                            if (purchasableItem != null) {
                                startActivity(PurchaseActivity.newPurchaseIntent(purchasableItem, PurchaseSource.PACKAGE_PURCHASE, activity!!))
                            }
                        }
                    }
                }).setOnDismissListener {
                    ActivityHelper.unlockOrientation(activity!!)
                }
            }

            isPhrasbookPackage -> PhrasebookIntroActivity.show(activity!!)
        }
    }

    internal fun onRestorePurchasesClick(item: WelcomeRestorePurchasesItem) {
        // Opens the restore screen with the guides page as the page to go back to.
        val intent = RestorePurchasesActivity.newIntent(MainActivity.StartScreenPage.GUIDES, true, activity)
        startActivity(intent)
    }

    override fun getMainScrollableView(): View? {
        return scrollableView
    }

    override fun getTitle(resources: Resources): String {
        return resources.getString(R.string.fragment_title_welcome)
    }

    companion object {
        private val MY_GUIDE_HEADER_RES_ID = R.string.guide_list_section_header_my_guide
        private val POPULAR_GUIDES_HEADER_RES_ID = R.string.welcome_section_popular_guides
        private val RECENT_GUIDES_HEADER_RES_ID = R.string.welcome_section_recent_guides

        /**
         * Single shared instances of the banner models. The adapter's SimpleItemPlugins are keyed
         * by these classes.
         */
        internal val UNLIMITED_BANNER = WelcomeGarsavexUnlimitedBanner()
        internal val PHRASEBOOK_BANNER = WelcomePhrasebookUnlimitedBanner()
        internal val RESTORE_PURCHASES_ITEM = WelcomeRestorePurchasesItem()

        /**
         * Evaluated once, when the companion object is initialized: the screen is used only when
         * the resource flag is on and the device is not a tablet.
         */
        @JvmField val USE_WELCOME_ACCOUNT_SCREEN =
                AppState.getInstance().resources.getBoolean(R.bool.welcome_account_screen_enabled)
                        && DeviceInfo.getFormFactor() != FormFactor.TABLET
    }
}

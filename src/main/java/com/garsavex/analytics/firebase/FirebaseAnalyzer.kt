/*
 * Forwards the app's analytics callbacks to Firebase Analytics, turning each one into a named
 * event with a Bundle of string or double parameters. initialize stores the application context
 * and the FirebaseAnalytics instance. After that, every reporting method builds its Bundle and
 * passes it to one of two private logEvent overloads: one names the event from an EventAction, the
 * other from a FirebaseEvent. Guide and package-deal purchases all go through logPurchase, which
 * adds the billing method and drops null fields. Both stored properties are lateinit, so
 * initialize must run before any method that logs.
 */
package com.garsavex.analytics.firebase

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.garsavex.R
import com.garsavex.account.IdentityProvider
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.privacy.PrivacyConsentType
import com.garsavex.activities.privacy.PrivacyManager
import com.garsavex.activities.travelquiz.TravelQuizDifficulty
import com.garsavex.analytics.AccommodationEventLabel
import com.garsavex.analytics.Analyzer
import com.garsavex.analytics.EventAction
import com.garsavex.analytics.EventAction.*
import com.garsavex.analytics.EventCategory
import com.garsavex.analytics.EventLabel
import com.garsavex.analytics.PurchaseSource
import com.garsavex.analytics.RestaurantEventLabel
import com.garsavex.analytics.ScreenView
import com.garsavex.analytics.TourEventLabel
import com.garsavex.analytics.firebase.FirebaseParameter.AFFILIATION
import com.garsavex.analytics.firebase.FirebaseParameter.CATEGORY
import com.garsavex.analytics.firebase.FirebaseParameter.COUPON_CODE
import com.garsavex.analytics.firebase.FirebaseParameter.CURRENCY
import com.garsavex.analytics.firebase.FirebaseParameter.LABEL
import com.garsavex.analytics.firebase.FirebaseParameter.NAME
import com.garsavex.analytics.firebase.FirebaseParameter.PRICE
import com.garsavex.analytics.firebase.FirebaseParameter.PRODUCT_LIST
import com.garsavex.analytics.firebase.FirebaseParameter.VARIANT
import com.garsavex.billing.BillingFactory
import com.garsavex.billing.InAppPurchaseInformation
import com.garsavex.billing.PurchasableItem
import com.garsavex.guide.GuideShortcutManager
import com.garsavex.helpers.CrashLogger
import com.garsavex.models.Affiliate
import com.garsavex.models.Facility
import com.garsavex.models.Guide
import com.garsavex.models.GuideLocation
import com.garsavex.models.LocationTypeLabel
import com.garsavex.models.MobilePurchaseType
import com.garsavex.models.PackageDeal
import com.garsavex.models.PlaceListItem
import com.garsavex.models.Publisher
import com.garsavex.models.ServerSideChapter
import com.garsavex.models.Tour
import com.garsavex.models.TransientGuide
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.notification.CrmNotificationType

/**
 * Keeps no per-event state beyond the two properties set in initialize, so each reported event is
 * independent of the others.
 */
class FirebaseAnalyzer : Analyzer {

    /**
     * Holds the application context rather than the caller's, so storing it does not keep an
     * Activity alive; logPurchase reads it to look up the billing method.
     */
    private lateinit var appContext: Context
    /**
     * Set only in initialize; reading it before then throws UninitializedPropertyAccessException,
     * which covers every method here that logs.
     */
    private lateinit var analytics: FirebaseAnalytics

    override fun initialize(context: Context) {
        // This class reads consent only here. A later consent change is not applied by this class
        // unless initialize runs again.
        val analyticsAllowed = PrivacyManager.isConsentGranted(PrivacyConsentType.FIREBASE_ANALYTICS)

        appContext = context.applicationContext
        analytics = FirebaseAnalytics.getInstance(appContext)
        // Collection is enabled only when both the firebase_enabled resource flag and the consent
        // are true. For example, flag true with consent refused disables collection, yet the
        // methods below still call logEvent as usual.
        analytics.setAnalyticsCollectionEnabled(
                appContext.resources.getBoolean(R.bool.firebase_enabled) && analyticsAllowed)
    }

    /**
     * The event name is the enum constant lowercased, so PERMISSION_GRANTED becomes
     * "permission_granted". A null params means the event carries no parameters.
     */
    private fun logEvent(analytics: FirebaseAnalytics, action: EventAction, params: Bundle? = null) {
        analytics.logEvent(action.name.toLowerCase(), params)
    }

    /**
     * The wire name comes from FirebaseEvent's toString, not from its constant name, so changing
     * that toString renames the events in Firebase.
     */
    private fun logEvent(analytics: FirebaseAnalytics, event: FirebaseEvent, params: Bundle? = null) {
        analytics.logEvent(event.toString(), params)
    }

    /**
     * Lets the builders pass a FirebaseParameter key directly, with the key text taken from its
     * toString. The key type differs from String, so this does not clash with Bundle's own
     * putString.
     */
    private fun Bundle.putString(key: FirebaseParameter, value: String) {
        putString(key.toString(), value)
    }

    /**
     * Same key conversion as the string extension; logPurchase uses it only for PRICE.
     */
    private fun Bundle.putDouble(key: FirebaseParameter, value: Double) {
        putDouble(key.toString(), value)
    }

    /**
     * Shared by every purchase report. It builds a PRODUCT_PURCHASED event where name, category
     * and affiliation are always present. The other five fields are written only when non-null, so
     * Firebase sees them as absent rather than empty.
     */
    private fun logPurchase(
            name: String,
            price: Double?,
            currency: String?,
            variant: String?,
            couponCode: String?,
            category: String,
            productList: String?
    ) {

        logEvent(analytics, FirebaseEvent.PRODUCT_PURCHASED, Bundle().apply {
            putString(NAME, name)
            putString(CATEGORY, category)
            // Affiliation is the billing method's toString, looked up through the stored
            // appContext on each purchase.
            putString(AFFILIATION, BillingFactory.getBillingMethod(appContext).toString())
            if (variant != null) {
                putString(VARIANT, variant)
            }
            // PRICE is the only double parameter. An unformattedPrice of 4.99 is stored as 4.99,
            // while a null InAppPurchaseInformation leaves out both PRICE and CURRENCY.
            if (price != null) {
                putDouble(PRICE, price)
            }
            if (currency != null) {
                putString(CURRENCY, currency)
            }
            if (couponCode != null) {
                putString(COUPON_CODE, couponCode)
            }
            if (productList != null) {
                putString(PRODUCT_LIST, productList)
            }
        })
    }

    /**
     * These account and lifecycle callbacks send nothing to Firebase from this class; screens are
     * reported through logScreenView instead.
     */
    override fun setClientId(clientId: String?) {}

    override fun onActivityStart(activity: Activity?) {}

    override fun onActivityStop(activity: Activity?) {}

    override fun onActivityResume(activity: Activity?) {}

    override fun onActivityPause(activity: Activity?) {}

    override fun logPermissionRequested(
        permission: String?,
        place: String?,
        reason: String?,
        wasGranted: Boolean
    ) {
        // Denied requests return before the permission is even checked, so no denial is ever
        // reported.
        if (!wasGranted) {
            return
        }
        // Only granted location permissions are tracked
        when (permission) {
            // Fine and coarse location share one event with the same category and label, so
            // Firebase cannot tell the two levels apart.
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION -> {
                logEvent(analytics, PERMISSION_GRANTED, Bundle().apply {
                    putString(CATEGORY, EventCategory.SETTINGS.toString())
                    putString(LABEL, "user location")
                })
            }
        }
    }

    override fun onAppOpen(context: Context?) {}

    override fun onAppClose(context: Context?) {}

    override fun logNetworkStatusChange(context: Context?, newStatus: NetworkManagerInterface.Status?) {}

    override fun logScreenView(view: ScreenView, activity: Activity) {
        // The screen name comes from ScreenView.screenName. Passing null as the class override
        // leaves Firebase to use the activity's own class name.
        analytics.setCurrentScreen(activity, view.screenName, null)
    }

    /**
     * Reports through logPurchase with the guide's productType as variant and the PurchaseSource
     * enum name as product list. fragment and isUpgrade do not change the event.
     */
    override fun logBasicGuidePurchase(
            fragment: AbstractFragment?,
            guide: TransientGuide,
            isUpgrade: Boolean,
            inAppPurchaseInformation: InAppPurchaseInformation?,
            discountCoupon: String?,
            source: PurchaseSource?
    ) {
        logPurchase(
                guide.commonName,
                inAppPurchaseInformation?.unformattedPrice,
                inAppPurchaseInformation?.currencyCode,
                guide.productType.toString(),
                discountCoupon,
                EventCategory.GUIDE.toString(),
                source?.name
        )
    }

    /**
     * Builds the same fields as logBasicGuidePurchase, so basic and premium purchases differ in
     * Firebase only through the values taken from the guide itself.
     */
    override fun logPremiumGuidePurchase(
            fragment: AbstractFragment?,
            guide: TransientGuide,
            isUpgrade: Boolean,
            inAppPurchaseInformation: InAppPurchaseInformation?,
            discountCoupon: String?,
            source: PurchaseSource?
    ) {
        logPurchase(
                guide.commonName,
                inAppPurchaseInformation?.unformattedPrice,
                inAppPurchaseInformation?.currencyCode,
                guide.productType.toString(),
                discountCoupon,
                EventCategory.GUIDE.toString(),
                source?.name
        )
    }

    override fun logIntroductionClosed(pageIndex: Int) {
    }

    /**
     * An affiliate click in the TOURS category. The label is the TourEventLabel text when one is
     * given and is omitted when it is null; the guide and tour are not written to the bundle.
     */
    override fun logTourBookingClicked(fromLabel: TourEventLabel?, guide: Guide, tour: Tour?) {
        logEvent(analytics, FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.TOURS.toString())
            fromLabel?.toString()?.let {
                putString(LABEL, it)
            }

        })
    }

    /**
     * Flight and travel-deal clicks both use the guide's common name as label and differ only in
     * category.
     */
    override fun logFlightBookingClicked(guide: Guide) {
        logEvent(analytics, FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.FLIGHTS.toString())
            putString(LABEL, guide.commonName)
        })
    }

    override fun logTravelDealBookingClicked(guide: Guide, deal: ServerSideChapter?) {
        logEvent(analytics, FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.TRAVEL_DEALS.toString())
            putString(LABEL, guide.commonName)
        })
    }

    /**
     * Only the HOTELS category and the source label are sent; nothing about the hotel or guide
     * goes into the bundle.
     */
    override fun logHotelBookingClicked(hotel: GuideLocation?, guide: Guide?, source: AccommodationEventLabel) {
        logEvent(analytics, FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.HOTELS.toString())
            putString(LABEL, source.toString())
        })
    }

    override fun logPackageDealImpression(deal: PackageDeal?, screenView: ScreenView?) {
    }

    override fun logGuideOpen(fragment: AbstractFragment?, guide: Guide?) {
    }

    /**
     * Package deals pass null as variant, so no VARIANT key is written; couponId is not part of
     * the event.
     */
    override fun logPackageDealPurchase(
            fragment: AbstractFragment?,
            deal: PackageDeal,
            inAppPurchaseInformation: InAppPurchaseInformation?,
            couponId: Int,
            discountedCoupon: String?,
            source: PurchaseSource?
    ) {
        logPurchase(
                deal.commonName,
                inAppPurchaseInformation?.unformattedPrice,
                inAppPurchaseInformation?.currencyCode,
                null,
                discountedCoupon,
                EventCategory.PACKAGE_DEAL.toString(),
                source?.name
        )

    }

    override fun logGuideImpression(guide: TransientGuide?, screenView: ScreenView?) {
    }

    override fun logNearMeNowOpened(context: Context?) {
    }

    override fun logPOIOpen(fragment: AbstractFragment?, guide: Guide?, pointOfInterest: GuideLocation?) {
    }

    override fun logYelpOpened(rating: Affiliate?, pointOfInterest: GuideLocation?, guide: Guide?) {
    }

    override fun logYelpShown(rating: Affiliate?, pointOfInterest: GuideLocation?, guide: Guide?) {
    }

    override fun logReturnedFromYelp(rating: Affiliate?, pointOfInterest: GuideLocation?, guide: Guide?) {
    }

    override fun logNotificationsToggle(fragment: AbstractFragment?, areNotificationsEnabled: Boolean) {
    }

    override fun logTourRecommendationsToggle(fragment: AbstractFragment?, areTourRecommendationsEnabled: Boolean) {
    }

    override fun logChapterClicked(name: String?, position: Int, guideId: Int) {
    }

    /**
     * Any item that is not a Guide is categorised as PACKAGE_DEAL. The label is the in-app product
     * id, not the display name.
     */
    override fun logCouponClicked(item: PurchasableItem) {
        logEvent(analytics, COUPON_CLICKED, Bundle().apply {
            putString(CATEGORY, (if (item is Guide) EventCategory.GUIDE else EventCategory.PACKAGE_DEAL).toString())
            putString(LABEL, item.inAppProductId)
        })
    }

    override fun logWhatsIncludedClicked(product: PurchasableItem?) {
        // Declared without values so the compiler checks that both branches which reach logEvent
        // assign them.
        val category: String
        val commonName: String

        if (product is Guide) {
            category = EventCategory.GUIDE.toString()
            commonName = product.commonName
        } else if (product is PackageDeal) {
            category = EventCategory.PACKAGE_DEAL.toString()
            commonName = product.commonName
        } else {
            // A null product or any type other than Guide or PackageDeal fails both is-checks and
            // lands here. It is reported to CrashLogger as an IllegalArgumentException, and no
            // analytics event is sent.
            CrashLogger.getInstance().logException(
                    IllegalArgumentException("Unhandled product type: $product"))
            return
        }

        logEvent(analytics, EventAction.WHATS_INCLUDED_CLICKED, Bundle().apply {
            putString(CATEGORY, category)
            putString(LABEL, commonName)
        })
    }

    override fun logPurchaseClicked(item: PurchasableItem) {
        // Uses the same Guide-or-else category rule and product-id label as logCouponClicked.
        logEvent(analytics, PURCHASE_CLICKED, Bundle().apply {
            putString(CATEGORY, (if (item is Guide) EventCategory.GUIDE else EventCategory.PACKAGE_DEAL).toString())
            putString(LABEL, item.inAppProductId)
        })
    }

    /**
     * Upgrade, delete and preview clicks label by in-app product id, whereas the download and
     * update clicks below label by common name.
     */
    override fun logUpgradeClicked(guide: Guide) {
        logEvent(analytics, UPGRADE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.inAppProductId)
        })
    }

    override fun logDownloadFullGuideClicked(guide: Guide) {
        logEvent(analytics, FULL_DOWNLOAD_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            // A null common name gives an empty label rather than a missing one, so the LABEL key
            // is always present for these guide actions.
            putString(LABEL, guide.commonName ?: "")
        })
    }

    override fun logUpdateGuideClicked(guide: Guide) {
        logEvent(analytics, GUIDE_UPDATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.commonName ?: "")
        })
    }

    override fun logDownloadPhotosClicked(guide: Guide) {
        logEvent(analytics, PHOTO_DOWNLOAD_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.commonName ?: "")
        })
    }

    override fun logDownloadMapClicked(guide: Guide) {
        logEvent(analytics, MAP_DOWNLOAD_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.commonName ?: "")
        })
    }

    override fun logDeleteGuideClicked(guide: Guide) {
        logEvent(analytics, DELETE_GUIDE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.inAppProductId)
        })
    }

    override fun logPreviewClicked(guide: Guide) {
        logEvent(analytics, PREVIEW_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, guide.inAppProductId)
        })
    }

    override fun logGuidesPulledToRefresh() {
        // Pull-to-refresh shares one action with logTripPlannerPulledToRefresh; only the category
        // separates guides from the trip planner.
        logEvent(analytics, PULLED_TO_REFRESH, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
        })
    }

    override fun logWelcomeAccountClicked(action: String) {
        logEvent(analytics, WELCOME_ACCOUNT_CLICKED, Bundle().apply {
            putString(LABEL, action)
        })
    }

    override fun logWelcomePopularGuideClicked() {
        // Passes no bundle, so the event goes out with null parameters.
        logEvent(analytics, WELCOME_POPULAR_GUIDE_CLICKED)
    }

    override fun logWelcomeRecentGuideClicked() {
        logEvent(analytics, WELCOME_RECENT_GUIDE_CLICKED)
    }

    override fun logWelcomeRecentTripClicked() {
        logEvent(analytics, WELCOME_RECENT_TRIP_CLICKED)
    }

    override fun logWelcomeOfferClicked(commonName: String) {
        logEvent(analytics, WELCOME_OFFER_CLICKED, Bundle().apply {
            putString(LABEL, commonName)
        })
    }

    override fun logTripPlannerPulledToRefresh() {
        logEvent(analytics, PULLED_TO_REFRESH, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
        })
    }

    override fun logEventDiscountClicked(item: PurchasableItem?, place: String?) {
        // The category follows the Guide-or-else rule, so a null item also counts as PACKAGE_DEAL.
        // A null place leaves out the label.
        logEvent(analytics, EVENT_DISCOUNT_CLICKED, Bundle().apply {
            putString(CATEGORY, (if (item is Guide) EventCategory.GUIDE else EventCategory.PACKAGE_DEAL).toString())
            place?.let { putString(LABEL, it) }
        })
    }

    override fun logCrmReminderShown(context: Context?, notificationType: CrmNotificationType?, ordinal: Int) {
    }

    override fun logCrmReminderClicked(context: Context?, notificationType: CrmNotificationType?, ordinal: Int) {
    }

    override fun logCrmReminderConverted(context: Context?, type: CrmNotificationType?, item: PurchasableItem?, ordinal: Int) {
    }

    override fun logCrmReminderOptOut(context: Context?, type: CrmNotificationType?, ordinal: Int) {
    }

    override fun logHomeBaseSet(type: String?) {
        // A null type leaves out the label, so the event then carries only the TRIP_PLANNER
        // category.
        logEvent(analytics, HOME_BASE_SET, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            type?.let { putString(LABEL, type) }
        })
    }

    override fun logInAppPurchaseRestore(fragment: AbstractFragment?, item: PurchasableItem?, itemType: String?) {
    }

    override fun logFreeInAppPurchase(fragment: AbstractFragment?, item: PurchasableItem?, isCouponRedeem: Boolean, couponCode: String?, couponId: Int, mobilePurchaseType: MobilePurchaseType?, isUpgrade: Boolean, discountCouponId: Int, source: PurchaseSource?) {

        // Free purchases are logged only when a non-blank coupon code is given. null, "" or "   "
        // all return before any event or crash report.
        if (couponCode.isNullOrBlank()) {
            return
        }

        if (item is Guide) {
            // Price and currency are passed as null for a free purchase, so logPurchase writes
            // neither key.
            logPurchase(
                    item.commonName,
                    null,
                    null,
                    item.productType.toString(),
                    couponCode,
                    EventCategory.GUIDE.toString(),
                    source?.name
            )
        } else if (item is PackageDeal) {
            logPurchase(
                    item.commonName,
                    null,
                    null,
                    null,
                    couponCode,
                    EventCategory.PACKAGE_DEAL.toString(),
                    source?.name
            )
        } else {
            // Also reached for a null item, whose message then shows null as the type name.
            CrashLogger.getInstance().logException(
                    IllegalArgumentException("Unhandled purchasable item type: ${item?.javaClass?.simpleName}")
            )
        }
    }

    override fun logTripStartDateSet(month: Int) {
        // The month number is sent as text, so 3 becomes the label "3".
        logEvent(analytics, TRIP_START_DATE_SET, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, month.toString())
        })
    }

    override fun logGarsavexRecommendsChapterClicked(chapter: ServerSideChapter?) {
        // Only the GUIDE category is sent; the chapter is not written to the bundle.
        logEvent(analytics, GARSAVEX_RECOMMENDS_CHAPTER_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
        })
    }

    override fun logRestorePurchaseClicked(item: PurchasableItem) {
        logEvent(analytics, RESTORE_PURCHASE_CLICKED, Bundle().apply {
            // Same action as the no-argument overload below, with the category chosen from the
            // item type instead of APP_MENU.
            putString(CATEGORY, if (item is Guide) EventCategory.GUIDE.toString() else EventCategory.PACKAGE_DEAL.toString())
            putString(LABEL, item.inAppProductId)
        })
    }

    override fun logRestorePurchaseClicked() {
        // The no-item overload is distinguished from the item overload solely by the APP_MENU
        // category.
        logEvent(analytics, RESTORE_PURCHASE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.APP_MENU.toString())
        })
    }

    override fun logGiftAPackageLostVoucherClicked() {
        logEvent(analytics, GIFT_A_PACKAGE_LOST_VOUCHER_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.PACKAGE_DEAL.toString())
        })
    }

    override fun logHomeBaseBookingDialogButtonClick(button: String?) {
        logEvent(analytics, HOME_BASE_BOOKING_DIALOG_BUTTON_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            // A null button leaves out the label.
            button?.let { putString(LABEL, it) }
        })
    }

    override fun logNavigationToPoiStarted(type: LocationTypeLabel) {
        logEvent(analytics, NAVIGATION_STARTED, Bundle().apply {
            putString(CATEGORY, EventCategory.MAP.toString())
            // The label is the constant name with underscores turned into spaces and then
            // lowercased, so a constant FOO_BAR gives "foo bar".
            putString(LABEL, type.name.replace("_", " ").toLowerCase())
        })
    }

    override fun logNavigationToPinStarted() {
        logEvent(analytics, NAVIGATION_STARTED, Bundle().apply {
            putString(CATEGORY, EventCategory.MAP.toString())
            putString(LABEL, EventLabel.PIN.toString())
        })
    }

    override fun logNavigationToFacilityStarted() {
        logEvent(analytics, NAVIGATION_STARTED, Bundle().apply {
            putString(CATEGORY, EventCategory.MAP.toString())
            putString(LABEL, EventLabel.FACILITY.toString())
        })
    }

    override fun logTripOptimizationClicked() {
        logEvent(analytics, TRIP_OPTIMIZATION_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
        })
    }

    override fun logAbTestVariantAssigned(testName: String?, variantName: String?) {
    }

    override fun logRestaurantBookingClicked(source: RestaurantEventLabel) {
        // Only the RESTAURANTS category is sent; the source label is not added to the bundle.
        logEvent(analytics, FirebaseEvent.AFFILIATE_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.RESTAURANTS.toString())
        })
    }

    override fun logCouponRedeem(context: Context, item: PurchasableItem, couponCode: String?, parameters: String?) {
        // Redemption is logged when at least one of code or parameters is present, and each absent
        // one simply omits its key. The context and item are not written to the bundle.
        if (couponCode == null && parameters == null) {
            return
        }
        logEvent(analytics, COUPON_REDEEMED, Bundle().apply {
            parameters?.let { putString(LABEL, it) }
            couponCode?.let { putString(COUPON_CODE, it) }
        })
    }

    override fun logOutdatedGuideOpened(months: Int) {
        // The age in months is sent as a text label, so 14 becomes "14".
        logEvent(analytics, OUTDATED_GUIDE_OPENED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            putString(LABEL, months.toString())
        })
    }

    override fun logAppRatingOptionClicked(which: EventAction, source: String) {
        // The category is the caller's free-text source. The label is the action name lowercased
        // with a trailing "_clicked" removed, so an action named X_CLICKED gives "x"; a name
        // without that suffix passes through lowercased.
        logEvent(analytics, FirebaseEvent.APP_RATING_CLICKED, Bundle().apply {
            putString(CATEGORY, source)
            putString(LABEL, which.name.toLowerCase().removeSuffix("_clicked"))
        })
    }

    override fun logPlaceFiltersApplied(sourceLabel: String?) {
        logEvent(analytics, PLACE_FILTERS_APPLIED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            sourceLabel?.let { putString(LABEL, it) }
        })
    }

    override fun logStorageLocationChanged(removable: Boolean, complete: Boolean) {
        logEvent(analytics, STORAGE_LOCATION_CHANGED, Bundle().apply {
            putString(CATEGORY, EventCategory.SETTINGS.toString())
            // The label joins the two flags, so removable true and complete false gives
            // "removable, partial".
            putString(LABEL, "${(if (removable) "removable" else "internal")}, ${(if (complete) "complete" else "partial")}")
        })
    }

    override fun logPublisherRatingClicked(publisher: Publisher) {
        // Bypasses the logEvent helpers and builds a per-publisher event name: the publisher name
        // lowercased, an underscore, then "rating_clicked". Bundle.EMPTY is passed as parameters,
        // so each publisher gets its own event name.
        analytics.logEvent("${publisher.name.toLowerCase()}_${EventAction.RATING_CLICKED.name.toLowerCase()}", Bundle.EMPTY)
    }

    /**
     * The four logAddedToTrip overloads share ADDED_TO_TRIP in the TRIP_PLANNER category. This one
     * derives its label from the location type with the same rule as logNavigationToPoiStarted;
     * the other overloads use a fixed EventLabel.
     */
    override fun logAddedToTrip(label: LocationTypeLabel) {
        logEvent(analytics, ADDED_TO_TRIP, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, label.name.replace("_", " ").toLowerCase())
        })
    }

    override fun logAddedToTrip(pin: PlaceListItem) {
        logEvent(analytics, ADDED_TO_TRIP, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, EventLabel.PIN.toString())
        })
    }

    override fun logAddedToTrip(item: Facility?) {
        logEvent(analytics, ADDED_TO_TRIP, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, EventLabel.FACILITY.toString())
        })
    }

    override fun logAddedToTrip(tourId: String?) {
        logEvent(analytics, ADDED_TO_TRIP, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, EventLabel.TOUR.toString())
        })
    }

    override fun logTripCreated(guide: TransientGuide?) {
        // A null guide or a null common name gives an empty label.
        logEvent(analytics, TRIP_CREATED, Bundle().apply {
            putString(CATEGORY, EventCategory.TRIP_PLANNER.toString())
            putString(LABEL, guide?.commonName ?: "")
        })
    }

    override fun logPinCreated(isAddressSearchResult: Boolean) {
        logEvent(analytics, PIN_CREATED, Bundle().apply {
            putString(CATEGORY, EventCategory.MAP.toString())
            // The label tells pins from an address search apart from pins made by a long tap.
            putString(LABEL, (if (isAddressSearchResult) EventLabel.ADDRESS_SEARCH else EventLabel.LONG_TAP).toString())
        })
    }

    override fun logPoiPhotoUploadClicked(option: String?) {
        logEvent(analytics, POI_PHOTO_UPLOAD_CLICKED, Bundle().apply {
            option?.let { putString(LABEL, it) }
        })
    }

    override fun logPoiPhotoUploaded(success: Boolean) {
        logEvent(analytics, POI_PHOTO_UPLOADED, Bundle().apply {
            // The result is sent as the text "success" or "fail", never as a boolean parameter.
            putString(LABEL,  if (success) "success" else "fail")
        })
    }

    override fun logPhrasebookPhraseClicked(sectionName: String) {
        logEvent(analytics, PHRASEBOOK_PHRASE_CLICKED, Bundle().apply { putString(LABEL, sectionName) })
    }

    override fun logPhrasebookSectionViewed(sectionName: String) {
        logEvent(analytics, PHRASEBOOK_SECTION_VIEWED, Bundle().apply { putString(LABEL, sectionName) })
    }

    override fun logSignInAttempted(
            provider: IdentityProvider,
            isSuccess: Boolean,
            isInteractive: Boolean,
            errorCode: Int
    ) {
        // Only successful sign-ins create an event, labelled with the provider's
        // uniqueProviderName. isInteractive and errorCode are not written to the bundle.
        if (isSuccess) {
            logEvent(analytics, SIGNED_IN, Bundle().apply {
                putString(CATEGORY, EventCategory.USER.toString())
                putString(LABEL, provider.uniqueProviderName)
            })
        }
    }

    override fun logSignUpAttempted(
            provider: IdentityProvider,
            isSuccessful: Boolean,
            errorCode: Int
    ) {
        // As with sign-in, only a successful sign-up produces an event.
        if (isSuccessful) {
            logEvent(analytics, SIGNED_UP, Bundle().apply {
                putString(CATEGORY, EventCategory.USER.toString())
                putString(LABEL, provider.uniqueProviderName)
            })
        }
    }

    override fun logSignedOut(interactive: Boolean, provider: IdentityProvider) {
        // Non-interactive sign-outs produce no event.
        if (interactive) {
            logEvent(analytics, SIGNED_OUT, Bundle().apply {
                putString(CATEGORY, EventCategory.USER.toString())
                putString(LABEL, provider.uniqueProviderName)
            })
        }
    }

    override fun logGuideDownloadStatusIndicatorClicked(guide: Guide?) {
        logEvent(analytics, GUIDE_DOWNLOAD_STATUS_INDICATOR_CLICKED, Bundle().apply {
            putString(CATEGORY, EventCategory.GUIDE.toString())
            // A null guide leaves LABEL out entirely, while a guide with no common name writes an
            // empty label.
            guide?.let {
                putString(LABEL, it.commonName ?: "")
            }
        })
    }

    override fun logIntroductionAnalyticsConsentClicked(granted: Boolean) {
        logEvent(analytics, INTRODUCTION_ANALYTICS_CONSENT_CLICKED, Bundle().apply {
            putString(LABEL, if (granted) "granted" else "revoked")
        })
    }

    override fun logPrivacySettingsConsentClicked(type: PrivacyConsentType, granted: Boolean) {
        logEvent(analytics, PRIVACY_SETTINGS_CONSENT_CLICKED, Bundle().apply {
            // The label has the form "<type>:<state>", so FIREBASE_ANALYTICS granted gives
            // "firebase analytics:granted". logContextualConsentClicked uses the same format under
            // a different action.
            putString(LABEL, "${type.name.toLowerCase().replace("_", " ")}:${if (granted) "granted" else "revoked"}")
        })
    }

    override fun logContextualConsentClicked(type: PrivacyConsentType, granted: Boolean) {
        logEvent(analytics, CONTEXTUAL_CONSENT_CLICKED, Bundle().apply {
            putString(LABEL, "${type.name.toLowerCase().replace("_", " ")}:${if (granted) "granted" else "revoked"}")
        })
    }

    override fun logDeeplinkAppInstalled(campaign: String) {
        logEvent(analytics, DEEPLINK_APP_INSTALLED, Bundle().apply {
            putString(LABEL, campaign)
        })
    }

    override fun logGameCompleted(difficulty: TravelQuizDifficulty) {
        logEvent(analytics, GAME_COMPLETED, Bundle().apply {
            // Here underscores are removed rather than turned into spaces, so a constant A_B
            // becomes "ab", unlike the map and trip labels.
            putString(LABEL, difficulty.name.toLowerCase().replace("_", ""))
        })
    }

    override fun logShortcutOpened(template: GuideShortcutManager.ShortcutTemplate) {
        logEvent(analytics, SHORTCUT_OPENED, Bundle().apply {
            // Uses the same underscore-removing rule as logGameCompleted.
            putString(LABEL, template.name.toLowerCase().replace("_", ""))
        })
    }

    override fun logExternalMapsLinkClicked(where: String) {
        logEvent(analytics, EXTERNAL_MAPS_LINK_CLICKED, Bundle().apply {
            putString(LABEL, where)
        })
    }

    override fun logTripDayTourShown() {
        // The shown and dismissed events carry no bundle; only the swipe event adds a label, the
        // card position as text.
        logEvent(analytics, TRIP_DAY_TOUR_UPSELL_SHOWN)
    }

    override fun logTripDayTourSwiped(position: Int) {
        logEvent(analytics, TRIP_DAY_TOUR_UPSELL_SWIPED, Bundle().apply {
            putString(LABEL, position.toString())
        })
    }

    override fun logTripDayTourDismissed() {
        logEvent(analytics, TRIP_DAY_TOUR_UPSELL_DISMISSED)
    }

}

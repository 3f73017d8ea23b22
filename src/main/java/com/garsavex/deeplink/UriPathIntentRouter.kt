/*
 * Turns the data URI of an incoming deep-link Intent into an ordered list of Intents to start,
 * choosing the branch by the URI's first path segment. The "map" and "trips" branches call
 * routeIntent again with a built "guides/<id>" URL, so the guide's own screen comes first and the
 * deeper screen is added only when that screen is GuideStartActivity. When nothing can be shown,
 * some branches post a sticky StartScreenPageSelectedEvent and return a single
 * IntentRouter.NO_ACTION, while others return an empty list. Routing reads shared singletons and
 * may, on the calling thread, refresh server lists, query the databases or wait for a network
 * response.
 */
package com.garsavex.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.GiftUnlimitedPackageActivity
import com.garsavex.activities.GuideStartActivity
import com.garsavex.activities.MainActivity.StartScreenPage
import com.garsavex.activities.MainActivity.StartScreenPageSelectedEvent
import com.garsavex.activities.MapActivity
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity
import com.garsavex.activities.RestorePurchasesActivity
import com.garsavex.activities.account.CompleteResetPasswordActivity
import com.garsavex.activities.account.CompleteSignupActivity
import com.garsavex.activities.fragments.PurchaseFragment
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.activities.tripplanner.TripOverviewActivity
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.activities.tripplanner.TripPlannerStartActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.PurchasableItem
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.Guide
import com.garsavex.models.GuideLocation
import com.garsavex.models.Language
import com.garsavex.models.PackageDeal
import com.garsavex.models.PlaceList
import com.garsavex.models.TransientGuide
import com.garsavex.network.NetworkManager
import com.garsavex.network.TransferMobileSalesRequest
import com.garsavex.network.TransferMobileSalesResponse
import de.greenrobot.event.EventBus
import java.io.Serializable
import java.util.UUID

/**
 * Holds no fields; every lookup is done afresh on each routeIntent call.
 */
class UriPathIntentRouter : IntentRouter {

    /**
     * Returns the Intents in launch order, an empty list when the URI matches nothing usable, or a
     * list holding only NO_ACTION when a start-screen page event was posted instead.
     */
    override fun routeIntent(intent: Intent, context: Context): List<Intent> {
        val appContext: Context = context.applicationContext
        // An Intent without a data string has nothing to route.
        var urlAsString: String = intent.dataString ?: return emptyList<Intent>()
        if (!urlAsString.contains("://")) {
            urlAsString = "http://" + urlAsString
        }
        val uri: Uri? = Uri.parse(urlAsString)
        if (uri!!.pathSegments.isEmpty()) {
            return emptyList<Intent>()
        }

        // Some things we're going to need down the road...
        val languageManager = LanguageManager.getInstance()
        val currentLanguage = languageManager.appLanguage
        val guideManager = GuideManager.getInstance()
        val preferences = UserSharedPreferences.get()
        val userAccountManager = UserAccountManager.getInstance()
        // This id decides guide accessibility, which trips are the user's own, and trip ownership.
        val localUserId = userAccountManager.signedInUserId

        // Build the Intent, based on the URI path we're getting
        TwLog.i(javaClass, "Attempting to route intent with URI: $urlAsString")
        // Query parameters by name; a value may be null, so each branch checks the keys it needs.
        val queryData: Map<String, String?> = StringUtils.queryToParameters(uri.query)
        val intentList: MutableList<Intent> = mutableListOf()
        // Only the first segment picks the branch; an unknown segment leaves intentList empty and
        // falls through to the empty return at the end.
        when (uri.pathSegments[0]) {
            // The mailed sign-up and password reset links: their screens read the code from the link.
            "complete_signup" -> intentList.add(Intent(Intent.ACTION_VIEW, uri, appContext, CompleteSignupActivity::class.java))
            "complete_reset_password" -> intentList.add(Intent(Intent.ACTION_VIEW, uri, appContext, CompleteResetPasswordActivity::class.java))
            "map" -> {

                // First, try getting the guide Id.
                var guideId: Int? = if (uri.lastPathSegment.equals("mru")) {
                    // "mru" reuses the last opened guide key, taking the text before the first '|'
                    // as the id: "42|x" gives 42, while an empty or non-numeric key gives null.
                    preferences.lastOpenedGuideKey.split('|').firstOrNull()?.toIntOrNull()
                } else {
                    // "/map/42" gives 42; "/map/abc" or a missing segment gives null.
                    uri.lastPathSegment?.toIntOrNull()
                }

                // Make sure we got something.
                if (guideId == null) {
                    TwLog.w(javaClass, "Got 'locations' path with invalid guideId: $guideId")
                    // Sticky, so EventBus keeps the event for a subscriber that registers later,
                    // such as the main screen once it starts.
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                }

                // Next, add the 'guides/%s' intent, just to make sure (but using the shared code)
                // then we'll add the MapIntent to that list...
                val guideUri = "https://www.travel-app.example/guides/$guideId"
                // The recursive call runs the "guides" branch, which may refresh the server guide
                // list and yields a guide-start Intent, a purchase Intent, or NO_ACTION after
                // posting the guides page event.
                intentList.addAll(routeIntent(Intent.parseUri(guideUri, 0), appContext))

                // Find the guide, either in the current guide list or in the cached server list
                val guideDataModel = guideManager.currentGuideList.getGuideDataModel(guideId)
                // Falls back to the cached server-listed guide when the guide is not in the
                // current list.
                val guide = guideDataModel?.transientGuide ?: guideManager.getCachedServerListedGuide(guideId, currentLanguage)
                if (guide != null) {
                    // The map is stacked only when the first Intent opens the guide itself; after
                    // a purchase Intent or NO_ACTION the map is skipped.
                    if (intentList.firstOrNull()?.component?.className == GuideStartActivity::class.java.name) {
                        intentList.add(Intent(appContext, MapActivity::class.java).apply { putExtra("current_guide", guide as Serializable) })
                    }
                }
            }
            "locations" -> {
                val locationIdString: String? = uri.lastPathSegment
                // "/locations/17" gives 17; a non-numeric last segment gives null.
                val locationId: Int? = locationIdString?.toIntOrNull()


                // Check for empty location id
                if (locationId == null) {
                    TwLog.w(javaClass, "Got 'locations' path with invalid locationId: $locationId")
                    // Unlike the other branches, this returns an empty list without posting a
                    // start-screen page event.
                    return emptyList<Intent>()
                }

                // Only downloaded guides the user can access are searched, so a location that
                // exists only in other guides yields no screen.
                val locationAndGuide: Pair<GuideLocation?, TransientGuide?> = getLocationAndGuide(locationId, guideManager, localUserId, currentLanguage)
                // Only the guide half of the pair decides whether a screen opens; the place is
                // passed on by its id through PlaceDetailItem.newItem.
                if (locationAndGuide.second != null) {
                    intentList.add(PlaceDetailActivity.newPlaceDetailIntent(
                            appContext,
                            locationAndGuide.second as Guide,
                            locationAndGuide.second!!.getSscEquivalent(),
                            null,
                            listOf(PlaceDetailItem.newItem(locationId)),
                            0,
                            0,
                            false
                    ))
                }

            }
            "transfer_purchases" -> {
                // Trimmed first, so a value of only spaces counts as missing.
                val uaHash = queryData["ua_hash"]?.trim()
                if (uaHash.isNullOrEmpty()) {
                    TwLog.w(javaClass, "Got a 'transfer_purchases' path without a ua_hash!")
                    return emptyList()
                }
                // partner_id must parse as an Int; "12" passes, "abc" or a missing key stops
                // routing.
                val partnerId = queryData["partner_id"]?.toIntOrNull()
                if (partnerId == null) {
                    TwLog.w(javaClass, "Got a 'transfer_purchases' path without a partner_id!")
                    return emptyList()
                }

                // The request's response is cast to a nullable response; a null result, a bad HTTP
                // status or a bad API status all end routing with no screen.
                val resp = NetworkManager.getInstance().execute(
                        TransferMobileSalesRequest(appContext, currentLanguage, uaHash, partnerId)
                ) as TransferMobileSalesResponse?
                if (resp == null || !resp.isHttpStatusOk || !resp.isApiStatusOK) {
                    TwLog.e(javaClass, "Failed to transfer mobile sales!")
                    return emptyList()
                }

                val userMessage = resp.userMessage
                // A transfer that succeeded but came back with no message, or a blank one, still
                // opens no screen.
                if (userMessage == null || userMessage.isBlank()) {
                    TwLog.e(javaClass, "No message to show to the user! Skipping interaction.")
                    return emptyList()
                } else {
                    // Add the dialog extras to the restore purchases intent
                    intentList.add(RestorePurchasesActivity.newIntent(StartScreenPage.GUIDES, true, appContext).apply {
                        // These extras tell RestorePurchasesActivity to show a dialog carrying the
                        // server's message.
                        putExtra("com.garsavex.deeplink.IntentRouter.SHOW_DIALOG", true)
                        // With transferredCount 0 the screen shows only the dialog; with 3 it
                        // shows the dialog over the restore screen.
                        putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_ONLY", resp.transferredCount == 0)
                        putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_MESSAGE", resp.userMessage)
                        putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_POSITIVE", context.getString(R.string.dialog_ok))
                        // With nothing transferred the dialog gets no negative button, so only OK
                        // is offered.
                        putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_NEGATIVE", if (resp.transferredCount == 0) null else context.getString(R.string.dialog_cancel))
                    })
                }
            }

            // "open_guide" is handled the same way as "guides"
            "guides", "open_guide" -> {

                // Check if this deep-link carries a coupon code
                val couponCode = queryData["coupon"]

                // Check if there's a 'location_id' param, otherwise it may be in the path
                val guideId: Int? = queryData["location_id"]?.toIntOrNull() ?: uri.lastPathSegment?.toIntOrNull()

                // Show the guides page if we have nothing to route to
                if (guideId == null && couponCode == null) {
                    TwLog.w(javaClass, "Got 'open_guide path' with no guide and no coupon!")
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                }

                // If we've been passed a coupon code, set it so that the purchase flow can
                // use it to load the appropriate guide.
                if (couponCode != null) {
                    // The coupon is stored before the guide lookup, so it stays set even when the
                    // guide turns out to be unknown and the guides page is shown.
                    PurchaseFragment.setGuideDeeplinkCouponCode(couponCode)
                }

                // Look up the guide, refreshing the server-listed guides if it isn't known yet.
                var guideDataModel: GuideDataModel? = if (guideId != null) guideManager.currentGuideList.getGuideDataModel(guideId) else null
                // The server list is refreshed only for a known id, and only once, before the
                // second lookup.
                if (guideDataModel == null && guideId != null) {
                    guideManager.refreshServerListedGuides(localUserId, currentLanguage)
                    guideDataModel = guideManager.currentGuideList.getGuideDataModel(guideId)
                }

                // This will be null if the guide isn't found.
                val guide: TransientGuide? = guideDataModel?.transientGuide

                // If the guide isn't found, show the guide selector;
                // otherwise open it, or offer it for purchase
                if (guideDataModel == null || guide == null) {
                    TwLog.w(javaClass, "Could not find guide with ID: $guideId")
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                } else {
                    intentList.add(
                            if (guideDataModel.isDownloaded && guideDataModel.isAccessible(localUserId)) {
                                GuideStartActivity.newIntent(guide as Guide, appContext)
                            } else {
                                PurchaseActivity.newPurchaseIntent(guide as PurchasableItem, PurchaseSource.UPSELL_INTENT, appContext)
                            }
                    )
                }
            }
            "special_offers" -> {
                // The last path segment is the product id; it may be null when the path has one
                // segment.
                val productId = uri.lastPathSegment

                // Get the package with the given product ID
                var pkg: PackageDeal? = guideManager.getCachedServerListedPackage(productId, currentLanguage)
                // A refresh is tried only for a non-null id that is not blank; trimming drops
                // every character up to and including the space.
                if (pkg == null && productId != null) {
                    if (productId.trim { it <= ' ' }.isNotEmpty()) {
                        guideManager.refreshServerListedPackages(userAccountManager.signedInUserId, currentLanguage)
                        pkg = guideManager.getCachedServerListedPackage(productId, currentLanguage)
                    }
                }

                // If the package wasn't found, nothing to display...
                if (pkg == null) {
                    TwLog.w(javaClass, "Could not find package with product ID: $productId")
                    // This branch selects the special offers page, not the guides page.
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(StartScreenPage.SPECIAL_OFFERS))
                    return listOf(IntentRouter.NO_ACTION)
                }

                // If the package has a bespoke purchase flow, use it; otherwise use the default.
                val couponId = pkg.couponId
                // The cases are checked in order: the gift coupon first, then the unlimited coupon
                // only in a miniapp build, and every other package takes the default purchase flow
                // with the SALES_PUSH source.
                when {
                    couponId == appContext.resources.getInteger(R.integer.gift_unlimited_package_coupon_id) -> {
                        intentList.add(GiftUnlimitedPackageActivity.newIntent(pkg, appContext, PurchaseSource.SALES_PUSH))
                    }
                    couponId == appContext.resources.getInteger(R.integer.unlimited_package_coupon_id) && appContext.resources.getBoolean(R.bool.is_garsavex_miniapp) -> {
                        intentList.add(MiniappContainerUnlimitedUpsellActivity.newIntent(appContext))
                    }
                    else -> {
                        intentList.add(PurchaseActivity.newPurchaseIntent(pkg as PurchasableItem, PurchaseSource.SALES_PUSH, appContext))
                    }
                }
            }
            "trips" -> {

                // First, try getting the trip Id.
                var tripId: UUID? = if (uri.lastPathSegment.equals("mru")) {
                    // "mru" reads this user's last opened trip from preferences.
                    preferences.getLastOpenedTrip(localUserId)
                } else {
                    try {
                        // A malformed UUID becomes null instead of throwing.
                        UUID.fromString(uri.lastPathSegment)
                    } catch (ignore: IllegalArgumentException) {
                        null
                    }
                }

                // Make sure we got something.
                if (tripId == null) {
                    TwLog.w(javaClass, "Invalid tripId ${uri.lastPathSegment}!")
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                }

                // Next, get the place list.
                val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
                val placeListDao = dbHelper.placeListDao
                // The signed-in user's trips are searched first and kept for the fallback name
                // below.
                val userTrips = placeListDao.getAllForUser(localUserId)
                var trip: PlaceList? = userTrips.firstOrNull { it.placeListId == tripId }
                // A trip not among the user's own is looked up by id alone, so it may be deleted
                // or belong to someone else.
                trip = trip ?: placeListDao.queryForId(tripId)
                if (trip == null) {
                    TwLog.w(javaClass, "Could not find trip with tripId ${uri.lastPathSegment}!")
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                }

                // Next, add the 'guides/%s' intent, just to make sure (but using the shared code!)
                val guideUri = "https://www.travel-app.example/guides/${trip.guideId}"
                // As in "map", the guide's own routing comes first, with the same possible
                // results.
                intentList.addAll(routeIntent(Intent.parseUri(guideUri, 0), appContext))

                // Find the guide, either in the current guide list or in the cached server list
                val guideDataModel = guideManager.currentGuideList.getGuideDataModel(trip.guideId)
                val guide = guideDataModel?.transientGuide ?: guideManager.getCachedServerListedGuide(trip.guideId, currentLanguage)
                if (guide != null) {
                    if (intentList.firstOrNull()?.component?.className == GuideStartActivity::class.java.name) {
                        // The trip planner start screen is added even for a trip the user cannot
                        // edit.
                        intentList.add(TripPlannerStartActivity.newIntent(guide as Guide, appContext))
                        // The overview is stacked only for a live trip owned by the signed-in
                        // user.
                        if (!trip.isDeleted && trip.userId == localUserId) {
                            // Built from the user's trips, so the name follows on from the
                            // existing ones.
                            val fallbackPlaceListName = TripPlannerDataHelper.getNextPlaceListFallbackName(userTrips, appContext)
                            intentList.add(TripOverviewActivity.newIntent(trip, fallbackPlaceListName, guide as Guide, appContext))
                        }
                    }
                }
            }
        }

        // There are certain circumstances where multiple Intents should be returned.
        if (intentList.isNotEmpty()) {
            // Logs each Intent's short component class name, joined by commas.
            TwLog.i(javaClass, "Found Intents for URI: $urlAsString, ${intentList.map { it.component?.shortClassName }.joinToString(",")}")
            return intentList
        } else {
            TwLog.w(javaClass, "Could not find Intent for URI: $urlAsString")
            return emptyList()
        }
    }

    // Searches the downloaded, accessible guides for the location; stops at the first guide containing it
    private fun getLocationAndGuide(locationId: Int, guideManager: GuideManager, userId: Long, language: Language): Pair<GuideLocation?, TransientGuide?> {
        var location: GuideLocation? = null
        var guide: TransientGuide? = null
        // Keeps the order of the user's guide list, which sets which guide wins when several
        // contain the location.
        val downloadedGuides = guideManager.currentGuideList.immutableMyGuidesList.filter { it.isDownloaded && it.isAccessible(userId) }
        for (downloadedGuide in downloadedGuides) {
            // Each guide has its own GUIDES database keyed by its id, so one query runs per guide
            // until a match.
            location = DBHelperFactory.getHelper(downloadedGuide.guideId, DatabaseType.GUIDES)
                    .guideLocationDao.getGuideLocationWithId(locationId, downloadedGuide.guideId, language)
            if (location == null) {
                continue
            }
            guide = downloadedGuide.transientGuide
            // A guide without transient data still ends the search, so the caller gets the
            // location with a null guide and opens nothing.
            if (guide == null) {
                TwLog.w(javaClass, "Could not find guide ${downloadedGuide.guideId} for location $location!")
            }
            break
        }
        if (location == null) {
            TwLog.w(javaClass, "Could not find location $locationId in downloaded guides!")
        }
        // Returns (null, null) when no downloaded, accessible guide holds the location.
        return Pair(location, guide)
    }
}

/*
 * Fans every analytics event out to a list of analyzer back ends, held by one shared instance, so
 * callers report an event once through getInstance() and each back end in the list receives it.
 * initialize builds that list from a resource flag and must run before any other method, because
 * every forwarding loop reads the list and the list stays null until then. Apart from initialize
 * and logScreenView, each method passes its arguments unchanged to the same method on each
 * analyzer in list order, and a few also write a local log line. logScreenView alone keeps state:
 * the last forwarded screen and its time, so the same screen is not reported again within thirty
 * minutes.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.travelquiz.TravelQuizDifficulty;
import com.garsavex.analytics.firebase.FirebaseAnalyzer;
import com.garsavex.analytics.google.GoogleAnalyzer;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideShortcutManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Affiliate;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.Publisher;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Tour;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.notification.CrmNotificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements Analyzer itself, so it offers the same methods as the back ends it wraps, and code
 * written against Analyzer can be handed either the manager or a single back end.
 */
public class AnalyticsManager implements Analyzer {

    /**
     * Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000. logScreenView compares
     * wall-clock differences against it.
     */
    private static final long REPEAT_SCREEN_VIEW_TIMEOUT_MILLISECONDS =
            TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    /**
     * Back ends in dispatch order. It is null until initialize runs, and each initialize call
     * replaces it with a new list. With the resource flag on it holds a GoogleAnalyzer followed by
     * a FirebaseAnalyzer. With the flag off it holds only the FirebaseAnalyzer.
     */
    private List<Analyzer> mAnalyzers;
    /**
     * The last screen view that was actually forwarded, not the last one requested, because
     * skipped repeats leave it unchanged. It is null until the first forwarded view, which lets
     * that first view through unconditionally.
     */
    private ScreenView mCurrentScreenView;
    /**
     * Wall-clock time of the view held in mCurrentScreenView. Its initial 0 is never read, because
     * the repeat check only looks at it once mCurrentScreenView is non-null.
     */
    private long mLastScreenViewTime;

    /*
     * Initialization
     */

    public static AnalyticsManager getInstance() {
        // Reading LazyHolder.INSTANCE triggers that holder class's initialization on the first
        // call. The JVM runs it once, so every caller on every thread gets the same manager.
        // Creating the instance does not call initialize, so something must still do that before
        // any event is logged.
        return LazyHolder.INSTANCE;
    }

    /**
     * Rebuilds the analyzer list from scratch. A second call therefore drops the earlier analyzer
     * objects and creates and initializes new ones instead of appending to the old list.
     */
    @Override
    public void initialize(Context context) {
        // Set up analyzers, depending on which services are enabled
        mAnalyzers = new ArrayList<>();
        // The resource boolean decides at runtime whether the Google back end takes part. When it
        // does, it is added first, so it receives each event before the Firebase one.
        if (context.getResources().getBoolean(R.bool.google_analytics_enabled)) {
            mAnalyzers.add(new GoogleAnalyzer());
        }
        // Added unconditionally, so after initialize the list always holds at least one analyzer.
        mAnalyzers.add(new FirebaseAnalyzer());

        // Use the device's UA hash as the client ID
        String uaHash = DeviceInfo.getInstance().getUaHash();

        // Initialize all the analyzers
        for (Analyzer analyzer : mAnalyzers) {
            // Each analyzer is initialized before it gets the client ID. If one initialize call
            // throws, the loop stops, and analyzers later in the list are neither initialized nor
            // given an ID.
            analyzer.initialize(context);
            // The UA hash is read once above and given to every analyzer, so all back ends start
            // with the same client ID until setClientId replaces it.
            analyzer.setClientId(uaHash);
        }
    }

    /*
     * App logging
     */

    @Override
    public void setClientId(String clientId) {
        // Replaces, on every back end, the UA-hash ID set during initialize. Called before
        // initialize, this loop throws NullPointerException because the list is still null.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.setClientId(clientId);
        }
        // Written after the loop, so the line appears only if every analyzer accepted the ID
        // without throwing.
        TwLog.i(getClass(), "Setting client ID to: " + clientId);
    }

    /**
     * The Context goes through unchanged. Nothing here records that the app is open, so pairing
     * opens with closes is left to each analyzer.
     */
    @Override
    public void onAppOpen(Context context) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onAppOpen(context);
        }
        // Logged once per call after all back ends have been told, not once per analyzer.
        TwLog.i(getClass(), "App open logged.");
    }

    /**
     * Mirrors onAppOpen and keeps no state, so a close without a matching open is still forwarded.
     */
    @Override
    public void onAppClose(Context context) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onAppClose(context);
        }
        TwLog.i(getClass(), "App close logged.");
    }

    /*
     * Authentication
     */

    @Override
    public void logSignInAttempted(IdentityProvider provider, boolean isInitial,
                                   boolean isSuccessful, int statusCode) {
        // The status code and both flags are passed through unread. This class treats successful
        // and failed attempts alike.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignInAttempted(provider, isInitial, isSuccessful, statusCode);
        }
    }

    @Override
    public void logSignUpAttempted(IdentityProvider provider, boolean isSuccessful, int statusCode) {
        // Same shape as the sign-in call but without the isInitial flag. Argument order is
        // provider, success, status code.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignUpAttempted(provider, isSuccessful, statusCode);
        }
    }

    /*
     * User interaction
     */

    @Override
    public void logGuideOpen(AbstractFragment fragment, Guide guide) {
        // No throttling applies here, unlike logScreenView, so repeated opens of the same guide
        // each reach every back end.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideOpen(fragment, guide);
        }
    }

    @Override
    public void logPOIOpen(AbstractFragment fragment, Guide guide, GuideLocation location) {
        // The fragment, guide and location are handed over as they are. Any reading of them
        // happens inside each analyzer.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPOIOpen(fragment, guide, location);
        }
    }

    /*
     * User impressions
     */

    @Override
    public void logGuideImpression(TransientGuide guide, ScreenView screenView) {
        // Impressions are not de-duplicated, so the caller decides how often an item counts as
        // seen.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideImpression(guide, screenView);
        }
    }

    @Override
    public void logPackageDealImpression(PackageDeal deal, ScreenView screenView) {
        // Uses the same pattern as guide impressions, with the ScreenView passed along as context
        // rather than checked against mCurrentScreenView.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPackageDealImpression(deal, screenView);
        }
    }

    /*
     * In-app purchases
     */

    @Override
    public void logPackageDealPurchase(AbstractFragment fragment, PackageDeal packageDeal,
                                       InAppPurchaseInformation purchaseInformation,
                                       int initialPrice, String currency,
                                       PurchaseSource purchaseSource) {
        // initialPrice and currency are forwarded untouched. No conversion, rounding or validation
        // happens here.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPackageDealPurchase(fragment, packageDeal, purchaseInformation, initialPrice,
                    currency, purchaseSource);
        }
    }

    @Override
    public void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide guide,
                                        boolean isUpgrade,
                                        InAppPurchaseInformation purchaseInformation,
                                        String targetGuideId, PurchaseSource purchaseSource) {
        // isUpgrade and targetGuideId are passed in the same positions the interface declares.
        // Each analyzer decides how an upgrade differs from a first purchase.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPremiumGuidePurchase(fragment, guide, isUpgrade, purchaseInformation,
                    targetGuideId, purchaseSource);
        }
    }

    @Override
    public void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide guide,
                                      boolean isUpdate,
                                      InAppPurchaseInformation purchaseInformation,
                                      String targetGuideId, PurchaseSource purchaseSource) {
        // Same argument order as logPremiumGuidePurchase. The boolean sits in the same position
        // and is forwarded unread.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logBasicGuidePurchase(fragment, guide, isUpdate, purchaseInformation,
                    targetGuideId, purchaseSource);
        }
    }

    @Override
    public void logInAppPurchaseRestore(AbstractFragment fragment,
                                        PurchasableItem purchasableItem, String couponCode) {
        for (Analyzer analyzer : mAnalyzers) {
            // couponCode may describe how the restore happened. It is not inspected here, so an
            // absent code reaches analyzers as is.
            analyzer.logInAppPurchaseRestore(fragment, purchasableItem, couponCode);
        }
    }

    @Override
    public void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem purchasableItem,
                                     boolean showProcessingFeedback, String sku, int month,
                                     MobilePurchaseType type, boolean bypassValidation,
                                     int initialPrice, PurchaseSource purchaseSource) {
        // All nine arguments are passed in declared order. Two booleans and two ints sit among
        // them, so a swapped pair in this call would still compile; keep it aligned with the
        // interface when parameters change.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logFreeInAppPurchase(fragment, purchasableItem, showProcessingFeedback, sku,
                    month, type, bypassValidation, initialPrice, purchaseSource);
        }
    }

    @Override
    public void logCouponRedeem(Context context, PurchasableItem purchasableItem,
                                String couponCode, String sku) {
        // Takes a Context and the SKU, unlike logCouponClicked, which receives only the item. The
        // two report different moments and are not linked here.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCouponRedeem(context, purchasableItem, couponCode, sku);
        }
    }

    /*
     * App settings changes
     */

    @Override
    public void logNotificationsToggle(AbstractFragment fragment, boolean isEnabled) {
        // Forwards the new setting value only. No previous value is stored, so toggling to the
        // same state is still reported.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNotificationsToggle(fragment, isEnabled);
        }
    }

    @Override
    public void logTourRecommendationsToggle(AbstractFragment fragment, boolean isEnabled) {
        // Same pattern as the notifications toggle, with the same absence of change detection.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTourRecommendationsToggle(fragment, isEnabled);
        }
    }

    /*
     * Network connection events
     */

    @Override
    public void logNetworkStatusChange(Context context, NetworkManagerInterface.Status status) {
        // Every status callback is forwarded. Identical consecutive statuses are not filtered out.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNetworkStatusChange(context, status);
        }
    }

    /*
     * Screen views and activity tracking
     */

    @Override
    public void onActivityResume(Activity activity) {
        // The four lifecycle hooks only forward. They never touch mCurrentScreenView or
        // mLastScreenViewTime, so a pause and resume on the same screen within thirty minutes does
        // not cause the screen to be logged again.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityResume(activity);
        }
    }

    @Override
    public void onActivityPause(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            // Pause, stop and start reach analyzers in whatever order the caller invokes them. No
            // ordering is checked here.
            analyzer.onActivityPause(activity);
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityStop(activity);
        }
    }

    @Override
    public void onActivityStart(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityStart(activity);
        }
    }

    /*
     * App reminders
     */

    @Override
    public void logCrmReminderShown(Context context, CrmNotificationType notification,
                                    int messageId) {
        for (Analyzer analyzer : mAnalyzers) {
            // The notification type and messageId are forwarded together. Shown, clicked,
            // converted and opt-out events are not correlated in this class.
            analyzer.logCrmReminderShown(context, notification, messageId);
        }
    }

    @Override
    public void logCrmReminderClicked(Context context, CrmNotificationType notification,
                                      int messageId) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderClicked(context, notification, messageId);
        }
    }

    @Override
    public void logCrmReminderConverted(Context context, CrmNotificationType notification,
                                        PurchasableItem item, int messageId) {
        for (Analyzer analyzer : mAnalyzers) {
            // Unlike the other reminder calls, this one also carries the purchased item, placed
            // between the notification type and the message ID.
            analyzer.logCrmReminderConverted(context, notification, item, messageId);
        }
    }

    @Override
    public void logCrmReminderOptOut(Context context, CrmNotificationType notification,
                                     int messageId) {
        for (Analyzer analyzer : mAnalyzers) {
            // An opt-out does not stop later reminder events from being forwarded, because nothing
            // here records it.
            analyzer.logCrmReminderOptOut(context, notification, messageId);
        }
    }

    /*
     * Affiliate views
     */

    @Override
    public void logTourBookingClicked(TourEventLabel label, Guide guide, Tour tour) {
        for (Analyzer analyzer : mAnalyzers) {
            // The label, guide and tour are forwarded in that order. The label type lets each
            // analyzer tell booking entry points apart.
            analyzer.logTourBookingClicked(label, guide, tour);
        }
    }

    @Override
    public void logYelpOpened(Affiliate affiliate, GuideLocation location, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            // This method and the next two share the argument order affiliate, location, guide,
            // and none of them keeps state linking open, return and shown events.
            analyzer.logYelpOpened(affiliate, location, guide);
        }
    }

    @Override
    public void logReturnedFromYelp(Affiliate affiliate, GuideLocation location, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logReturnedFromYelp(affiliate, location, guide);
        }
    }

    @Override
    public void logYelpShown(Affiliate affiliate, GuideLocation location, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logYelpShown(affiliate, location, guide);
        }
    }

    @Override
    public void logNearMeNowOpened(Context context) {
        for (Analyzer analyzer : mAnalyzers) {
            // Only a Context is passed. Which screen was open is not added from
            // mCurrentScreenView.
            analyzer.logNearMeNowOpened(context);
        }
    }

    @Override
    public void logScreenView(ScreenView screenView, Activity activity) {
        // A null view is reported locally and dropped. State is not touched, so the next valid
        // view is compared against the last real one.
        if (screenView == null) {
            TwLog.w(getClass(), "Null ScreenView passed, could not log it!");
            return;
        }

        // Only log screens separated by cool down timeout
        long currentTime = System.currentTimeMillis();
        // Only the same screen name within the window is suppressed. For example, logging Home at
        // t=0, Map at t=5 min and Home at t=6 min sends all three, because only the most recent
        // forwarded screen is remembered.
        if (mCurrentScreenView != null &&
                mCurrentScreenView.getScreenName().equals(screenView.getScreenName()) &&
                currentTime - mLastScreenViewTime < REPEAT_SCREEN_VIEW_TIMEOUT_MILLISECONDS) {
            // Returns without updating the time, so the window runs from the last forwarded view.
            // For example, Home logged at t=0 and Home again at t=20 min is skipped; Home at t=31
            // min is sent, since 31 ≥ 30 is measured from 0, not from 20.
            return;
        }

        // State is updated before forwarding. If an analyzer throws, the view still counts as
        // logged for the repeat check.
        mLastScreenViewTime = currentTime;
        mCurrentScreenView = screenView;

        // Log screen view in all analyzers
        for (Analyzer analyzer : mAnalyzers) {
            // The Activity is forwarded as given. Only the screen name decides whether this loop
            // runs.
            analyzer.logScreenView(screenView, activity);
        }
        TwLog.i(getClass(), "Screen view logged: " + screenView.getScreenName());
    }

    @Override
    public void logCouponClicked(PurchasableItem purchasableItem) {
        // Carries only the item. Any coupon code entered later is reported separately, through
        // logCouponRedeem.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCouponClicked(purchasableItem);
        }
    }

    @Override
    public void logRestorePurchaseClicked(PurchasableItem purchasableItem) {
        // This overload and the next are separate interface methods. Each forwards to its own
        // counterpart, so analyzers can tell whether an item was known when restore was clicked.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestorePurchaseClicked(purchasableItem);
        }
    }

    @Override
    public void logRestorePurchaseClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestorePurchaseClicked();
        }
    }

    @Override
    public void logPurchaseClicked(PurchasableItem purchasableItem) {
        // The three click events above and below are forwarded as they happen. Nothing here ties a
        // click to a later purchase call.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPurchaseClicked(purchasableItem);
        }
    }

    @Override
    public void logUpgradeClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logUpgradeClicked(guide);
        }
    }

    @Override
    public void logPreviewClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPreviewClicked(guide);
        }
    }

    @Override
    public void logDeleteGuideClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDeleteGuideClicked(guide);
        }
    }

    @Override
    public void logPermissionRequested(String permissionGroup, String permission,
                                       String rationale, boolean result) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPermissionRequested(permissionGroup, permission, rationale, result);
        }
    }

    @Override
    public void logIntroductionClosed(int numSlidesViewed) {
        // numSlidesViewed is forwarded without a range check, so zero or any other int reaches
        // analyzers as given.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logIntroductionClosed(numSlidesViewed);
        }
    }

    @Override
    public void logEventDiscountClicked(PurchasableItem purchasableItem, String eventName) {
        for (Analyzer analyzer : mAnalyzers) {
            // eventName is passed alongside the item without being checked against anything in
            // this class.
            analyzer.logEventDiscountClicked(purchasableItem, eventName);
        }
    }

    @Override
    public void logChapterClicked(String chapterName, int chapterOrder, int guideId) {
        // Logged before forwarding, unlike setClientId, so the line appears even if an analyzer
        // throws. The label position shows chapterOrder.
        TwLog.i(getClass(), "logChapterClicked: name=" + chapterName + ", position=" + chapterOrder
                + ", guideId=" + guideId);
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logChapterClicked(chapterName, chapterOrder, guideId);
        }
    }

    @Override
    public void logTravelDealBookingClicked(Guide guide, ServerSideChapter chapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTravelDealBookingClicked(guide, chapter);
        }
    }

    @Override
    public void logFlightBookingClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logFlightBookingClicked(guide);
        }
    }

    @Override
    public void logHotelBookingClicked(GuideLocation location, Guide guide,
                                       AccommodationEventLabel label) {
        for (Analyzer analyzer : mAnalyzers) {
            // The label is the last argument here but the first in logTourBookingClicked, so keep
            // each call in its own declared order.
            analyzer.logHotelBookingClicked(location, guide, label);
        }
    }

    @Override
    public void logAbTestVariantAssigned(String experiment, String variant) {
        for (Analyzer analyzer : mAnalyzers) {
            // Each assignment is forwarded every time it is reported. Repeated assignments of the
            // same variant are not filtered.
            analyzer.logAbTestVariantAssigned(experiment, variant);
        }
    }

    @Override
    public void logNavigationToPoiStarted(LocationTypeLabel label) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToPoiStarted(label);
        }
    }

    @Override
    public void logNavigationToPinStarted() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToPinStarted();
        }
    }

    @Override
    public void logNavigationToFacilityStarted() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToFacilityStarted();
        }
    }

    @Override
    public void logTripCreated(TransientGuide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripCreated(guide);
        }
    }

    @Override
    public void logPinCreated(boolean isFacility) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPinCreated(isFacility);
        }
    }

    @Override
    public void logAddedToTrip(LocationTypeLabel label) {
        // The four logAddedToTrip overloads are chosen at compile time from the argument's static
        // type, and each forwards to the matching overload. A String therefore always takes the
        // facility-type form.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(label);
        }
    }

    @Override
    public void logAddedToTrip(PlaceListItem poi) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(poi);
        }
    }

    @Override
    public void logAddedToTrip(Facility facility) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(facility);
        }
    }

    @Override
    public void logAddedToTrip(String facilityType) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(facilityType);
        }
    }

    @Override
    public void logSignedOut(boolean isFacebook, IdentityProvider primaryProvider) {
        for (Analyzer analyzer : mAnalyzers) {
            // Signing out does not call setClientId here, so back ends keep whatever client ID was
            // last set.
            analyzer.logSignedOut(isFacebook, primaryProvider);
        }
    }

    @Override
    public void logUpdateGuideClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logUpdateGuideClicked(guide);
        }
    }

    @Override
    public void logDownloadFullGuideClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadFullGuideClicked(guide);
        }
    }

    @Override
    public void logDownloadPhotosClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadPhotosClicked(guide);
        }
    }

    @Override
    public void logDownloadMapClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadMapClicked(guide);
        }
    }

    @Override
    public void logGarsavexRecommendsChapterClicked(ServerSideChapter chapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGarsavexRecommendsChapterClicked(chapter);
        }
    }

    @Override
    public void logGiftAPackageLostVoucherClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGiftAPackageLostVoucherClicked();
        }
    }

    @Override
    public void logGuideDownloadStatusIndicatorClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideDownloadStatusIndicatorClicked(guide);
        }
    }

    @Override
    public void logHomeBaseSet(String label) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logHomeBaseSet(label);
        }
    }

    @Override
    public void logHomeBaseBookingDialogButtonClick(String cta) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logHomeBaseBookingDialogButtonClick(cta);
        }
    }

    @Override
    public void logTripStartDateSet(int month) {
        for (Analyzer analyzer : mAnalyzers) {
            // The month int is forwarded without a range check.
            analyzer.logTripStartDateSet(month);
        }
    }

    @Override
    public void logTripOptimizationClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripOptimizationClicked();
        }
    }

    @Override
    public void logGuidesPulledToRefresh() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuidesPulledToRefresh();
        }
    }

    @Override
    public void logTripPlannerPulledToRefresh() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripPlannerPulledToRefresh();
        }
    }

    @Override
    public void logRestaurantBookingClicked(RestaurantEventLabel label) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestaurantBookingClicked(label);
        }
    }

    @Override
    public void logWhatsIncludedClicked(PurchasableItem purchasableItem) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWhatsIncludedClicked(purchasableItem);
        }
    }

    @Override
    public void logOutdatedGuideOpened(int numDaysOutdated) {
        for (Analyzer analyzer : mAnalyzers) {
            // numDaysOutdated is forwarded as given. Whether zero counts as outdated is not
            // decided here.
            analyzer.logOutdatedGuideOpened(numDaysOutdated);
        }
    }

    @Override
    public void logAppRatingOptionClicked(EventAction action, String buttonText) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAppRatingOptionClicked(action, buttonText);
        }
    }

    @Override
    public void logPlaceFiltersApplied(String filterCategories) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPlaceFiltersApplied(filterCategories);
        }
    }

    @Override
    public void logStorageLocationChanged(boolean changedToExternal, boolean userActed) {
        for (Analyzer analyzer : mAnalyzers) {
            // The two booleans are passed in declared order: destination first, then whether the
            // user caused the change.
            analyzer.logStorageLocationChanged(changedToExternal, userActed);
        }
    }

    @Override
    public void logPublisherRatingClicked(Publisher publisher) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPublisherRatingClicked(publisher);
        }
    }

    @Override
    public void logPoiPhotoUploadClicked(String poiName) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPoiPhotoUploadClicked(poiName);
        }
    }

    @Override
    public void logPoiPhotoUploaded(boolean fromCamera) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPoiPhotoUploaded(fromCamera);
        }
    }

    @Override
    public void logPhrasebookPhraseClicked(String title) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPhrasebookPhraseClicked(title);
        }
    }

    @Override
    public void logPhrasebookSectionViewed(String title) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPhrasebookSectionViewed(title);
        }
    }

    @Override
    public void logIntroductionAnalyticsConsentClicked(boolean consented) {
        for (Analyzer analyzer : mAnalyzers) {
            // The choice is reported, not enforced here: mAnalyzers stays unchanged whichever way
            // the user chooses.
            analyzer.logIntroductionAnalyticsConsentClicked(consented);
        }
    }

    @Override
    public void logPrivacySettingsConsentClicked(PrivacyConsentType consentType,
                                                 boolean consented) {
        for (Analyzer analyzer : mAnalyzers) {
            // Like the introduction consent call, this forwards the consent type and value and
            // changes no state in this class.
            analyzer.logPrivacySettingsConsentClicked(consentType, consented);
        }
    }

    @Override
    public void logContextualConsentClicked(PrivacyConsentType consentType, boolean consented) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logContextualConsentClicked(consentType, consented);
        }
    }

    @Override
    public void logDeeplinkAppInstalled(String feature) {
        for (Analyzer analyzer : mAnalyzers) {
            // The feature string is forwarded as received.
            analyzer.logDeeplinkAppInstalled(feature);
        }
    }

    @Override
    public void logGameCompleted(TravelQuizDifficulty difficulty) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGameCompleted(difficulty);
        }
    }

    @Override
    public void logShortcutOpened(GuideShortcutManager.ShortcutTemplate template) {
        for (Analyzer analyzer : mAnalyzers) {
            // The template is forwarded as received. This class keeps no record of which shortcuts
            // were opened.
            analyzer.logShortcutOpened(template);
        }
    }

    @Override
    public void logExternalMapsLinkClicked(String source) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logExternalMapsLinkClicked(source);
        }
    }

    @Override
    public void logWelcomeAccountClicked(String authenticationType) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWelcomeAccountClicked(authenticationType);
        }
    }

    @Override
    public void logWelcomePopularGuideClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWelcomePopularGuideClicked();
        }
    }

    @Override
    public void logWelcomeRecentGuideClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWelcomeRecentGuideClicked();
        }
    }

    @Override
    public void logWelcomeOfferClicked(String offer) {
        for (Analyzer analyzer : mAnalyzers) {
            // The offer string is forwarded unread, like the other welcome-screen events around
            // it.
            analyzer.logWelcomeOfferClicked(offer);
        }
    }

    @Override
    public void logTripDayTourShown() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripDayTourShown();
        }
    }

    @Override
    public void logTripDayTourSwiped(int index) {
        for (Analyzer analyzer : mAnalyzers) {
            // index is forwarded without a bounds check against the number of tour items.
            analyzer.logTripDayTourSwiped(index);
        }
    }

    @Override
    public void logTripDayTourDismissed() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripDayTourDismissed();
        }
    }

    @Override
    public void logWelcomeRecentTripClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWelcomeRecentTripClicked();
        }
    }

    /*
     * Singleton initialization nested helper
     */

    private static final class LazyHolder {
        /**
         * getInstance returns this field. The holder's static initializer runs on the first
         * getInstance call, not when AnalyticsManager itself is loaded.
         */
        private static final AnalyticsManager INSTANCE = new AnalyticsManager();
    }
}

/*
 * Declares the analytics contract: each method reports one user action, screen, purchase,
 * notification or lifecycle step, and takes the domain objects involved as arguments. Every method
 * returns void, so callers learn nothing about whether or how an event was recorded. Enums from
 * this package feed the purchase, screen and tour booking methods: PurchaseSource,
 * StaticScreenView (as a ScreenView) and TourEventLabel. The lifecycle methods take the Context or
 * Activity the caller already holds.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.travelquiz.TravelQuizDifficulty;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideShortcutManager;
import com.garsavex.models.Affiliate;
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

public interface Analyzer {

    void initialize(Context context);

    void onAppOpen(Context context);

    void onAppClose(Context context);

    /**
     * Accepts any ScreenView, so a StaticScreenView constant can be passed as is. Its
     * getScreenName is fixed once, either from the constant name or from an explicit label.
     */
    void logScreenView(ScreenView screenView, Activity activity);

    void logAbTestVariantAssigned(String abTestName, String variantName);

    void logIntroductionClosed(int slidePosition);

    void logSignedOut(boolean wasForced, IdentityProvider identityProvider);

    /**
     * The caller measures the duration and passes it as an int of milliseconds, along with the
     * new-user and success flags. logSignUpAttempted takes the same shape without the new-user
     * flag.
     */
    void logSignInAttempted(IdentityProvider identityProvider, boolean isNewUser, boolean wasSuccessful, int milliseconds);

    void logSignUpAttempted(IdentityProvider identityProvider, boolean wasSuccessful, int milliseconds);

    void logDownloadFullGuideClicked(Guide guide);

    void logDownloadMapClicked(Guide guide);

    void logDownloadPhotosClicked(Guide guide);

    void logPrivacySettingsConsentClicked(final PrivacyConsentType privacyConsentType, boolean isEnabled);

    /**
     * Four overloads accept a list item, a facility, a bare id or a location label. Java picks one
     * by the argument's compile-time type, so a literal null argument would not compile because it
     * matches all four.
     */
    void logAddedToTrip(final PlaceListItem poi);

    void logAddedToTrip(final Facility poi);

    void logAddedToTrip(final String poiId);

    void logAddedToTrip(final LocationTypeLabel location);

    void logPhrasebookPhraseClicked(String language);

    void logPhrasebookSectionViewed(String section);

    void logGameCompleted(final TravelQuizDifficulty difficulty);

    void logHomeBaseBookingDialogButtonClick(final String buttonLabel);

    void logHomeBaseSet(final String locationName);

    void logPermissionRequested(String source, String permissionGroup, String permission, boolean granted);

    void logHotelBookingClicked(final GuideLocation hotel, final Guide guide, AccommodationEventLabel eventLabel);

    void logFlightBookingClicked(final Guide guide);

    void logGiftAPackageLostVoucherClicked();

    void logAppRatingOptionClicked(EventAction eventAction, String appRatingType);

    void logNavigationToFacilityStarted();

    void logNavigationToPoiStarted(final LocationTypeLabel label);

    void logNavigationToPinStarted();

    void logGuidesPulledToRefresh();

    void logPreviewClicked(final Guide guide);

    void logPurchaseClicked(final PurchasableItem purchasableItem);

    void logRestorePurchaseClicked();

    void logRestorePurchaseClicked(final PurchasableItem purchasableItem);

    void logPublisherRatingClicked(final Publisher publisher);

    /**
     * logYelpOpened, logReturnedFromYelp and logYelpShown take the same affiliate, place and guide
     * triple, so one set of objects can be passed to all three.
     */
    void logYelpOpened(final Affiliate affiliate, final GuideLocation guideLocation, final Guide guide);

    void logReturnedFromYelp(final Affiliate affiliate, final GuideLocation guideLocation, final Guide guide);

    void logYelpShown(final Affiliate affiliate, final GuideLocation guideLocation, final Guide guide);

    /**
     * The parameter named guideLocation is a TourEventLabel. Its toString yields a readable label
     * such as CuratedTripTour rather than CURATED_TRIP_TOUR.
     */
    void logTourBookingClicked(TourEventLabel guideLocation, Guide guide, Tour tour);

    void logRestaurantBookingClicked(final RestaurantEventLabel restaurant);

    void setClientId(String clientId);

    void logPOIOpen(final AbstractFragment sender, final Guide guide, final GuideLocation guideLocation);

    void logNetworkStatusChange(final Context context, final NetworkManagerInterface.Status status);

    void logUpgradeClicked(final Guide guide);

    void logUpdateGuideClicked(final Guide guide);

    void logGuideOpen(final AbstractFragment sender, final Guide guide);

    /**
     * Both the old and the new external-storage flag are passed, so a caller must read the
     * previous setting before applying the change.
     */
    void logStorageLocationChanged(boolean oldFromExternal, boolean fromExternal);

    void logNotificationsToggle(final AbstractFragment caller, boolean newState);

    void logTourRecommendationsToggle(final AbstractFragment caller, boolean newState);

    /**
     * Both positions are passed rather than their difference, for example 2 and 5 rather than 3.
     */
    void logChapterClicked(String chapterId, int previousPosition, int nextPosition);

    /**
     * Shares its parameter list with logBasicGuidePurchase. The origin travels twice: as a
     * free-form iapSource string and as a PurchaseSource constant whose getName gives a display
     * form.
     */
    void logPremiumGuidePurchase(final AbstractFragment caller, final TransientGuide guide,
                                 boolean wasUpgrade,
                                 InAppPurchaseInformation iap, final String iapSource, PurchaseSource purchaseSource);

    /**
     * Differs from the guide purchase methods by taking a PackageDeal and an int downloads count,
     * with the store details named iabPurchase.
     */
    void logPackageDealPurchase(final AbstractFragment caller, final PackageDeal iap, InAppPurchaseInformation iabPurchase, int downloads,
                                final String iapSource, PurchaseSource purchaseSource);

    void logGuideImpression(final TransientGuide guide, ScreenView screenView);

    void logPackageDealImpression(final PackageDeal deal, ScreenView screenView);

    void logBasicGuidePurchase(final AbstractFragment caller, final TransientGuide guide,
                               boolean wasUpgrade,
                               InAppPurchaseInformation iap, final String iapSource, final PurchaseSource purchaseSource);

    /**
     * Price is a plain int with a separate quantity, plus restricted and isUpdate flags. The kind
     * of purchase comes as a MobilePurchaseType, and the origin again as both a string and a
     * PurchaseSource.
     */
    void logFreeInAppPurchase(final AbstractFragment sender, final PurchasableItem purchasableItem, boolean restricted, final String iapSource, int quantity,
                              final MobilePurchaseType purchaseType, boolean isUpdate, int price, final PurchaseSource purchaseSource);

    void logInAppPurchaseRestore(final AbstractFragment caller, PurchasableItem purchasableItem, String iabSource);

    void logExternalMapsLinkClicked(String mapsLinkParameters);

    void logPlaceFiltersApplied(String filtersDescription);

    void logPinCreated(boolean newPin);

    void logPoiPhotoUploadClicked(String poiId);

    void logPoiPhotoUploaded(boolean wasSuccessful);

    void logGuideDownloadStatusIndicatorClicked(Guide guide);

    void logDeleteGuideClicked(Guide guide);

    /**
     * One hook per Activity lifecycle step, each given the Activity concerned. Nothing here
     * enforces that start and stop, or resume and pause, arrive in pairs.
     */
    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void logNearMeNowOpened(Context context);

    void logTripCreated(TransientGuide guide);

    /**
     * Only a day-of-year int is passed, so the year of the start date is not part of the call.
     */
    void logTripStartDateSet(int dayOfYear);

    void logTripOptimizationClicked();

    void logIntroductionAnalyticsConsentClicked(boolean analyticsGranted);

    /**
     * The four CRM reminder methods share a Context, the notification type and a conversion day.
     * Only logCrmReminderConverted also names the item bought.
     */
    void logCrmReminderShown(Context context, CrmNotificationType crmNotificationType, int conversionDay);

    void logCrmReminderConverted(Context context, CrmNotificationType crmNotificationType, PurchasableItem purchasableItem, int conversionDay);

    void logCrmReminderClicked(Context context, CrmNotificationType crmNotificationType, int conversionDay);

    void logCrmReminderOptOut(Context context, CrmNotificationType crmNotificationType, int conversionDay);

    void logWelcomeOfferClicked(String offerTitle);

    void logWelcomePopularGuideClicked();

    void logWelcomeRecentGuideClicked();

    void logWelcomeRecentTripClicked();

    void logWelcomeAccountClicked(String accountName);

    void logShortcutOpened(GuideShortcutManager.ShortcutTemplate shortcutTemplate);

    void logOutdatedGuideOpened(int majorVersion);

    void logEventDiscountClicked(PurchasableItem purchasableItem, final String eventLabel);

    void logGarsavexRecommendsChapterClicked(ServerSideChapter chapter);

    void logTripDayTourShown();

    void logTripDayTourDismissed();

    void logTripDayTourSwiped(int dayIndex);

    void logTravelDealBookingClicked(Guide guide, ServerSideChapter chapter);

    void logTripPlannerPulledToRefresh();

    void logWhatsIncludedClicked(PurchasableItem purchasableItem);

    void logContextualConsentClicked(PrivacyConsentType privacyConsentType, boolean isEnabled);

    void logDeeplinkAppInstalled(String sourcePackageName);

    void logCouponClicked(PurchasableItem purchasableItem);

    /**
     * Besides the item and the coupon code, a free-form reason string is passed, with a Context as
     * in the CRM methods.
     */
    void logCouponRedeem(Context context, PurchasableItem purchasableItem, String couponCode, String reason);

}

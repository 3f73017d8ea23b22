/*
 * Sends the app's analytics calls to Google Analytics as event, screen-view and ecommerce hits,
 * all through one Tracker built in initialize. initialize must run before any logging method,
 * because the logging paths use that tracker without a null check. Most log methods map their
 * arguments to a category, action and label and pass them to trackEvent, and every call site there
 * passes a value of 0L. Guide and package deal impressions and purchases become Product objects in
 * the newProduct overloads and go out as screen-view hits through logImpression and logPurchase.
 * Screen name and currency code are stored on the shared tracker, so each carries over into later
 * hits until something overwrites it. Several Analyzer callbacks have empty bodies here and send
 * nothing.
 */
package com.garsavex.analytics.google;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.activities.travelquiz.TravelQuizDifficulty;
import com.garsavex.analytics.AccommodationEventLabel;
import com.garsavex.analytics.Analyzer;
import com.garsavex.analytics.EventAction;
import com.garsavex.analytics.EventCategory;
import com.garsavex.analytics.EventLabel;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.RestaurantEventLabel;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.analytics.TourEventLabel;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideShortcutManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.TwLog;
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

import java.util.Locale;
import java.util.UUID;

/**
 * Google Analytics implementation
 *
 */
public final class GoogleAnalyzer implements Analyzer {
	/** Google Analytics parameter key for the currency code of the in-app product price */
	private static final String KEY_CURRENCY = "&cu";

	/** The dispatch interval for the version of the app released for testing, in seconds. */
	private static final int TESTING_DISPATCH_INTERVAL_SECONDS = 10;

	/** The single Google Analytics tracker */
	private Tracker mTracker;

	/** The application context object received in {@link #initialize(Context)}. */
	private Context mApplicationContext;

	@Override
	public void initialize(Context context) {
		// The application context is stored so that logPurchase can still hand a context to
		// BillingFactory after the caller that ran initialize has gone away.
		mApplicationContext = context.getApplicationContext();

		// GoogleAnalytics.getInstance returns the process-wide analytics object, so the settings
		// made on it below apply to the tracker created from it.
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(mApplicationContext);

		// Hits are queued on the device and sent in batches every this many seconds, as read from
		// the integer resource.
		googleAnalytics.setLocalDispatchPeriod(mApplicationContext.getResources()
				.getInteger(R.integer.google_analytics_dispatch_interval));
		// With dry run off, hits are actually transmitted rather than only built locally.
		googleAnalytics.setDryRun(false);

		// App opt-out is the inverse of the stored Google Analytics consent. Without consent the
		// library drops every hit, so the log methods below don't check consent themselves. Within
		// this class, the consent is read only at this point.
		googleAnalytics.setAppOptOut(!PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.GOOGLE_ANALYTICS));

		// The tracker comes from the production property id string resource. Every hit in this
		// class goes through mTracker, so a log call made before initialize would dereference
		// null.
		mTracker = googleAnalytics.newTracker(mApplicationContext.getString(R.string.google_analytics_production_property_id));
		// Advertising id collection is switched off and IP anonymisation is switched on for every
		// hit this tracker sends.
		mTracker.enableAdvertisingIdCollection(false);
		mTracker.setAnonymizeIp(true);
	}

	/**
	 * Does nothing: the given id never reaches the tracker, so the client id is left to the
	 * library.
	 */
	@Override
	public void setClientId(String clientId) {
	}

	/**
	 * Fires a Google Analytics event.
	 * @param category The first event attributed - as described in the Google Analytics documentation this is the name
	 *                 you supply for the group of objects you want to track.
	 * @param action The second event attributed - as described in the Google Analytics documentation this is the type
	 *               of event you want to track for a particular object.
	 * @param label The third event attributed - as described in the Google Analytics documentation this is used to
	 *              provide additional information for events.
	 * @param value An optional numeric value associated with the event.
	 * @param countsTowardsInteraction Whether this event counts towards Bounce Rate.
	 */
	private void trackEvent(EventCategory category, EventAction action, String label, Long value, boolean countsTowardsInteraction) {
		// countsTowardsInteraction is inverted into setNonInteraction, so passing false marks the
		// hit as non-interaction and it does not affect bounce rate. A null value is sent as 0. A
		// null label yields an event without a label, which several callers rely on when the label
		// source is missing.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category.toString())
				.setAction(action.toString())
				.setLabel(label)
				.setNonInteraction(!countsTowardsInteraction)
				.setValue(value == null ? 0 : value)
				.build());
	}

	// region Ecommerce

	/**
	 * Converts a {@link TransientGuide} to an Ecommerce product.
	 * @param guide The guide.
	 * @param priceInformation Optional in-app purchase price information for the guide (e.g. the code 'EUR', the price
	 *                         '9.99' and the currency sign '€'). Pass null to omit the price from the descriptor object.
	 * @param couponCode Optional coupon code used to redeem the guide for the gift recipient or null if not redeemed
	 * @return the Google Analytics Ecommerce product object populated with values from the method arguments
	 */
	private static Product newProduct(TransientGuide guide, InAppPurchaseInformation priceInformation, String couponCode) {
		// Each call builds a fresh product with quantity 1. Name, variant and category always come
		// from the guide. Price and coupon are added only when those arguments are non-null.
		Product product = new Product();
		product.setName(guide.getCommonName());

		// Impressions and coupon-based free purchases pass null here, so their products carry no
		// price.
		if (priceInformation != null) {
			product.setPrice(priceInformation.getUnformattedPrice());
		}
		// The variant carries the guide's product type, so purchases of different product types of
		// the same guide can be told apart in reports.
		product.setVariant(guide.getProductType().toString());

		// Guide coupon codes are lowercased using the guide language's locale, so "ABC" and "abc"
		// are reported as one code. Using that locale matters for letters such as the Turkish
		// dotted and dotless I.
		if (couponCode != null) {
			product.setCouponCode(couponCode.toLowerCase(guide.getLanguage().getLocale()));
		}
		product.setCategory(EventCategory.GUIDE.toString());
		// Quantity is always 1, so each purchase hit describes exactly one item.
		product.setQuantity(1);
		return product;
	}

	/**
	 * Converts a {@link PackageDeal} to an Ecommerce product.
	 * @param packageDeal The package deal.
	 * @param priceInformation Optional in-app purchase price information for the guide (e.g. the code 'EUR', the price
	 *                         '9.99' and the currency sign '€'). Pass null to omit the price from the descriptor object.
	 * @param couponCode Optional coupon code used to redeem the deal for the gift recipient.
	 * @return the Google Analytics Ecommerce product object populated with values from the method arguments
	 */
	private static Product newProduct(PackageDeal packageDeal, InAppPurchaseInformation priceInformation, String couponCode) {
		// Unlike the guide overload, this one sets no variant.
		Product product = new Product();
		product.setName(packageDeal.getCommonName());

		if (priceInformation != null) {
			product.setPrice(priceInformation.getUnformattedPrice());
		}
		// The package deal coupon keeps its original case, unlike the guide overload, which
		// lowercases it.
		if (couponCode != null) {
			product.setCouponCode(couponCode);
		}
		product.setCategory(EventCategory.PACKAGE_DEAL.toString());
		product.setQuantity(1);
		return product;
	}

	/**
	 * Logs a guide or package deal purchase.
	 * @param product The product to be purchased.
	 * @param priceInformation Price information taken from Play Store or null to leave out the price.
	 * @param productActionList The arbitrary {@code product list_name} value in the Google Analytics action descriptor or null if not applicable.
	 */
	private void logPurchase(Product product, InAppPurchaseInformation priceInformation, String productActionList) {
		// Configure the purchase transaction

		ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);
		// A new random UUID is made on every call, so logging the same purchase twice produces two
		// separate transactions.
		productAction.setTransactionId(UUID.randomUUID().toString());
		// Revenue is 0 when no price information is given, for example for free purchases redeemed
		// with a coupon.
		productAction.setTransactionRevenue(priceInformation == null ? 0 : priceInformation.getUnformattedPrice());
		// The affiliation records which billing method handled the purchase. It relies on
		// mApplicationContext having been set by initialize.
		productAction.setTransactionAffiliation(BillingFactory.getBillingMethod(mApplicationContext).toString());

		// The product action list is set only when the caller supplies one. The purchase methods
		// below pass the purchase source's name, or null when there is no source.
		if (productActionList != null) {
			productAction.setProductActionList(productActionList);
		}

		// Set the currency code
		String currencyCode = priceInformation != null
				? priceInformation.getCurrencyCode()
				: DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();

		// TextUtils.isEmpty covers both null and "". With no price information and no stored
		// preferred currency, the hit falls back to "EUR".
		if (TextUtils.isEmpty(currencyCode)) {
			currencyCode = "EUR";
		}
		// The currency is set on the tracker rather than on the hit, so it stays attached to every
		// later hit from this tracker until another purchase sets it again.
		mTracker.set(KEY_CURRENCY, currencyCode);

		// track the purchase with the analytics library
		mTracker.setScreenName(StaticScreenView.TRANSACTION.getScreenName()); // used as transaction name
		// The purchase is sent as a screen-view hit carrying the product and the purchase action.
		// The transaction screen name set just before stays on the tracker, so later events are
		// attributed to it until a screen view or impression replaces it.
		mTracker.send(new HitBuilders.ScreenViewBuilder()
				.addProduct(product)
				.setProductAction(productAction)
				.build());

		// Logged locally after the send. This logs the product and action objects, not the hit as
		// sent.
		TwLog.i(getClass(), "Tracking purchase for product: " + product + "\naction: " + productAction + "\nproduct list: " + productActionList);
	}

	/**
	 * Logs an in-app product impression in Google Analytics.
	 * @param product The impressed product.
	 * @param screenView The screen that displayed the product.
	 */
	private void logImpression(Product product, ScreenView screenView) {
		// Impressions also overwrite the tracker's screen name, so any events sent afterwards are
		// attributed to this screen.
		mTracker.setScreenName(screenView.getScreenName());
		// A null list name adds the impression without grouping it under a product list.
		mTracker.send(new HitBuilders.ScreenViewBuilder().addImpression(product, null).build());
	}

	@Override
	public void logGuideImpression(TransientGuide guide, ScreenView screenView) {
		// Impressions pass no price and no coupon, so the product has only name, variant, category
		// and quantity.
		logImpression(newProduct(guide, null, null), screenView);
	}

	@Override
	public void logPackageDealImpression(PackageDeal packageDeal, ScreenView screenView) {
		// Same as a guide impression, but the product carries the package deal category and no
		// variant.
		logImpression(newProduct(packageDeal, null, null), screenView);
	}

	// endregion

	//region Purchases

	@Override
	public void logPackageDealPurchase(AbstractFragment fragment, PackageDeal packageDeal, InAppPurchaseInformation priceInformation, int index, String couponCode, PurchaseSource purchaseSource) {
		// The fragment and index are not sent. The purchase source's name becomes the product
		// action list, or none when the source is null.
		logPurchase(newProduct(packageDeal, priceInformation, couponCode), priceInformation, purchaseSource == null ? null : purchaseSource.getName());
	}

	@Override
	public void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide guide, boolean isGiftPurchase, InAppPurchaseInformation priceInformation, String couponCode, PurchaseSource purchaseSource) {
		// The gift flag and fragment do not change the hit. Premium and basic purchases produce
		// the same kind of hit, differing only in what newProduct reads from the guide.
		logPurchase(newProduct(guide, priceInformation, couponCode), priceInformation, purchaseSource == null ? null : purchaseSource.getName());
	}

	@Override
	public void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide guide, boolean isGiftPurchase, InAppPurchaseInformation priceInformation, String couponCode, PurchaseSource purchaseSource) {
		// Same path as logPremiumGuidePurchase. The hit differs only in the guide data read by
		// newProduct.
		logPurchase(newProduct(guide, priceInformation, couponCode), priceInformation, purchaseSource == null ? null : purchaseSource.getName());
	}

	@Override
	public void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem purchasableItem, boolean isSent, String couponCode, int quantity, MobilePurchaseType mobilePurchaseType, boolean isLogged, int price, PurchaseSource purchaseSource) {
		// Only coupon codes with some non-blank text are tracked. For example, "  " trims to empty
		// and takes the else branch. Quantity, price, the sent and logged flags and the purchase
		// type are never sent.
		if (couponCode != null && !couponCode.trim().isEmpty()) {
			// Only PackageDeal and TransientGuide map to products, and PackageDeal is tested
			// first. Any other type, and null (for which instanceof is false), yields null.
			Product product = purchasableItem instanceof PackageDeal
					? newProduct((PackageDeal) purchasableItem, null, couponCode)
					: purchasableItem instanceof TransientGuide
					? newProduct((TransientGuide) purchasableItem, null, couponCode)
					: null;

			// Unsupported item types are reported to the crash logger instead of being thrown, so
			// the caller's purchase flow continues and no hit is sent.
			if (product == null) {
				CrashLogger.getInstance().logException(new IllegalArgumentException("Unhandled purchasable item type: " + (purchasableItem == null ? null : purchasableItem.getClass().getSimpleName())));
			} else {
				// Price information is null, so the transaction revenue is 0. The currency comes
				// from the user's preferred code, or "EUR" when that is empty.
				logPurchase(product, null, purchaseSource == null ? null : purchaseSource.getName());
			}
		} else {
			// Free purchases are only tracked when they were made with a coupon code
			TwLog.i(getClass(), "Not tracking free 'purchases' in Google Analytics, if they don't have a coupon code!");
		}
	}

	/**
	 * Restored purchases send nothing to Google Analytics.
	 */
	@Override
	public void logInAppPurchaseRestore(AbstractFragment fragment, PurchasableItem purchasableItem, String couponCode) {
	}

	//endregion

	// region Partner product referral tracking

	/**
	 * Logs the redemption of a partner product coupon or promotion code for a partner product. An event will be sent to
	 * Google Analytics with category {@link com.garsavex.analytics.EventCategory#PARTNER_CAMPAIGN}, action
	 * {@link com.garsavex.analytics.EventAction#COUPON_REDEEMED} and label equal to the partner product's publisher name.
	 * @param context The caller {@link android.content.Context}.
	 * @param partnerProduct The partner product.
	 * @param codeRedeemed The redeemed code if provided by the user for their purchase.
	 * @param couponCodeProductPublisherName The brand name of the product for which the partner
	 *                                       coupon code was redeemed.
	 */
	@Override
	public void logCouponRedeem(Context context, PurchasableItem partnerProduct, String codeRedeemed, String couponCodeProductPublisherName) {
		// The event is sent only when a publisher name is present. The redeemed code and the
		// product itself are not part of the hit.
		if (couponCodeProductPublisherName != null) {
			trackEvent(EventCategory.PARTNER_CAMPAIGN, EventAction.COUPON_REDEEMED, couponCodeProductPublisherName, 0L, true);
		}
	}

	// endregion

	//region Simple action events

	@Override
	public void logScreenView(ScreenView screenView, Activity activity) {
		// The screen name is stored on the tracker before the empty screen-view hit is built, so
		// the hit carries it and later events inherit it. The activity argument is not read.
		mTracker.setScreenName(screenView.getScreenName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void logCouponClicked(PurchasableItem purchasableItem) {
		// The category depends on type: a Guide gives GUIDE, and anything else, a PackageDeal
		// included, gives PACKAGE_DEAL. The item must be non-null because its in-app product id is
		// read for the label.
		trackEvent(purchasableItem instanceof Guide ? EventCategory.GUIDE : EventCategory.PACKAGE_DEAL, EventAction.COUPON_CLICKED, purchasableItem.getInAppProductId(), 0L, true);
	}

	@Override
	public void logRestorePurchaseClicked(PurchasableItem purchasableItem) {
		// Same category rule and label as logCouponClicked. Only the action differs.
		trackEvent(purchasableItem instanceof Guide ? EventCategory.GUIDE : EventCategory.PACKAGE_DEAL, EventAction.RESTORE_PURCHASE_CLICKED, purchasableItem.getInAppProductId(), 0L, true);
	}

	@Override
	public void logRestorePurchaseClicked() {
		// The menu-level restore has no item, so the event carries no label.
		trackEvent(EventCategory.APP_MENU, EventAction.RESTORE_PURCHASE_CLICKED, null, 0L, true);
	}

	@Override
	public void logPurchaseClicked(PurchasableItem purchasableItem) {
		// The category follows the same Guide-or-else rule. The label is the item's in-app product
		// id.
		trackEvent(purchasableItem instanceof Guide ? EventCategory.GUIDE : EventCategory.PACKAGE_DEAL, EventAction.PURCHASE_CLICKED, purchasableItem.getInAppProductId(), 0L, true);
	}

	@Override
	public void logUpgradeClicked(Guide guide) {
		// The label is the guide's in-app product id. The preview and delete events below use the
		// same pattern.
		trackEvent(EventCategory.GUIDE, EventAction.UPGRADE_CLICKED, guide.getInAppProductId(), 0L, true);
	}

	@Override
	public void logPreviewClicked(Guide guide) {
		trackEvent(EventCategory.GUIDE, EventAction.PREVIEW_CLICKED, guide.getInAppProductId(), 0L, true);
	}

	@Override
	public void logDeleteGuideClicked(Guide guide) {
		trackEvent(EventCategory.GUIDE, EventAction.DELETE_GUIDE_CLICKED, guide.getInAppProductId(), 0L, true);
	}

	@Override
	public void logPermissionRequested(String permission, String viewName, String packageName, boolean permissionGranted) {
		// Denied requests are never tracked, whatever the permission.
		if (!permissionGranted) {
			return;
		}
		// A switch on a null String throws NullPointerException, so permission must be non-null
		// once it is granted. Fine and coarse location both produce the same "user location"
		// label. Every other permission falls through to default and sends nothing. viewName and
		// packageName are not sent.
		switch (permission) {
			case Manifest.permission.ACCESS_FINE_LOCATION:
			case Manifest.permission.ACCESS_COARSE_LOCATION:
				trackEvent(EventCategory.SETTINGS, EventAction.PERMISSION_GRANTED, "user location", 0L, true);
				return;
			default: // do nothing
		}
	}

	@Override
	public void logEventDiscountClicked(PurchasableItem purchasableItem, String discountCode) {
		// Here the label is the discount code, not the product id. The category still follows the
		// Guide-or-else rule.
		trackEvent(purchasableItem instanceof Guide ? EventCategory.GUIDE : EventCategory.PACKAGE_DEAL, EventAction.EVENT_DISCOUNT_CLICKED, discountCode, 0L, true);
	}

	@Override
	public void logTourBookingClicked(TourEventLabel eventLabel, Guide guide, Tour tour) {
		// Only the label's string form is sent. The guide and tour are not read.
		trackEvent(EventCategory.TOURS, EventAction.CLICKED_OUT, eventLabel.toString(), 0L, true);
	}

	@Override
	public void logTravelDealBookingClicked(Guide guide, ServerSideChapter chapter) {
		// The label is the name of the server-listed guide found in the GuideManager cache by id
		// and language. When it is not cached, the event is sent without a label. The guide
		// argument itself must be non-null.
		TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
		trackEvent(EventCategory.TRAVEL_DEALS, EventAction.CLICKED_OUT, transientGuide == null ? null : transientGuide.getCommonName(), 0L, true);
	}

	@Override
	public void logFlightBookingClicked(Guide guide) {
		TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
		// Same cache lookup as for travel deals. The only difference is the FLIGHTS category.
		trackEvent(EventCategory.FLIGHTS, EventAction.CLICKED_OUT, transientGuide == null ? null : transientGuide.getCommonName(), 0L, true);
	}

	@Override
	public void logHotelBookingClicked(GuideLocation location, Guide guide, AccommodationEventLabel eventLabel) {
		// Only the accommodation label is sent. The location and guide are not read.
		trackEvent(EventCategory.HOTELS, EventAction.CLICKED_OUT, eventLabel.toString(), 0L, true);
	}

    @Override
    public void logAbTestVariantAssigned(String experimentIds, String variantIds) {
		// Experiment and variant ids are joined by a single space: for example, "12" and "3" give
		// "12 3". Passing false makes this a non-interaction hit, so an assignment alone does not
		// count as user engagement.
		trackEvent(EventCategory.CUSTOM_AB_TEST_TRACKING, EventAction.VARIANT_ASSIGNED, experimentIds + " " + variantIds, 0L, false);
    }

    @Override
	public void logNavigationToPoiStarted(LocationTypeLabel label) {
		// The label is the enum constant's name turned into lowercase words by enumToLabelString.
		trackEvent(EventCategory.MAP, EventAction.NAVIGATION_STARTED, enumToLabelString(label), 0L, true);
	}

	@Override
	public void logNavigationToPinStarted() {
		trackEvent(EventCategory.MAP, EventAction.NAVIGATION_STARTED, EventLabel.PIN.toString(), 0L, true);
	}

	@Override
	public void logNavigationToFacilityStarted() {
		trackEvent(EventCategory.MAP, EventAction.NAVIGATION_STARTED, EventLabel.FACILITY.toString(), 0L, true);
	}

	@Override
	public void logTripCreated(TransientGuide guide) {
		// A null guide yields an event without a label instead of failing.
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.TRIP_CREATED, guide != null ? guide.getCommonName() : null, 0L, true);
	}

	@Override
	public void logPinCreated(boolean fromAddressSearch) {
		// A pin made from address search and one made by long tap get different labels under the
		// same action.
		trackEvent(EventCategory.MAP, EventAction.PIN_CREATED, (fromAddressSearch ? EventLabel.ADDRESS_SEARCH : EventLabel.LONG_TAP).toString(), 0L, true);
	}

	@Override
	public void logAddedToTrip(LocationTypeLabel locationTypeLabel) {
		// For places, the label is built from the location type. The overloads below use fixed
		// labels instead.
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, enumToLabelString(locationTypeLabel), 0L, true);
	}

	@Override
	public void logAddedToTrip(PlaceListItem pinItem) {
		// Each overload chooses a fixed label from the argument's type alone. The pin item's
		// contents are not sent.
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, EventLabel.PIN.toString(), 0L, true);
	}

	@Override
	public void logAddedToTrip(Facility facility) {
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, EventLabel.FACILITY.toString(), 0L, true);
	}

	@Override
	public void logAddedToTrip(String placesListName) {
		// Any places list is reported with the TOUR label. The list name itself is not sent.
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, EventLabel.TOUR.toString(), 0L, true);
	}

	@Override
	public void logSignInAttempted(IdentityProvider identityProvider, boolean signedInBefore, boolean success, int garsavexGuides) {
		// Only successful sign-ins by users who had signed in before are sent as SIGNED_IN.
		// Failures and first-time sign-ins send nothing here, and the guide count is never sent.
		if (signedInBefore && success) {
			trackEvent(EventCategory.USER, EventAction.SIGNED_IN, identityProvider.getUniqueProviderName(), 0L, true);
		}
	}

	@Override
	public void logSignUpAttempted(IdentityProvider identityProvider, boolean success, int garsavexGuides) {
		// Only successful sign-ups are tracked. The label is the provider's unique name.
		if (success) {
			trackEvent(EventCategory.USER, EventAction.SIGNED_UP, identityProvider.getUniqueProviderName(), 0L, true);
		}
	}

	@Override
	public void logSignedOut(boolean success, IdentityProvider identityProvider) {
		if (success) {
			// Failed sign-outs send nothing. identityProvider must be non-null when success is
			// true.
			trackEvent(EventCategory.USER, EventAction.SIGNED_OUT, identityProvider.getUniqueProviderName(), 0L, true);
		}
	}

	@Override
	public void logUpdateGuideClicked(Guide guide) {
		// The label comes from the same cached server-listed guide lookup. It is absent when the
		// guide isn't cached.
		TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
		trackEvent(EventCategory.GUIDE, EventAction.GUIDE_UPDATE_CLICKED, transientGuide == null ? null : transientGuide.getCommonName(), 0L, true);
	}

	@Override
	public void logDownloadFullGuideClicked(Guide guide) {
		// The full-download, photo and map events each repeat the cache lookup, so each sends a
		// label only while the guide is cached.
		TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
		trackEvent(EventCategory.GUIDE, EventAction.FULL_DOWNLOAD_CLICKED, transientGuide == null ? null : transientGuide.getCommonName(), 0L, true);
	}

	@Override
	public void logDownloadPhotosClicked(Guide guide) {
		TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
		trackEvent(EventCategory.GUIDE, EventAction.PHOTO_DOWNLOAD_CLICKED, transientGuide == null ? null : transientGuide.getCommonName(), 0L, true);
	}

	@Override
	public void logDownloadMapClicked(Guide guide) {
		TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
		trackEvent(EventCategory.GUIDE, EventAction.MAP_DOWNLOAD_CLICKED, transientGuide == null ? null : transientGuide.getCommonName(), 0L, true);
	}

	@Override
	public void logGarsavexRecommendsChapterClicked(ServerSideChapter chapter) {
		// A null chapter yields an event without a label.
		trackEvent(EventCategory.GUIDE, EventAction.GARSAVEX_RECOMMENDS_CHAPTER_CLICKED, chapter != null ? chapter.getTitle() : null, 0L, true);
	}

	@Override
	public void logGiftAPackageLostVoucherClicked() {
		trackEvent(EventCategory.PACKAGE_DEAL, EventAction.GIFT_A_PACKAGE_LOST_VOUCHER_CLICKED, null, 0L, true);
	}

	@Override
	public void logGuideDownloadStatusIndicatorClicked(Guide guide) {
		// Unlike the cache-based guide events, this label is read directly from the guide, and a
		// null guide gives no label.
		trackEvent(EventCategory.GUIDE, EventAction.GUIDE_DOWNLOAD_STATUS_INDICATOR_CLICKED, guide != null ? guide.getCommonName() : null, 0L, true);
	}

	@Override
	public void logHomeBaseSet(String dataSource) {
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.HOME_BASE_SET, dataSource, 0L, true);
	}

	@Override
	public void logHomeBaseBookingDialogButtonClick(String action) {
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.HOME_BASE_BOOKING_DIALOG_BUTTON_CLICKED, action, 0L, true);
	}

	@Override
	public void logTripStartDateSet(int daysFromNow) {
		// The day count is sent as text: 7 becomes "7", and a negative count such as -2 is sent as
		// "-2".
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.TRIP_START_DATE_SET, String.valueOf(daysFromNow), 0L, true);
	}

	@Override
	public void logTripOptimizationClicked() {
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.TRIP_OPTIMIZATION_CLICKED, null, 0L, true);
	}

	@Override
	public void logGuidesPulledToRefresh() {
		trackEvent(EventCategory.GUIDE, EventAction.PULLED_TO_REFRESH, null, 0L, true);
	}

	@Override
	public void logTripPlannerPulledToRefresh() {
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.PULLED_TO_REFRESH, null, 0L, true);
	}

	@Override
	public void logRestaurantBookingClicked(RestaurantEventLabel eventLabel) {
		trackEvent(EventCategory.RESTAURANTS, EventAction.CLICKED_OUT, eventLabel.toString(), 0L, true);
	}

	@Override
	public void logWhatsIncludedClicked(PurchasableItem purchasableItem) {
		// Null, and any type other than PackageDeal or Guide, is reported to the crash logger, and
		// no event is sent.
		if (purchasableItem == null || !(purchasableItem instanceof PackageDeal || purchasableItem instanceof Guide)) {
			CrashLogger.getInstance().logException(new IllegalArgumentException("Unhandled product type: " + purchasableItem));
		} else {
			TwLog.i(getClass(), "Tracking what's included opening for: " + purchasableItem);
			// Only Guide is tested, so in this branch every non-Guide item is a PackageDeal and
			// gets the package deal category.
			Guide guide = purchasableItem instanceof Guide ? ((Guide) purchasableItem) : null;
			EventCategory category = guide == null ? EventCategory.PACKAGE_DEAL : EventCategory.GUIDE;
			// Guides are labelled by product type, using the enum name lowercased in the default
			// locale with underscores kept. For example, a constant named FULL_GUIDE would give
			// "full_guide". Package deals are labelled by their common name.
			trackEvent(category, EventAction.WHATS_INCLUDED_CLICKED, guide == null ? purchasableItem.getCommonName() : guide.getProductType().name().toLowerCase(), 0L, true);
		}
	}

	@Override
	public void logOutdatedGuideOpened(int guideId) {
		// The raw guide id becomes the label: for example, 42 gives "42".
		trackEvent(EventCategory.GUIDE, EventAction.OUTDATED_GUIDE_OPENED, String.valueOf(guideId), 0L, true);
	}

	@Override
	public void logAppRatingOptionClicked(EventAction action, String positiveOrNegative) {
		// Unlike the other methods, the caller chooses the action. The label is passed through
		// unchanged.
		trackEvent(EventCategory.APP_RATING, action, positiveOrNegative, 0L, true);
	}

	@Override
	public void logPlaceFiltersApplied(String logLabel) {
		trackEvent(EventCategory.GUIDE, EventAction.PLACE_FILTERS_APPLIED, logLabel, 0L, true);
	}

	@Override
	public void logStorageLocationChanged(boolean newLocationSdCard, boolean transferSuccessful) {
		// Both flags are folded into one label: for example, an SD card target with an incomplete
		// transfer gives "removable, partial".
		trackEvent(EventCategory.SETTINGS, EventAction.STORAGE_LOCATION_CHANGED, (newLocationSdCard ? "removable" : "internal") + ", " + (transferSuccessful ? "complete" : "partial"), 0L, true);
	}

	private static String enumToLabelString(Enum anEnum) {
		// Underscores become spaces, and lowercasing uses Locale.US so the label doesn't depend on
		// the device language. For example, a constant named NEAR_BY would give "near by". A null
		// enum throws NullPointerException.
		return anEnum.name().replace("_", " ").toLowerCase(Locale.US);
	}

	@Override
	public void logPublisherRatingClicked(Publisher publisher) {
		// Publisher is passed to enumToLabelString as an enum, so its constant name becomes the
		// label.
		trackEvent(EventCategory.PUBLISHER, EventAction.RATING_CLICKED, enumToLabelString(publisher), 0L, true);
	}

	@Override
	public void logPoiPhotoUploadClicked(String whereFrom) {
		trackEvent(EventCategory.USER, EventAction.POI_PHOTO_UPLOAD_CLICKED, whereFrom, 0L, true);
	}

	@Override
	public void logPoiPhotoUploaded(boolean success) {
		// The outcome is reduced to "success" or "fail" as the label.
		trackEvent(EventCategory.USER, EventAction.POI_PHOTO_UPLOADED, success ? "success" : "fail", 0L, true);
	}

	@Override
	public void logPhrasebookPhraseClicked(String nativePhrase) {
		trackEvent(EventCategory.GUIDE, EventAction.PHRASEBOOK_PHRASE_CLICKED, nativePhrase, 0L, true);
	}

	@Override
	public void logPhrasebookSectionViewed(String nativeLanguageName) {
		trackEvent(EventCategory.GUIDE, EventAction.PHRASEBOOK_SECTION_VIEWED, nativeLanguageName, 0L, true);
	}

	@Override
	public void logIntroductionAnalyticsConsentClicked(boolean consentGranted) {
		// "granted" or "revoked" is the label. The consent type is not included, unlike the two
		// privacy events below.
		trackEvent(EventCategory.SETTINGS, EventAction.INTRODUCTION_ANALYTICS_CONSENT_CLICKED, consentGranted ? "granted" : "revoked", 0L, true);
	}

	@Override
	public void logNotificationsToggle(AbstractFragment fragment, boolean enabled) {
	}

	@Override
	public void logPrivacySettingsConsentClicked(PrivacyConsentType type, boolean consentGranted) {
		// The type name is lowercased in the default locale, with spaces for underscores, then
		// joined with the choice: for example, GOOGLE_ANALYTICS granted gives "google
		// analytics:granted".
		trackEvent(EventCategory.SETTINGS, EventAction.PRIVACY_SETTINGS_CONSENT_CLICKED, type.name().toLowerCase().replace("_", " ") + ":" + (consentGranted ? "granted" : "revoked"), 0L, true);
	}

	@Override
	public void logContextualConsentClicked(PrivacyConsentType type, boolean consentGranted) {
		// Same label format as the settings consent event. Only the action differs.
		trackEvent(EventCategory.SETTINGS, EventAction.CONTEXTUAL_CONSENT_CLICKED, type.name().toLowerCase().replace("_", " ") + ":" + (consentGranted ? "granted" : "revoked"), 0L, true);
	}

	@Override
	public void logDeeplinkAppInstalled(String campaignName) {
		trackEvent(EventCategory.PARTNER_CAMPAIGN, EventAction.DEEPLINK_APP_INSTALLED, campaignName, 0L, true);
	}

	@Override
	public void logGameCompleted(TravelQuizDifficulty travelQuizDifficulty) {
		// Underscores are removed rather than turned into spaces: for example, a constant named
		// VERY_HARD would give "veryhard".
		trackEvent(EventCategory.GUIDE, EventAction.GAME_COMPLETED, travelQuizDifficulty.name().toLowerCase().replace("_", ""), 0L, true);
	}

	@Override
	public void logShortcutOpened(GuideShortcutManager.ShortcutTemplate template) {
		// The template name is flattened the same way as the quiz difficulty, by lowercasing and
		// dropping underscores.
		trackEvent(EventCategory.GUIDE, EventAction.SHORTCUT_OPENED, template.name().toLowerCase().replace("_", ""), 0L, true);
	}

	@Override
	public void logExternalMapsLinkClicked(String whereFrom) {
		trackEvent(EventCategory.MAP, EventAction.EXTERNAL_MAPS_LINK_CLICKED, whereFrom, 0L, true);
	}

	@Override
	public void logWelcomeAccountClicked(String whereFrom) {
		trackEvent(EventCategory.USER, EventAction.WELCOME_ACCOUNT_CLICKED, whereFrom, 0L, true);
	}

	@Override
	public void logWelcomePopularGuideClicked() {
		trackEvent(EventCategory.GUIDE, EventAction.WELCOME_POPULAR_GUIDE_CLICKED, null, 0L, true);
	}

	@Override
	public void logWelcomeRecentGuideClicked() {
		trackEvent(EventCategory.GUIDE, EventAction.WELCOME_RECENT_GUIDE_CLICKED, null, 0L, true);
	}

	@Override
	public void logWelcomeRecentTripClicked() {
		trackEvent(EventCategory.TRIP_PLANNER, EventAction.WELCOME_RECENT_TRIP_CLICKED, null, 0L, true);
	}

	@Override
	public void logWelcomeOfferClicked(String whereFrom) {
		// The caller's origin string is the label. The popular, recent guide and recent trip
		// events above send no label.
		trackEvent(EventCategory.PACKAGE_DEAL, EventAction.WELCOME_OFFER_CLICKED, whereFrom, 0L, true);
	}

	@Override
	public void logTripDayTourShown() {
		trackEvent(EventCategory.TOURS, EventAction.TRIP_DAY_TOUR_UPSELL_SHOWN, null, 0L, true);
	}

	@Override
	public void logTripDayTourSwiped(int dayHours) {
		// The day's hours become the label: for example, 8 gives "8".
		trackEvent(EventCategory.TOURS, EventAction.TRIP_DAY_TOUR_UPSELL_SWIPED, String.valueOf(dayHours), 0L, true);
	}

	@Override
	public void logTripDayTourDismissed() {
		trackEvent(EventCategory.TOURS, EventAction.TRIP_DAY_TOUR_UPSELL_DISMISSED, null, 0L, true);
	}

	/**
	 * Chapter clicks and POI opens send nothing to Google Analytics.
	 */
	@Override
	public void logChapterClicked(String title, int guideId, int chapterId) {
	}

	@Override
	public void logPOIOpen(AbstractFragment fragment, Guide guide, GuideLocation location) {
	}

	@Override
	public void onActivityStart(Activity activity) {
		// unused by this implementation
	}

	@Override
	public void onActivityStop(Activity activity) {
		// unused by this implementation
	}

	@Override
	public void onActivityPause(Activity activity) {
		// unused by this implementation
	}

	@Override
	public void onActivityResume(Activity activity) {
		// unused by this implementation
	}

	@Override
	public void onAppOpen(Context context) {
		// unused by this implementation
	}

	@Override
	public void onAppClose(Context context) {
		// unused by this implementation
	}

	/**
	 * Guide opens and the affiliate shown, opened and returned callbacks below have empty bodies
	 * and send no hits.
	 */
	@Override
	public void logGuideOpen(AbstractFragment fragment, Guide guide) {
	}

	@Override
	public void logYelpShown(Affiliate affiliate, GuideLocation guideLocation, Guide guide) {
	}

	@Override
	public void logYelpOpened(Affiliate affiliate, GuideLocation guideLocation, Guide guide) {
	}

	@Override
	public void logReturnedFromYelp(Affiliate affiliate, GuideLocation guideLocation, Guide guide) {
	}

	/**
	 * Toggling tour recommendations, opening the nearby view, closing the introduction and network
	 * status changes send nothing here.
	 */
	@Override
	public void logTourRecommendationsToggle(AbstractFragment fragment, boolean consentGranted) {
	}

	@Override
	public void logNearMeNowOpened(Context context) {
	}

	@Override
	public void logIntroductionClosed(int when) {
	}

	@Override
	public void logNetworkStatusChange(Context context, NetworkManagerInterface.Status status) {
	}

	/**
	 * The CRM reminder callbacks below, from shown through converted, send no hits to Google
	 * Analytics.
	 */
	@Override
	public void logCrmReminderShown(Context context, CrmNotificationType type, int notificationId) {
	}

	@Override
	public void logCrmReminderClicked(Context context, CrmNotificationType type, int notificationId) {
	}

	@Override
	public void logCrmReminderOptOut(Context context, CrmNotificationType type, int notificationId) {
	}

	@Override
	public void logCrmReminderConverted(Context context, CrmNotificationType type, PurchasableItem purchasableItem, int notificationId) {
	}

	// endregion
}

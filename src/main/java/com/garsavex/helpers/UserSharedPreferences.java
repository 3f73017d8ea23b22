/*
 * Stores the app's settings, counters, flags and small lists in one private Android
 * SharedPreferences file, behind a single instance that initialize must bind to a context before
 * any accessor runs. Most accessors build a key from a constant prefix plus an id, version literal
 * or enum name, read it with a default, and write through small helpers that call apply. The
 * privacy consent writers call commit instead. Some readers move values from older keys to newer
 * ones, or clear lists they cannot parse. Two flags about guide downloads live only in fields and
 * are never written to the file.
 */
package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;
import com.garsavex.activities.privacy.PrivacyConsent;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.travelquiz.TravelQuizDifficulty;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.notification.CrmNotificationType;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;

public class UserSharedPreferences {

	/**
	 * Prefixes for usage counters; the accessors append the literal suffix "6.13.5", so a counter
	 * kept under a different suffix is a separate key and starts again at 0.
	 */
	public static final String POI_VIEW_COUNT = "POI_VIEW_COUNT_";
	public static final String PHRASE_SECTION_VIEW_COUNT = "PHRASE_SECTION_VIEW_COUNT_";
	public static final String PHRASE_PLAY_COUNT = "PHRASE_PLAY_COUNT_";

	public static final String APP_PROMPT_ALREADY_RATED = "APP_PROMPT_ALREADY_RATED";
	public static final String APP_PROMPT_DONT_SHOW_AGAIN = "APP_PROMPT_DONT_SHOW_AGAIN";
	public static final String APP_PROMPT_LAST_DISPLAYED = "APP_PROMPT_LAST_DISPLAYED";

	public static final String APP_PROMPT_ALREADY_RATED_NEW = "APP_PROMPT_ALREADY_RATED_NEW";
	public static final String APP_PROMPT_DONT_SHOW_AGAIN_NEW = "APP_PROMPT_DONT_SHOW_AGAIN_NEW";

	/**
	 * Joined with the literal "6.13.5" in the accessors, so this start count is per suffix, while
	 * APP_START_COUNT below is one key for every suffix.
	 */
	private static final String APP_START_COUNT_CURRENT_VERSION_PREFIX = "APP_START_COUNT_VERSION_";
	private static final String APP_START_COUNT = "APP_START_COUNT";

	@SuppressLint("SimpleDateFormat")
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	public static final String GUIDE_OPEN_COUNT = "GUIDE_OPEN_COUNT_";
	private static final String LAST_OPENED_GUIDE = "LAST_OPENED_GUIDE";
	public static final String GUIDE_TIMEZONE_ID_PREFIX = "GUIDE_TIMEZONE_ID_";

	public static final String LAST_START_VERSION = "LAST_START_VERSION";
	public static final String CURRENT_START_VERSION = "CURRENT_START_VERSION";
	/**
	 * The accessors append the literal 219 to this prefix, so the reload flag is tracked
	 * separately for each such number.
	 */
	public static final String SHOULD_RELOAD_ZENTATEC_MAP_RESOURCES_PREFIX = "SHOULD_RELOAD_ZENTATEC_MAP_RESOURCES_";

	public static final String ARE_TOUR_RECOMMENDATIONS_ENABLED = "ARE_TOUR_RECOMMENDATIONS_ENABLED";

	private static final String CRM_REMINDER_OPT_OUT_DATE_PREFIX = "CRM_REMINDER_OPT_OUT_DATE_";
	/**
	 * Older single key for the no-guide reminder opt-out; getCrmReminderOptOutDate reads it only
	 * as a fallback and copies it to the per-type key.
	 */
	private static final String CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE = "CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE";
	private static final String CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT = "CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT";
	private static final String CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX = "CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_";
	private static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX = "CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_";
	private static final String CRM_PENDING_CONVERSION_PREFIX = "CRM_PENDING_CONVERSION_";

	private static final String KEY_INSTALL_ID = "INSTALL_ID";
	public static final String PENDING_NOTIFICATION_ID_PREFIX = "PENDING_NOTIFICATION_";

	public static final String DEVELOPER_OPTIONS_ENABLED = "DEVELOPER_OPTIONS_ENABLED";
	public static final String ZENTATEC_CURRENT_VERSION = "ZENTATEC_CURRENT_VERSION";

	public static final String MAP_PROVIDER_NAME = "MAP_PROVIDER_NAME";

	public static final String IS_ZENTATEC_META_DOWNLOADED = "IS_ZENTATEC_META_DOWNLOADED";

	public static final String CURRENT_MAPS_UPGRADE_PATH = "CURRENT_MAPS_UPGRADE_PATH";
	public static final String MAP_VERSION_UPGRADE_WIZARD_SHOWN = "MAP_VERSION_UPGRADE_COMPLETED";


	public static final String GUIDE_VERSION = "GUIDE_VERSION";

	private static final String USER_BILLING_CURRENCY_CODE = "USER_BILLING_CURRENCY_CODE";
	private static final String PREFERRED_CURRENCY_CODE = "PREFERRED_CURRENCY_CODE";

	private static final String API_REQUEST_SERVER_URL_OVERRIDE = "API_REQUEST_SERVER_URL_OVERRIDE";
	private static final String API_PARTNER_ID_OVERRIDE = "API_PARTNER_ID_OVERRIDE";
	private static final String API_UP_SELL_PARTNER_ID_OVERRIDE = "API_UP_SELL_PARTNER_ID_OVERRIDE";

	private static final String USER_PREFERRED_STORAGE_PATH = "USER_PREFERRED_STORAGE_PATH";

	private static final String FIRST_SIGN_IN_SESSION = "FIRST_SIGN_IN_SESSION";

	private static final String AB_TESTING_OVERRIDE_PREFIX = "AB_TESTING_OVERRIDE_";

	private static final String SHOW_CHAPTER_ID_ON_TAP = "SHOW_CHAPTER_ID_ON_TAP";

	private static final String SYNC_GUIDE_NAVIGATION = "SYNC_GUIDE_NAVIGATION";

	private static final String USER_LANGUAGE_KEY = "USER_LANGUAGE_PREFERENCE";

	private static final String TUTORIAL_DISPLAY_COUNT_PREFIX = "TUTORIAL_DISPLAY_COUNT_";

	private static final String WAS_WARNING_SHOWN_PREFIX = "WAS_WARNING_SHOWN_";

	private static final String USE_METRIC_SYSTEM = "USE_METRIC_SYSTEM";

	private static final String REMOVED_OLD_MAP_FILES_PREFIX = "REMOVED_OLD_MAP_FILES_";

	private static final String PREFERRED_TRANSPORT_TYPE = "PREFERRED_TRANSPORT_TYPE";

	private static final String MIGRATION_PERFORMED_PREFIX = "MIGRATION_PERFORMED_";

	private static final String SHOULD_SHOW_TEST_ADS = "SHOULD_SHOW_TEST_ADS";

	private static final String SHOULD_SHOW_AD_REQUEST_TOAST = "SHOULD_SHOW_AD_REQUEST_TOAST";

	private static final String APP_INTRODUCTION_SHOWN = "APP_INTRODUCTION_SHOWN";

	private static final String IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX = "IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_";

	private static final String UA_HASH = "UA_HASH";

	private static final String FELL_BACK_TO_INTERNAL_STORAGE = "FELL_BACK_TO_INTERNAL_STORAGE";

	private static final String PRE_APPLIED_COUPON_CODE_PREFIX = "PRE_APPLIED_COUPON_CODE_";

	private static final String GUIDE_DEEPLINK_COUPON_CODE_PREFIX = "GUIDE_DEEPLINK_COUPON_CODE_";
	
	private static final String KEY_API_NETWORK_DEBUGGING_ENABLED = "KEY_API_NETWORK_DEBUGGING_ENABLED";
	
	private static final String NETWORK_STATUS = "NETWORK_STATUS";

	private static final String KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX = "KEY_EVENT_BASED_DISCOUNT_FINISHED_";

	private static final String SHOW_PUSH_WARNING = "SHOW_PUSH_WARNING";

	private static final String PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE = "PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE";

	private static final String PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE = "PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE";

	private static final String KEY_EVENT_BASED_DISCOUNT_START_TIME_PREFIX = "EVENT_BASED_DISCOUNT_START_TIME_";

	private static final String KEY_EVENT_BASED_DISCOUNT_END_TIME_PREFIX = "EVENT_BASED_DISCOUNT_END_TIME_";
	
	private static final String KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX = "KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_";

	private static final String TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME = "TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME";

	/**
	 * The value has no trailing underscore, so a key for trip 12 and id 34 reads
	 * "TRIPS_LAST_SYNCED_SECONDS_PREFIX12_34"; resetAllTripsLastSyncedMilliseconds matches on this
	 * exact text.
	 */
	private static final String TRIPS_LAST_SYNCED_MILLISECONDS_PREFIX = "TRIPS_LAST_SYNCED_SECONDS_PREFIX";

	private static final String DATABASE_STORAGE_DIRECTORY_PATH = "DATABASE_STORAGE_DIRECTORY_PATH";

	private static final String FILE_STORAGE_DIRECTORY_PATH = "FILE_STORAGE_DIRECTORY_PATH";

	private static final String SHOW_NETWORK_SETTINGS_OVERLAY = "SHOW_NETWORK_SETTINGS_OVERLAY";

	private static final String GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT = "GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT";

	private static final String LAST_SHOWN_MINIAPP_CONTAINER_UPSELL = "LAST_SHOWN_MINIAPP_CONTAINER_UPSELL";

	private static final String LAST_START_MAP_VERSION = "LAST_START_MAP_VERSION";

	private static final String LAST_OPTIMIZED_DAY_PREFIX = "LAST_OPTIMIZED_DAY_";

	private static final String TRIP_SYNC_ERROR_USER_MESSAGE_PREFIX = "TRIP_SYNC_ERROR_USER_MESSAGE_";

	private static final String MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX = "MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_";
	private static final String MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN = "MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN";

	private static final String IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED = "IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED";
	private static final String ARE_STARTUP_NOTIFICATIONS_ENABLED = "ARE_STARTUP_NOTIFICATIONS_ENABLED";
	private static final String LAST_OPENED_GUIDES_PREFIX = "LAST_OPENED_GUIDES_";

	/**
	 * Older key that held one trip UUID per id; getLastOpenedTripId reads it only to seed the
	 * newer LAST_OPENED_TRIPS_ list.
	 */
	private static final String KEY_LAST_OPENED_PLACE_LIST_ID_PREFIX = "KEY_LAST_OPENED_PLACE_LIST_ID_";
	private static final String LAST_OPENED_TRIPS_PREFIX = "LAST_OPENED_TRIPS_";

	private static final String KEY_PENDING_PUSH_TO_SYNC_TRIPS_PREFIX = "KEY_PENDING_PUSH_TO_SYNC_TRIPS_";

	private static final String KEY_PENDING_PUSH_TO_SYNC_GUIDES = "KEY_PENDING_PUSH_TO_SYNC_GUIDES";

	private static final String KEY_SINGLE_GUIDE_APP_GUIDE_OPENED = "KEY_SINGLE_GUIDE_APP_GUIDE_OPENED";

	private static final String SHOW_MAP_DEBUG_OVERLAY = "SHOW_MAP_DEBUG_OVERLAY";

	private static final String MAP_STORAGE_PATH = "MAP_STORAGE_PATH";

	private static final String IMAGES_STORAGE_PATH = "IMAGES_STORAGE_PATH";

	private static final String MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED = "MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED";

	/**
	 * Holds the pending push notification ids as one comma-joined string, for example "3,17,42".
	 */
	private static final String KEY_PENDING_PUSH_NOTIFICATIONS = "KEY_PENDING_PUSH_NOTIFICATIONS";
	private static final String KEY_CUSTOM_REQUEST_PARAMS = "KEY_CUSTOM_REQUEST_PARAMS";

	private static final String KEY_BACKGROUND_LOCATION_DISTANCE = "KEY_BACKGROUND_LOCATION_DISTANCE";
	private static final String KEY_BACKGROUND_LOCATION_TIME = "KEY_BACKGROUND_LOCATION_TIME";
	private static final String KEY_BACKGROUND_LOCATION_LAST_SENT = "KEY_BACKGROUND_LOCATION_LAST_SENT";
	private static final String KEY_BACKGROUND_LOCATION_UPDATE_LOG = "KEY_BACKGROUND_LOCATION_UPDATE_LOG";
	/**
	 * Holds the last position as the text "lat,lon"; getBackgroundLocationLastLatLong splits it
	 * back on the comma.
	 */
	private static final String KEY_BACKGROUND_LOCATION_LAST_LAT_LONG = "KEY_BACKGROUND_LOCATION_LAST_LAT_LONG";

	private static final String KEY_TRAVEL_QUIZ_SCORE_PREFIX = "KEY_TRAVEL_QUIZ_SCORE_";
	private static final String KEY_TRAVEL_QUIZ_LAST_PLAYED_DIFFICULTY_PREFIX = "KEY_TRAVEL_QUIZ_LAST_PLAYED_DIFFICULTY_";
	private static final String KEY_TRAVEL_QUIZ_LAST_PLAYED_GUIDE_PREFIX = "KEY_TRAVEL_QUIZ_LAST_PLAYED_GUIDE_";

	/**
	 * Holds the device consents as "typeId:granted" pairs joined by commas, with granted written
	 * as 1 or 0.
	 */
	private static final String KEY_DEVICE_PRIVACY_CONSENTS = "KEY_DEVICE_PRIVACY_CONSENTS";
	/**
	 * Holds the consent type ids still to be sent, as a comma-joined list of numbers.
	 */
	private static final String KEY_DEVICE_PRIVACY_CONSENTS_UNSENT = "KEY_DEVICE_PRIVACY_CONSENTS_UNSENT";

	private static final String KEY_STARTUP_COMPLETE = "KEY_STARTUP_COMPLETE";

	private static final String KEY_INITIAL_MAP_CONSENT_SHOWN = "KEY_INITIAL_MAP_CONSENT_SHOWN";

	private static final String PHRASEBOOK_CONTENT_UPDATE_MESSAGE_SHOWN_PREFIX = "PHRASEBOOK_CONTENT_UPDATE_MESSAGE_SHOWN_";
	private static final String DAY_TOUR_TIPS_ENABLED_PREFIX = "DAY_TOUR_TIPS_ENABLED_";

	private static final String KEY_GOOGLE_MAPS_WAYPOINT_LIMIT_WARNING_SHOWN = "KEY_GOOGLE_MAPS_WAYPOINT_LIMIT_WARNING_SHOWN";

	/**
	 * Both fields stay null until initialize runs; every preference accessor dereferences
	 * preferences, so a call before initialize throws NullPointerException.
	 */
	private Context applicationContext;
	private SharedPreferences preferences;

	/**
	 * Kept only in memory: these flags start false in each new process and no key in the file
	 * backs them.
	 */
	private boolean mGuideDownloadFinished;
	private boolean mOpenGuideAfterDownload;

	/**
	 * The JVM creates INSTANCE once, the first time get() touches this nested class, so the object
	 * is not built until it is first needed.
	 */
	private static class LazyHolder {
		private static final UserSharedPreferences INSTANCE = new UserSharedPreferences();
	}

	/**
	 * Returns the one shared instance; it is usable for reads and writes only after initialize has
	 * been called on it.
	 */
	public static UserSharedPreferences get() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Binds the instance to the application context, not the passed one, so a passed Activity is
	 * not held. Calling it again rebinds both fields to the same named preferences file.
	 */
	public void initialize(Context c) {
		applicationContext = c.getApplicationContext();
		preferences = applicationContext.getApplicationContext().getSharedPreferences("com.garsavex.activities.LoginActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the phrase play counter under the "6.13.5" suffix, returning 0 when it was never
	 * written.
	 */
	public int getPhrasePlayCount() {
		return preferences.getInt(PHRASE_PLAY_COUNT + "6.13.5", 0);
	}

	/**
	 * Reads the current count and writes count + 1 with apply; apply updates the in-memory map at
	 * once, so a following get sees the new value before it reaches disk.
	 */
	public void incrementPhrasePlayCount() {
		int count = getPhrasePlayCount();
		setInteger(PHRASE_PLAY_COUNT + "6.13.5", ++count);
	}

	public int getPhraseSectionViewCount() {
		return preferences.getInt(PHRASE_SECTION_VIEW_COUNT + "6.13.5", 0);
	}

	/**
	 * Same read-then-write pattern as the phrase play counter, on its own key.
	 */
	public void incrementPhraseSectionViewCount() {
		int count = getPhraseSectionViewCount();
		setInteger(PHRASE_SECTION_VIEW_COUNT + "6.13.5", ++count);
	}

	public int getPoiViewCount() {
		return preferences.getInt(POI_VIEW_COUNT + "6.13.5", 0);
	}

	/**
	 * Same read-then-write pattern, for the POI view counter.
	 */
	public void incrementPoiViewCount() {
		int count = getPoiViewCount();
		setInteger(POI_VIEW_COUNT + "6.13.5", ++count);
	}

	/**
	 * Reads the "_NEW" rated key, not APP_PROMPT_ALREADY_RATED; false until
	 * setAppPromptAlreadyRated runs.
	 */
	public boolean getAppPromptAlreadyRated() {
		return preferences.getBoolean(APP_PROMPT_ALREADY_RATED_NEW, false);
	}

	/**
	 * Sets the flag to true only; no method here writes it back to false.
	 */
	public void setAppPromptAlreadyRated() {
		setBoolean(APP_PROMPT_ALREADY_RATED_NEW, true);
	}

	/**
	 * Reads the "_NEW" opt-out key; false when never set.
	 */
	public boolean appPromptOptedOut() {
		return preferences.getBoolean(APP_PROMPT_DONT_SHOW_AGAIN_NEW, false);
	}

	public void setAppPromptOptedOut() {
		setBoolean(APP_PROMPT_DONT_SHOW_AGAIN_NEW, true);
	}

	/**
	 * Returns the stored time, or 0 when the prompt was never recorded as shown.
	 */
	public long getAppPromptLastDisplayed() {
		return preferences.getLong(APP_PROMPT_LAST_DISPLAYED, 0);
	}

	public void setAppPromptLastDisplayed(long currentTime) {
		setLong(APP_PROMPT_LAST_DISPLAYED, currentTime);
	}

	/**
	 * Uses default 1 where getAppStartCount uses 0, so it is true while the key is absent and also
	 * when it holds 1. Example: no key gives true; one incrementAppSessionCount stores 1, still
	 * true; a second stores 2, now false.
	 */
	public boolean isFirstStartup() {
		return preferences.getInt(APP_START_COUNT, 1) == 1;
	}

	/**
	 * Sets the in-memory flag only; nothing is written to the preferences file.
	 */
	public void setOpenGuideAfterDownload(boolean openGuideAfterDownload) {
		mOpenGuideAfterDownload = openGuideAfterDownload;
	}

	public boolean getOpenGuideAfterDownload() {
		return mOpenGuideAfterDownload;
	}

	/**
	 * Sets the in-memory download-finished flag; it resets to false when the process restarts.
	 */
	public void setGuideDownloadFinished(boolean guideDownloadFinished) {
		mGuideDownloadFinished = guideDownloadFinished;
	}

	public boolean isGuideDownloadFinished() {
		return mGuideDownloadFinished;
	}

	public void setGuideVersion(int guideVersion) {
		setInteger(GUIDE_VERSION, guideVersion);
	}

	/**
	 * Returns 0 when no guide version was stored.
	 */
	public int getGuideVersion() {
		return preferences.getInt(GUIDE_VERSION, 0);
	}

	/**
	 * Defaults to true, so recommendations count as enabled until explicitly switched off.
	 */
	public boolean areTourRecommendationsEnabled() {
		return preferences.getBoolean(ARE_TOUR_RECOMMENDATIONS_ENABLED, true);
	}

	public void setTourRecommendationsEnabled(boolean tourRecommendationsEnabled) {
		setBoolean(ARE_TOUR_RECOMMENDATIONS_ENABLED, tourRecommendationsEnabled);
	}

	/**
	 * Passing null makes the editor remove the key, so getMapProviderName then falls back to the
	 * default name from resources again.
	 */
	public void setMapProviderName(String mapProviderName) {
		setString(MAP_PROVIDER_NAME, mapProviderName);
	}

	/**
	 * Reads the stored name, using the resource default when no key exists, and converts it to the
	 * enum constant with the same name.
	 */
	public MapProviderFactory.MapProviderName getMapProviderName() {
		String defaultMapProviderValue = applicationContext.getString(R.string.default_map_provider_name);
		// an empty stored value means no map provider
		String mapProviderName = preferences.getString(MAP_PROVIDER_NAME, defaultMapProviderValue);
		if (mapProviderName.isEmpty()) {
			return null;
		}

		// Enum.valueOf throws IllegalArgumentException when the stored text matches no constant,
		// and the case of the text must match exactly.
		return MapProviderFactory.MapProviderName.valueOf(mapProviderName);
	}

	/**
	 * Keys are the prefix, an underscore and the guide id, so each guide has its own flag; false
	 * until set.
	 */
	public boolean isZentatecMetaDownloaded(final String guideId) {
		return preferences.getBoolean(IS_ZENTATEC_META_DOWNLOADED + "_" + guideId, false);
	}

	public void setZentatecMetaDownloaded(final String guideId, final boolean isZentatecMetaDownloaded) {
		setBoolean(IS_ZENTATEC_META_DOWNLOADED + "_" + guideId, isZentatecMetaDownloaded);
	}

	public boolean areDeveloperOptionsEnabled() {
		return preferences.getBoolean(DEVELOPER_OPTIONS_ENABLED, false);
	}

	public void setDeveloperOptionsEnabled(boolean developerOptionsEnabled) {
		setBoolean(DEVELOPER_OPTIONS_ENABLED, developerOptionsEnabled);
	}

	/**
	 * Stores the version text as given; null removes the key and the getter returns null again.
	 */
	public void setZentatecCurrentVersion(String zentatecVersion) {
		setString(ZENTATEC_CURRENT_VERSION, zentatecVersion);
	}

	public String getZentatecCurrentVersion() {
		return preferences.getString(ZENTATEC_CURRENT_VERSION, null);
	}

	/**
	 * Stores the enum's toString text, or removes the key for null; getCurrentMapsUpgradePath
	 * reverses this with valueOf.
	 */
	public void setCurrentMapsUpgradePath(MapUpgradeFragment.MapUpgradePath mapUpgradePath) {
		setString(CURRENT_MAPS_UPGRADE_PATH, mapUpgradePath != null ? mapUpgradePath.toString() : null);
	}

	/**
	 * Returns null when no path is stored; a stored text that matches no constant makes valueOf
	 * throw.
	 */
	public MapUpgradeFragment.MapUpgradePath getCurrentMapsUpgradePath() {
		String value = preferences.getString(CURRENT_MAPS_UPGRADE_PATH, null);
		if (value == null) return null;
		return MapUpgradeFragment.MapUpgradePath.valueOf(value);
	}

	/**
	 * Marks the wizard as shown for one version; the key is the constant's text
	 * "MAP_VERSION_UPGRADE_COMPLETED", an underscore and the version.
	 */
	public void setMapVersionUpgradeWizardShown(final String version) {
		setBoolean(MAP_VERSION_UPGRADE_WIZARD_SHOWN + "_" + version, true);
	}

	/**
	 * False for any version that setMapVersionUpgradeWizardShown has not marked.
	 */
	public boolean mapVersionUpgradeWizardShown(final String version) {
		return preferences.getBoolean(MAP_VERSION_UPGRADE_WIZARD_SHOWN + "_" + version, false);
	}

	public int getGuideOpenCount() {
		return preferences.getInt(GUIDE_OPEN_COUNT + "6.13.5", 0);
	}

	/**
	 * Same read-then-write increment as the other suffixed counters.
	 */
	public void incrementGuideOpenCount() {
		int count = getGuideOpenCount();
		setInteger(GUIDE_OPEN_COUNT + "6.13.5", ++count);
	}

	/**
	 * Stores the guide's string key, or removes the entry for null, so getLastOpenedGuideKey
	 * returns null afterwards.
	 */
	public void setLastOpenedGuide(Guide guide) {
		setString(LAST_OPENED_GUIDE, (guide != null) ? guide.getStringKey() : null);
	}

	public String getLastOpenedGuideKey() {
		return preferences.getString(LAST_OPENED_GUIDE, null);
	}

	/**
	 * A stored 0 means no opt-out, and then null is returned. For NO_GUIDE_REMINDER only, a
	 * missing per-type value falls back to the older single key.
	 */
	public Date getCrmReminderOptOutDate(final CrmNotificationType crmNotificationType) {
		long time = preferences.getLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + crmNotificationType.name(), 0);
		if (time == 0 && crmNotificationType == CrmNotificationType.NO_GUIDE_REMINDER) {
			// transfer old CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE value
			long olderTime = preferences.getLong(CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE, 0);
			if (olderTime != 0) {
				time = olderTime;
				// Writes the older value under the per-type key so later reads find it directly;
				// the older key itself is left in place.
				setLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + crmNotificationType.name(), time);
			}
		}
		// Example: a stored 1500000000000 becomes a Date for that epoch millisecond; 0 becomes
		// null.
		return (time != 0) ? new Date(time) : null;
	}

	/**
	 * Stores the current wall-clock time under the key of whichever type is passed, not only the
	 * no-guide reminder.
	 */
	public void updateNoGuideReminderOptOutDate(final CrmNotificationType crmNotificationType) {
		setLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + crmNotificationType.name(), System.currentTimeMillis());
	}

	public int getCrmNoGuideReminderNotificationCount() {
		return preferences.getInt(CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT, 0);
	}

	/**
	 * Returns the new count, so the first call on an empty key returns 1.
	 */
	public int incrementCrmNoGuideReminderNotificationCount() {
		int count = getCrmNoGuideReminderNotificationCount();
		setInteger(CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT, ++count);
		return count;
	}

	/**
	 * The key is garsavexId|tripId|language, for example "..._12|0|" followed by the language's
	 * string form. The Guide overload uses guide.getStringKey() instead, so the two read the same
	 * counter only if that key has the same layout.
	 */
	public int getCrmPreviewUpgradeReminderNotificationCount(int garsavexId, int tripId, Language language) {
		return preferences.getInt(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + garsavexId + '|' + tripId + '|' + language, 0);
	}
	
	public int getCrmPreviewUpgradeReminderNotificationCount(Guide guide) {
		return preferences.getInt(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + guide.getStringKey(), 0);
	}

	/**
	 * Builds the same pipe-separated key as the int-based getter and returns the new count; there
	 * is no Guide-based overload for incrementing.
	 */
	public int incrementCrmPreviewUpgradeReminderNotificationCount(int garsavexId, int tripId, Language language) {
		int count = getCrmPreviewUpgradeReminderNotificationCount(garsavexId, tripId, language);
		setInteger(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + garsavexId + '|' + tripId + '|' + language, ++count);
		return count;
	}

	/**
	 * Counter per discount key string; 0 when unset.
	 */
	public int getCrmEventBasedDiscountNotificationCount(String stringKey) {
		return preferences.getInt(CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX + stringKey, 0);
	}

	/**
	 * Read-then-write increment that returns the new value, for example 0 to 1 on first call.
	 */
	public int incrementCrmEventBasedDiscountNotificationCount(String stringKey) {
		int count = getCrmEventBasedDiscountNotificationCount(stringKey);
		setInteger(CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX + stringKey, ++count);
		return count;
	}

	/**
	 * The pending flag is per notification type name; clearPendingCrmReminderConversion stores
	 * false rather than removing the key.
	 */
	public void setPendingCrmReminderConversion(final CrmNotificationType crmNotificationType) {
		setBoolean(CRM_PENDING_CONVERSION_PREFIX + crmNotificationType.name(), true);
	}

	public void clearPendingCrmReminderConversion(final CrmNotificationType crmNotificationType) {
		setBoolean(CRM_PENDING_CONVERSION_PREFIX + crmNotificationType.name(), false);
	}

	public boolean isPendingCrmReminderConversion(final CrmNotificationType crmNotificationType) {
		return preferences.getBoolean(CRM_PENDING_CONVERSION_PREFIX + crmNotificationType.name(), false);
	}

	/**
	 * Returns null when no time zone id was stored for this guide id.
	 */
	public String getGuideTimeZoneId(final int garsavexId) {
		return preferences.getString(GUIDE_TIMEZONE_ID_PREFIX + garsavexId, null);
	}

	public void setGuideTimeZoneId(final int garsavexId, final String timeZoneId) {
		setString(GUIDE_TIMEZONE_ID_PREFIX + garsavexId, timeZoneId);
	}

	/**
	 * Returns 219 when LAST_START_VERSION was never written.
	 */
	public int getLastStartAppVersion() {
		return preferences.getInt(LAST_START_VERSION, 219);
	}

	/**
	 * Shifts the stored current value into LAST and writes 219 as current; the read must come
	 * before the write or LAST would receive 219 as well. Example: first call, CURRENT absent so
	 * LAST becomes 0; second call, LAST becomes 219.
	 */
	public void updateLastStartAppVersion() {
		int currentStartVersion = preferences.getInt(CURRENT_START_VERSION, 0);
		setInteger(CURRENT_START_VERSION, 219);
		setInteger(LAST_START_VERSION, currentStartVersion);
	}

	/**
	 * Defaults to true, so a reload is requested for the 219 key until
	 * setZentatecMapResourcesReloaded(true) runs.
	 */
	public boolean shouldReloadZentatecMapResources() {
		return preferences.getBoolean(SHOULD_RELOAD_ZENTATEC_MAP_RESOURCES_PREFIX + 219, true);
	}

	/**
	 * Stores the negation: passing true (reloaded) stores false, so
	 * shouldReloadZentatecMapResources then returns false.
	 */
	public void setZentatecMapResourcesReloaded(boolean didReloadMapResources) {
		setBoolean(SHOULD_RELOAD_ZENTATEC_MAP_RESOURCES_PREFIX + 219, !didReloadMapResources);
	}

	/**
	 * Per-id boolean flag, separate from the comma-joined set kept by the push notification id
	 * methods below.
	 */
	public boolean isPendingNotification(final int garsavexId) {
		return preferences.getBoolean(PENDING_NOTIFICATION_ID_PREFIX + garsavexId, false);
	}

	public void setPendingNotification(final int garsavexId) {
		setBoolean(PENDING_NOTIFICATION_ID_PREFIX + garsavexId, true);
	}

	/**
	 * Stores false instead of removing the key, which reads the same as an absent key.
	 */
	public void clearPendingNotification(final int garsavexId) {
		setBoolean(PENDING_NOTIFICATION_ID_PREFIX + garsavexId, false);
	}

	/**
	 * Writes the same key that getApiRequestServerSpecOverride reads.
	 */
	public void setApiRequestServerUrlOverride(String serverSpecJson) {
		setString(API_REQUEST_SERVER_URL_OVERRIDE, serverSpecJson);
	}

	public String getApiRequestServerSpecOverride() {
		return preferences.getString(API_REQUEST_SERVER_URL_OVERRIDE, null);
	}

	public void setUserBillingCurrencyCode(final String currencyCode) {
		setString(USER_BILLING_CURRENCY_CODE, currencyCode);
	}

	/**
	 * Returns the stored code when one exists, even if it is an empty string; only a missing key
	 * triggers the system fallback.
	 */
	public String getUserBillingCurrencyCode() {
		String value = preferences.getString(USER_BILLING_CURRENCY_CODE, null);
		if (value != null) {
			return value;
		}
		// fall back to the system currency if it is known
		String systemCurrencyCode = NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode();
		// The default locale's currency code is dropped when empty or "XXX", the ISO 4217 code for
		// no currency, so the method can return null.
		return (TextUtils.isEmpty(systemCurrencyCode) || "XXX".equals(systemCurrencyCode)) ? null : systemCurrencyCode;
	}

	public void setPreferredCurrencyCode(String preferredCurrencyCode) {
		setString(PREFERRED_CURRENCY_CODE, preferredCurrencyCode);
	}

	/**
	 * Falls back to the billing currency when the preferred code is null or empty, so it can still
	 * return null if neither source has a code.
	 */
	public String getPreferredCurrencyCode() {
		String preferredCurrencyCode = preferences.getString(PREFERRED_CURRENCY_CODE, null);
		if (TextUtils.isEmpty(preferredCurrencyCode)) {
			preferredCurrencyCode = getUserBillingCurrencyCode();
		}
		return preferredCurrencyCode;
	}

	public String getApiPartnerIdOverride() {
		return preferences.getString(API_PARTNER_ID_OVERRIDE, null);
	}

	public void setApiPartnerIdOverride(String partnerId) {
		setString(API_PARTNER_ID_OVERRIDE, partnerId);
	}

	public String getApiUpSellPartnerIdOverride() {
		return preferences.getString(API_UP_SELL_PARTNER_ID_OVERRIDE, null);
	}

	public void setApiUpSellPartnerIdOverride(String upSellPartnerId) {
		setString(API_UP_SELL_PARTNER_ID_OVERRIDE, upSellPartnerId);
	}

	public void setShowChapterIdOnTap(boolean showChapterIdOnTap) {
		setBoolean(SHOW_CHAPTER_ID_ON_TAP, showChapterIdOnTap);
	}

	public boolean shouldShowChapterIdOnTap() {
		return preferences.getBoolean(SHOW_CHAPTER_ID_ON_TAP, false);
	}

	public void setSyncGuideNavigation(boolean useSyncGuideNavigation) {
		setBoolean(SYNC_GUIDE_NAVIGATION, useSyncGuideNavigation);
	}

	public boolean shouldSyncGuideNavigation() {
		return preferences.getBoolean(SYNC_GUIDE_NAVIGATION, false);
	}

	public String getUserLanguageKey() {
		return preferences.getString(USER_LANGUAGE_KEY, null);
	}

	public void setUserLanguage(String language) {
		setString(USER_LANGUAGE_KEY, language);
	}

	/**
	 * Count for one tutorial identifier; 0 when it was never shown.
	 */
	public int getTutorialDisplayCount(final String tutorialIdentifier) {
		return preferences.getInt(TUTORIAL_DISPLAY_COUNT_PREFIX + tutorialIdentifier, 0);
	}

	/**
	 * Matches by prefix, so identifier "map" also zeroes a key for "mapIntro"; only entries
	 * holding an Integer are reset, and they are set to 0 rather than removed.
	 */
	public void resetTutorialDisplayCount(final String tutorialIdentifier) {
		Map<String, ?> prefs = preferences.getAll();
		for (Map.Entry<String,?> entry : prefs.entrySet()) {
			if (entry.getKey().startsWith(TUTORIAL_DISPLAY_COUNT_PREFIX+ tutorialIdentifier) && entry.getValue() instanceof Integer) {
				setInteger(entry.getKey(), 0);
			}
		}
	}

	/**
	 * Zeroes every Integer entry whose key starts with the tutorial prefix, across all
	 * identifiers.
	 */
	public void resetAllTutorialDisplayCounts() {
		Map<String, ?> prefs = preferences.getAll();
		for (Map.Entry<String,?> entry : prefs.entrySet()) {
			if (entry.getKey().startsWith(TUTORIAL_DISPLAY_COUNT_PREFIX) && entry.getValue() instanceof Integer) {
				setInteger(entry.getKey(), 0);
			}
		}
	}

	/**
	 * Sets every Long entry under the trip sync prefix to 0, which getTripsLastSyncedMilliseconds
	 * also returns for a missing key.
	 */
	public void resetAllTripsLastSyncedMilliseconds() {
		Map<String, ?> prefs = preferences.getAll();
		for (Map.Entry<String,?> entry : prefs.entrySet()) {
			if (entry.getKey().startsWith(TRIPS_LAST_SYNCED_MILLISECONDS_PREFIX) && entry.getValue() instanceof Long) {
				setLong(entry.getKey(), 0);
			}
		}
	}

	/**
	 * Uses the same key as getTutorialDisplayCount and writes count + 1.
	 */
	public void incrementTutorialDisplayCount(final String tutorialIdentifier) {
		String key = TUTORIAL_DISPLAY_COUNT_PREFIX + tutorialIdentifier;
		int count = preferences.getInt(key, 0);
		setInteger(key, ++count);
	}

	/**
	 * One flag per enum constant name of the warning; false until setWasWarningShown runs.
	 */
	public boolean wasWarningShown(final Warning warning) {
		return preferences.getBoolean(WAS_WARNING_SHOWN_PREFIX + warning.name(), false);
	}

	public void setWasWarningShown(final Warning warning) {
		setBoolean(WAS_WARNING_SHOWN_PREFIX + warning.name(), true);
	}

	/**
	 * With no stored choice, the default is false only when the system locale's three-letter
	 * country equals the one for Locale.US, and true for any other country.
	 */
	public boolean shouldUseMetricSystem() {
		return preferences.getBoolean(USE_METRIC_SYSTEM, !DeviceInfo.getSystemLocale().getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country()));
	}

	public void setUseMetricSystem(boolean shouldUseMetric) {
		setBoolean(USE_METRIC_SYSTEM, shouldUseMetric);
	}

	/**
	 * Keyed by map version text; false until that version's cleanup is marked done.
	 */
	public boolean deletedOldMapFiles(final String zentatecVersion) {
		return preferences.getBoolean(REMOVED_OLD_MAP_FILES_PREFIX + zentatecVersion, false);
	}

	public void setDeletedOldMapFiles(final String zentatecVersion) {
		setBoolean(REMOVED_OLD_MAP_FILES_PREFIX + zentatecVersion, true);
	}

	/**
	 * Returns the stored type only when its name is in MapFragment.SUPPORTED_TRANSPORT_TYPES; a
	 * missing, null or unsupported name yields PEDESTRIAN.
	 */
	public MapProvider.TransportType getPreferredTransportType() {
		final String preferredTransportTypeName = preferences.getString(PREFERRED_TRANSPORT_TYPE, null);

		for (MapProvider.TransportType transportType : MapFragment.SUPPORTED_TRANSPORT_TYPES) {
			if (transportType.name().equals(preferredTransportTypeName)) {
				return transportType;
			}
		}

		return MapProvider.TransportType.PEDESTRIAN;
	}

	/**
	 * Calls name() on the argument, so the type must not be null.
	 */
	public void setPreferredTransportType(final MapProvider.TransportType preferredTransportType) {
		setString(PREFERRED_TRANSPORT_TYPE, preferredTransportType.name());
	}

	/**
	 * Shares the key space with the String overloads: id 5 reads the same key as "5", and
	 * setMigrationPerformed takes only a String, so an int id is marked via its decimal text.
	 */
	public boolean isMigrationPerformed(final int migrationId) {
		return preferences.getBoolean(MIGRATION_PERFORMED_PREFIX + migrationId, false);
	}

	public void setMigrationPerformed(String migrationKey) {
		setBoolean(MIGRATION_PERFORMED_PREFIX + migrationKey, true);
	}

	public boolean isMigrationPerformed(final String migrationKey) {
		return preferences.getBoolean(MIGRATION_PERFORMED_PREFIX + migrationKey, false);
	}

	public boolean shouldShowTestAds() {
		return preferences.getBoolean(SHOULD_SHOW_TEST_ADS, false);
	}

	public void setShowTestAds(boolean shouldShowTestAds) {
		setBoolean(SHOULD_SHOW_TEST_ADS, shouldShowTestAds);
	}

	public boolean shouldShowAdRequestToast() {
		return preferences.getBoolean(SHOULD_SHOW_AD_REQUEST_TOAST, false);
	}

	public void setShowAdRequestToast(boolean shouldShowAdRequestToast) {
		setBoolean(SHOULD_SHOW_AD_REQUEST_TOAST, shouldShowAdRequestToast);
	}

	public boolean isAppIntroductionShown() {
		return preferences.getBoolean(APP_INTRODUCTION_SHOWN, false);
	}

	public void setAppIntroductionShown(boolean introductionShown) {
		setBoolean(APP_INTRODUCTION_SHOWN, introductionShown);
	}

	/**
	 * Stores the given text as is; null removes the key so getUaHash returns null.
	 */
	public void setUaHash(String ua) {
		setString(UA_HASH, ua);
	}

	public String getUaHash() {
		return preferences.getString(UA_HASH, null);
	}

	/**
	 * False until setFellBackToInternalStorage(true) is called.
	 */
	public boolean fellBackToInternalStorage() {
		return preferences.getBoolean(FELL_BACK_TO_INTERNAL_STORAGE, false);
	}

	public void setFellBackToInternalStorage(boolean shouldFallBack) {
		setBoolean(FELL_BACK_TO_INTERNAL_STORAGE, shouldFallBack);
	}

	/**
	 * Pre-applied coupons and deep-link coupons use separate prefixes, so the same URL name can
	 * hold one of each.
	 */
	public String getPreAppliedCouponCode(String garsavexUrlName) {
		return preferences.getString(PRE_APPLIED_COUPON_CODE_PREFIX + garsavexUrlName, null);
	}

	public void setPreAppliedCouponCode(String garsavexUrlName, String coupon) {
		setString(PRE_APPLIED_COUPON_CODE_PREFIX + garsavexUrlName, coupon);
	}

	public void setGuideDeeplinkCouponCode(String guideUrlName, String couponCode) {
		setString(GUIDE_DEEPLINK_COUPON_CODE_PREFIX + guideUrlName, couponCode);
	}

	public String getGuideDeeplinkCouponCode(String guideUrlName) {
		return preferences.getString(GUIDE_DEEPLINK_COUPON_CODE_PREFIX + guideUrlName, null);
	}

	/**
	 * Stores the long under the end-time prefix and key; the getter returns 0 when nothing was
	 * stored.
	 */
	public void setEventBasedDiscountEndTime(String stringKey, long endTimeString) {
		setLong(KEY_EVENT_BASED_DISCOUNT_END_TIME_PREFIX + stringKey, endTimeString);
	}

	public long getEventBasedDiscountEndTime(String stringKey) {
		return preferences.getLong(KEY_EVENT_BASED_DISCOUNT_END_TIME_PREFIX + stringKey, 0);
	}

	public void setEventBasedDiscountStartTime(String stringKey, long startTimeString) {
		setLong(KEY_EVENT_BASED_DISCOUNT_START_TIME_PREFIX + stringKey, startTimeString);
	}

	public long getEventBasedDiscountStartTime(String stringKey) {
		return preferences.getLong(KEY_EVENT_BASED_DISCOUNT_START_TIME_PREFIX + stringKey, 0);
	}

	/**
	 * False for discount keys that setEventBasedDiscountFinished never marked.
	 */
	public boolean isEventBasedDiscountFinished(String stringKey) {
		return preferences.getBoolean(KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX + stringKey, false);
	}

	/**
	 * Keyed by discount key plus "_" plus the day count, so applying an override for 3 days leaves
	 * the flag for 7 days unset.
	 */
	public boolean isEventBasedDiscountEndOverrideApplied(String stringKey, int numberOfDays) {
		return preferences.getBoolean(KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX + stringKey + "_" + numberOfDays, false);
	}

	public void setEventBasedDiscountEndOverrideApplied(String stringKey, int numberOfDays, boolean value) {
		setBoolean(KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX + stringKey + "_" + numberOfDays, value);
	}

	public void setEventBasedDiscountFinished(String stringKey, boolean isFinished) {
		setBoolean(KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX + stringKey, isFinished);
	}

	public void setApiNetworkDebuggingEnabled(boolean enabled) {
		setBoolean(KEY_API_NETWORK_DEBUGGING_ENABLED, enabled);
	}

	public boolean isApiNetworkDebuggingEnabled() {
		return preferences.getBoolean(KEY_API_NETWORK_DEBUGGING_ENABLED, false);
	}

	public void setNetworkStatus(String networkStatus) {
		setString(NETWORK_STATUS, networkStatus);
	}

	public String getNetworkStatus() {
		return preferences.getString(NETWORK_STATUS, null);
	}

	public void setShowPushWarning(boolean showPushWarning) {
		setBoolean(SHOW_PUSH_WARNING, showPushWarning);
	}

	/**
	 * Defaults to true, so the warning shows until set to false.
	 */
	public boolean shouldShowPushWarning() {
		return preferences.getBoolean(SHOW_PUSH_WARNING, true);
	}

	/**
	 * Returns 0 when no check-in date was stored; the check-out getter follows the same rule.
	 */
	public long getPreferredAccommodationBookingCheckInDate() {
		return preferences.getLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE, 0);
	}

	public long getPreferredAccommodationBookingCheckOutDate() {
		return preferences.getLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE, 0);
	}

	public void setPreferredAccommodationBookingCheckInDate(long preferredCheckInDate) {
		setLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE, preferredCheckInDate);
	}

	public void setPreferredAccommodationBookingCheckOutDate(long preferredCheckOutDate) {
		setLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE, preferredCheckOutDate);
	}

	/**
	 * Keyed by the language's getKey() value, so each language tracks its own completion flag.
	 */
	public boolean isSingleGuideAppMandatoryFirstGuideUpdateCompleted(Language language) {
		return preferences.getBoolean(IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX + language.getKey(), false);
	}

	public void setSingleGuideAppMandatoryFirstGuideUpdateCompleted(Language language, boolean completed) {
		setBoolean(IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX + language.getKey(), completed);
	}

	public void setTripcloudAdvertisementLastDisplayedTime(long timeLastDisplayed) {
		setLong(TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME, timeLastDisplayed);
	}

	/**
	 * Returns 0 when the advertisement was never recorded as shown.
	 */
	public long getTripcloudAdvertisementLastDisplayedTime() {
		return preferences.getLong(TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME, 0);
	}

	/**
	 * Example key for trip 12 and id 34: the prefix text followed by "12_34"; 0 when never synced.
	 */
	public long getTripsLastSyncedMilliseconds(long tripId, int garsavexId) {
		return preferences.getLong(TRIPS_LAST_SYNCED_MILLISECONDS_PREFIX + tripId + "_" + garsavexId, 0);
	}

	/**
	 * Note the argument order: trip id, then time, then id, while the getter takes trip id and id
	 * only.
	 */
	public void setTripsLastSyncedMilliseconds(long tripId, long millisecondsSinceEpoch, final int garsavexId) {
		setLong(TRIPS_LAST_SYNCED_MILLISECONDS_PREFIX + tripId + "_" + garsavexId, millisecondsSinceEpoch);
	}

	public void setDatabaseStorageDirectoryPath(final String path) {
		setString(DATABASE_STORAGE_DIRECTORY_PATH, path);
	}

	public String getDatabaseStorageDirectoryPath() {
		return preferences.getString(DATABASE_STORAGE_DIRECTORY_PATH, null);
	}

	public void setFileStorageDirectoryPath(final String path) {
		setString(FILE_STORAGE_DIRECTORY_PATH, path);
	}

	public String getFileStorageDirectoryPath() {
		return preferences.getString(FILE_STORAGE_DIRECTORY_PATH, null);
	}

	/**
	 * Defaults to true, so the overlay shows until it is switched off.
	 */
	public boolean showNetworkSettingsOverlay() {
		return preferences.getBoolean(SHOW_NETWORK_SETTINGS_OVERLAY, true);
	}

	public void setNetworkSettingsOverlay(boolean showNetworkSettingsOverlay) {
		setBoolean(SHOW_NETWORK_SETTINGS_OVERLAY, showNetworkSettingsOverlay);
	}

	public void setGuideInternalInterstitialActionCount(long guideInternalInterstitialActionCount) {
		setLong(GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT, guideInternalInterstitialActionCount);
	}

	/**
	 * Returns 0 when no count was stored; the setter overwrites rather than adds.
	 */
	public long getGuideInternalIntersitialActionCount() {
		return preferences.getLong(GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT, 0);
	}

	public long getLastShownMiniappContainerUpsell(){
		return preferences.getLong(LAST_SHOWN_MINIAPP_CONTAINER_UPSELL, 0);
	}

	public void setLastShownMiniappContainerUpsell(long lastShown) {
		setLong(LAST_SHOWN_MINIAPP_CONTAINER_UPSELL, lastShown);
	}

	/**
	 * Adds one to the shared start count; this is the value isFirstStartup compares against 1.
	 */
	public void incrementAppSessionCount() {
		setAppStartCount(getAppStartCount() + 1);
	}

	/**
	 * Adds one to the count stored under the "6.13.5" suffix only.
	 */
	public void incrementAppSessionCountCurrentVersion() {
		setAppStartCountCurrentVersion(getAppStartCountCurrentVersion() + 1);
	}

	public int getAppStartCountCurrentVersion() {
		return preferences.getInt(APP_START_COUNT_CURRENT_VERSION_PREFIX + "6.13.5", 0);
	}

	public void setAppStartCountCurrentVersion(int appStartCountCurrentVersion) {
		setInteger(APP_START_COUNT_CURRENT_VERSION_PREFIX + "6.13.5", appStartCountCurrentVersion);
	}

	public int getAppStartCount() {
		return preferences.getInt(APP_START_COUNT, 0);
	}

	public void setAppStartCount(int appStartCount) {
		setInteger(APP_START_COUNT, appStartCount);
	}

	/**
	 * Stores the given session number; getFirstSignInSession returns 0 when nothing was stored.
	 */
	public void setFirstSignInSession(int appSessionCount) {
		setInteger(FIRST_SIGN_IN_SESSION, appSessionCount);
	}

	public void setAbTestingOverride(String abTestingTag, String override) {
		setString(AB_TESTING_OVERRIDE_PREFIX + abTestingTag, override);
	}

	/**
	 * Returns an empty string rather than null when no override exists for the tag.
	 */
	public String getAbTestingOverride(String abTestingTag) {
		return preferences.getString(AB_TESTING_OVERRIDE_PREFIX + abTestingTag, "");
	}

	public void setInstallId(String installId) {
		setString(KEY_INSTALL_ID, installId);
	}

	/**
	 * Null until setInstallId stores a value; this class does not create one.
	 */
	public String getInstallId() { return preferences.getString(KEY_INSTALL_ID, null); }

	public int getFirstSignInSession() {
		return preferences.getInt(FIRST_SIGN_IN_SESSION, 0);
	}

	/**
	 * Keyed by guide id; 0 when the overlay was never recorded for that guide.
	 */
	public long getMastercardPricelessCityPurchaseOverlayLastShown(final int guideId) {
		return preferences.getLong(MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX + guideId, 0);
	}

	public void setMastercardPricelessCityPurchaseOverlayLastShown(final int guideId, long shownTime) {
		setLong(MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX + guideId, shownTime);
	}

	public long getMastercardAustriaPostDownloadDialogLastShown() {
		return preferences.getLong(MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN, 0);
	}

	public void setMastercardAustriaPostDownloadDialogLastShown(long shownTime) {
		setLong(MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN, shownTime);
	}

	/**
	 * Defaults to true, so the banner counts as enabled until switched off.
	 */
	public boolean isGiftGarsavexUnlimitedBannerEnabled() {
		return preferences.getBoolean(IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED, true);
	}

	public void setGiftGarsavexUnlimitedBannerEnabled(boolean isGiftGarsavexUnlimitedBannerEnabled) {
		setBoolean(IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED, isGiftGarsavexUnlimitedBannerEnabled);
	}

	/**
	 * Defaults to true until startup notifications are switched off.
	 */
	public boolean areStartupNotificationsEnabled() {
		return preferences.getBoolean(ARE_STARTUP_NOTIFICATIONS_ENABLED, true);
	}

	public void setStartupNotificationsEnabled(boolean areStartupNotificationsEnabled) {
		setBoolean(ARE_STARTUP_NOTIFICATIONS_ENABLED, areStartupNotificationsEnabled);
	}

	/**
	 * The default argument is computed on every call, so StorageManager is queried even when a
	 * stored path exists.
	 */
	public String getUserPreferredStoragePath() {
		return preferences.getString(USER_PREFERRED_STORAGE_PATH, StorageManager.getInstance().getInternalFilesDir().getAbsolutePath());
	}

	public void setUserPreferredStoragePath(final String path) {
		setString(USER_PREFERRED_STORAGE_PATH, path);
	}

	/**
	 * Keyed by trip id and id like the sync times; an empty string when no message was stored.
	 */
	public String getTripSyncErrorUserMessage(final long tripId, final int garsavexId) {
		return preferences.getString(TRIP_SYNC_ERROR_USER_MESSAGE_PREFIX + tripId + "_" + garsavexId, "");
	}

	public void setTripSyncErrorUserMessage(final long tripId, final String syncErrorMessage, final int garsavexId) {
		setString(TRIP_SYNC_ERROR_USER_MESSAGE_PREFIX + tripId + "_" + garsavexId, syncErrorMessage);
	}

	public void setLastStartMapVersion(final String startMapVersion) {
		setString(LAST_START_MAP_VERSION, startMapVersion);
	}

	/**
	 * Returns an empty string, not null, when no map version was recorded.
	 */
	public String getLastStartMapVersion() {
		return preferences.getString(LAST_START_MAP_VERSION, "");
	}

	/**
	 * Keyed by the UUID's text form; a stored 0 or missing key returns null.
	 */
	public Date getLastOptimizedDay(UUID guideId) {
		long timeMillis = preferences.getLong(LAST_OPTIMIZED_DAY_PREFIX + guideId.toString(), 0);
		return (timeMillis != 0) ? new Date(timeMillis) : null;
	}

	public void setLastOptimizedDay(UUID guideId, long timeMillis) {
		setLong(LAST_OPTIMIZED_DAY_PREFIX + guideId.toString(), timeMillis);
	}

	/**
	 * Reads the older single-trip key; an empty value gives null.
	 */
	private UUID getLastOpenedTripId(final long garsavexId) {
		final String string = preferences.getString(KEY_LAST_OPENED_PLACE_LIST_ID_PREFIX + garsavexId, "");

	    // UUID.fromString throws IllegalArgumentException on malformed text; getLastOpenedTrips,
	    // its only caller shown, catches that.
	    return string.isEmpty() ? null : UUID.fromString(string);
	}

	public boolean isPendingPushToSyncGuides() {
		return preferences.getBoolean(KEY_PENDING_PUSH_TO_SYNC_GUIDES, false);
	}

	public void setPendingPushToSyncGuides(final boolean isPendingPushToSyncGuides) {
		setBoolean(KEY_PENDING_PUSH_TO_SYNC_GUIDES, isPendingPushToSyncGuides);
	}

	/**
	 * Per-id flag; false when no push is pending for that id.
	 */
	public boolean isPendingPushToSyncTrips(final int garsavexId) {
		return preferences.getBoolean(KEY_PENDING_PUSH_TO_SYNC_TRIPS_PREFIX + garsavexId, false);
	}

	public void setPendingPushToSyncTrips(final boolean isPendingPushToSyncTrips, final int garsavexId) {
		setBoolean(KEY_PENDING_PUSH_TO_SYNC_TRIPS_PREFIX + garsavexId, isPendingPushToSyncTrips);
	}

	public void setSingleGuideAppGuideOpened(final boolean singleGuideAppGuideOpened) {
		setBoolean(KEY_SINGLE_GUIDE_APP_GUIDE_OPENED, singleGuideAppGuideOpened);
	}

	public boolean isSingleGuideAppGuideOpened() {
		return preferences.getBoolean(KEY_SINGLE_GUIDE_APP_GUIDE_OPENED, false);
	}

	public boolean showMapDebugOverlay() {
		return preferences.getBoolean(SHOW_MAP_DEBUG_OVERLAY, false);
	}

	public void setMapDebugOverlay(final boolean mapDebugOverlay) {
		setBoolean(SHOW_MAP_DEBUG_OVERLAY, mapDebugOverlay);
	}

	/**
	 * Returns an empty string when no map storage path was stored.
	 */
	public String getMapStoragePath() {
		return preferences.getString(MAP_STORAGE_PATH, "");
	}

	public void setMapStoragePath(final String mapStoragePath) {
		setString(MAP_STORAGE_PATH, mapStoragePath);
	}

	public String getImageStoragePath() {
		return preferences.getString(IMAGES_STORAGE_PATH, "");
	}

	public void setImageStoragePath(final String imageStoragePath) {
		setString(IMAGES_STORAGE_PATH, imageStoragePath);
	}

	/**
	 * Stores the given text as is; the getter returns an empty string when it is unset.
	 */
	public void setMapAndImagesStorageMigrationUnmoved(final String unmoved) {
		setString(MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED, unmoved);
	}

	public String getMapAndImagesStorageMigrationUnmoved() {
		return preferences.getString(MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED, "");
	}

	/**
	 * Parses the comma-joined ids into a set; an empty stored string yields a new empty HashSet.
	 */
	public Set<Integer> getPendingPushNotificationIds() {
		final String notificationIdList = preferences.getString(KEY_PENDING_PUSH_NOTIFICATIONS, "");
		Set<Integer> notificationIds = new HashSet<>();
		// Skips parsing for an empty string, so splitting and integer conversion run only when
		// there is content.
		if(!notificationIdList.isEmpty()) {
			notificationIds = CollectionUtils.mapUnique(StringUtils.split(notificationIdList,','),Mapper.STRING_INTEGER_MAPPER);
		}
		return notificationIds;
	}

	/**
	 * Replaces the whole stored list with the ids joined by commas.
	 */
	public void setPendingPushNotificationIds(final Set<Integer> notificationIds) {
		setString(KEY_PENDING_PUSH_NOTIFICATIONS, StringUtils.join(notificationIds, ','));
	}

	/**
	 * Reads the full set, adds the id and writes the whole string back; adding an id already
	 * present leaves the text unchanged apart from set order.
	 */
	public void addPendingPushNotificationId(final int notificationId) {
		final Set<Integer> pendingNotificationIds = getPendingPushNotificationIds();
		pendingNotificationIds.add(notificationId);
		setString(KEY_PENDING_PUSH_NOTIFICATIONS, StringUtils.join(pendingNotificationIds, ','));
	}

	/**
	 * Reads, removes and rewrites the whole string; removing an id that is not present rewrites
	 * the same ids.
	 */
	public void removePendingPushNotificationId(final int notificationId) {
		final Set<Integer> pendingNotificationIds = getPendingPushNotificationIds();
		pendingNotificationIds.remove(notificationId);
		setString(KEY_PENDING_PUSH_NOTIFICATIONS, StringUtils.join(pendingNotificationIds, ','));
	}

	public void setCustomRequestParams(final String customRequestParams) {
		setString(KEY_CUSTOM_REQUEST_PARAMS, customRequestParams);
	}

	/**
	 * Returns an empty string when no custom parameters were stored.
	 */
	public String getCustomRequestParams() {
		return preferences.getString(KEY_CUSTOM_REQUEST_PARAMS, "");
	}

	/**
	 * Returns 0 when unset; the time and last-sent getters below follow the same rule.
	 */
	public long getBackgroundLocationDistance() {
		return preferences.getLong(KEY_BACKGROUND_LOCATION_DISTANCE, 0);
	}

	public void setBackgroundLocationDistance(final long distance) {
		setLong(KEY_BACKGROUND_LOCATION_DISTANCE, distance);
	}

	public long getBackgroundLocationTime() {
		return preferences.getLong(KEY_BACKGROUND_LOCATION_TIME, 0);
	}

	public void setBackgroundLocationTime(final long time) {
		setLong(KEY_BACKGROUND_LOCATION_TIME, time);
	}

	public long getBackgroundLocationLastSent() {
		return preferences.getLong(KEY_BACKGROUND_LOCATION_LAST_SENT, 0);
	}

	public void setBackgroundLocationLastSent(final long lastSentTime) {
		setLong(KEY_BACKGROUND_LOCATION_LAST_SENT, lastSentTime);
	}

	/**
	 * Reads "lat,lon", using "0,0" when unset, and parses each side as a double; any malformed
	 * value falls back to 0 for the part not yet parsed.
	 */
	public Pair<Double, Double> getBackgroundLocationLastLatLong() {
		final String locationString = preferences.getString(KEY_BACKGROUND_LOCATION_LAST_LAT_LONG, "0,0");
		final String[] latLong = locationString.split(",");

		double lat = 0, lon = 0;
		// A value with no comma or several commas fails this check and yields 0, 0 without
		// logging.
		if (latLong.length == 2) {
			try {
				lat = Double.valueOf(latLong[0]);
				lon = Double.valueOf(latLong[1]);
			} catch (NumberFormatException e) {
				// Lat is assigned before lon, so if only the second part fails, lat keeps its
				// parsed value and lon stays 0.
				TwLog.e(getClass(), "Failed to parse last background lat/long!", e);
			}
		}

		return new Pair<Double, Double>(lat, lon);
	}

	public void setBackgroundLocationLastLatLong(final double lat, final double lon) {
		// Double's text form always uses '.' as the decimal point, so the comma separator stays
		// unambiguous; for example 48.2 and 16.37 are stored as "48.2,16.37".
		setString(KEY_BACKGROUND_LOCATION_LAST_LAT_LONG, lat + "," + lon);
	}

	/**
	 * Stores an empty string rather than removing the key.
	 */
	public void clearBackgroundLocationUpdateLog() {
		setString(KEY_BACKGROUND_LOCATION_UPDATE_LOG, "");
	}

	/**
	 * Key is prefix + quizId + "_" + guideId + "_" + difficulty id, so each quiz, guide and
	 * difficulty keeps its own score.
	 */
	public void setTravelQuizScore(final long score, final long quizId, final int guideId,
	                               final TravelQuizDifficulty difficulty) {
		setLong(KEY_TRAVEL_QUIZ_SCORE_PREFIX + quizId + "_" + guideId + "_" + difficulty.id, score);
	}

	public long getTravelQuizScore(final long quizId, final int guideId,
	                               final TravelQuizDifficulty difficulty) {
		return preferences.getLong(KEY_TRAVEL_QUIZ_SCORE_PREFIX + quizId + "_" + guideId + "_" + difficulty.id, 0);
	}

	public void setTravelQuizLastPlayedDifficulty(final long quizId,
	                                              final TravelQuizDifficulty difficulty) {
		setInteger(KEY_TRAVEL_QUIZ_LAST_PLAYED_DIFFICULTY_PREFIX + quizId, difficulty.id);
	}

	/**
	 * Returns TravelQuizDifficulty.UNKNOWN's id when no difficulty was recorded for the quiz.
	 */
	public int getTravelQuizLastPlayedDifficulty(final long quizId) {
		return preferences.getInt(KEY_TRAVEL_QUIZ_LAST_PLAYED_DIFFICULTY_PREFIX + quizId, TravelQuizDifficulty.UNKNOWN.id);
	}

	public void setTravelQuizLastPlayedGuide(final long quizId, final int guideId) {
		setInteger(KEY_TRAVEL_QUIZ_LAST_PLAYED_GUIDE_PREFIX + quizId, guideId);
	}

	/**
	 * Returns 0 when no guide was recorded for the quiz.
	 */
	public int getTravelQuizLastPlayedGuide(final long quizId) {
		return preferences.getInt(KEY_TRAVEL_QUIZ_LAST_PLAYED_GUIDE_PREFIX + quizId, 0);
	}

	/**
	 * Serializes each consent as "typeId:1" or "typeId:0", comma-separated in set iteration order;
	 * for example type 3 granted and type 5 denied give "3:1,5:0". An empty set stores an empty
	 * string.
	 */
	@SuppressLint("ApplySharedPref")
	public void setDevicePrivacyConsents(final Set<PrivacyConsent> consents) {
		final SharedPreferences.Editor edit = preferences.edit();
		final String serialized = CollectionUtils.foldIndexed(consents, new StringBuilder(), new IndexedAccumulator<PrivacyConsent, StringBuilder>() {
			@Override
			public StringBuilder apply(final int index, final PrivacyConsent value, final StringBuilder acc) {
				if (index > 0) {
					acc.append(',');
				}

				acc.append(value.type.id);
				acc.append(":");
				acc.append(value.granted ? 1 : 0);
				return acc;
			}
		}).toString();
		edit.putString(KEY_DEVICE_PRIVACY_CONSENTS, serialized);
		// Commits synchronously, unlike the apply-based helpers, so the write has reached storage
		// when the method returns.
		edit.commit();
	}

	/**
	 * Parses the format written by setDevicePrivacyConsents. A malformed pair or a granted value
	 * other than 0 or 1 discards the whole set, while an unknown type id drops only that entry.
	 */
	public Set<PrivacyConsent> getDevicePrivacyConsents() {
		final String value = preferences.getString(KEY_DEVICE_PRIVACY_CONSENTS, "");
		if (value.isEmpty()) {
			return Collections.emptySet();
		}

		final String[] elements = StringUtils.split(value, ',');
		final Set<PrivacyConsent> consents = new HashSet<>();
		for (final String element : elements) {
			final String[] parts = StringUtils.split(element, ':');
			// An element without a colon, such as "3", makes the whole result empty rather than
			// only skipping that element.
			if (parts.length < 2) {
				return Collections.emptySet();
			}

			int typeNumber, granted;
			try {
				typeNumber = Integer.parseInt(parts[0]);
				granted = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				TwLog.e(getClass(), "Failed to parse element of device privacy consent!", e);
				return Collections.emptySet();
			}

			// Example: "3:2" parses as numbers but is rejected here, so no consents are returned
			// at all.
			if (granted != 0 && granted != 1) {
				TwLog.e(getClass(), "Invalid consent granted value: " + granted);
				return Collections.emptySet();
			}

			final PrivacyConsentType type = PrivacyConsentType.fromId(typeNumber);
			if (type == PrivacyConsentType.UNKNOWN) {
				TwLog.e(getClass(), "Unknown consent type ID: " + typeNumber);
				continue; // skip unknown types but keep the remaining consents
			}

			consents.add(new PrivacyConsent(typeNumber, granted == 1));
		}

		return consents;
	}

	/**
	 * Synchronized on this instance and committed synchronously; the stored text is the type ids
	 * joined by commas, for example "3,5".
	 */
	@SuppressLint("ApplySharedPref")
	public synchronized void setUnsentDevicePrivacyConsents(final Set<PrivacyConsentType> consents) {
		final String serialized = StringUtils.join(CollectionUtils.map(consents, new Mapper<PrivacyConsentType, Integer>() {
			@Override
			public Integer apply(final PrivacyConsentType value) {
				return value.id;
			}
		}), ',');
		preferences.edit().putString(KEY_DEVICE_PRIVACY_CONSENTS_UNSENT, serialized).commit();
	}

	/**
	 * Unlike getDevicePrivacyConsents, a bad entry is dropped on its own: "3,x,5" keeps 3 and 5
	 * when both are known types, and both non-numbers and UNKNOWN map to null and are left out.
	 */
	public Set<PrivacyConsentType> getUnsentDevicePrivacyConsents() {
		final String value = preferences.getString(KEY_DEVICE_PRIVACY_CONSENTS_UNSENT, "");
		if (value.isEmpty()) {
			return Collections.emptySet();
		}

		final String[] elements = StringUtils.split(value, ',');
		return CollectionUtils.mapUniqueNotNull(elements, new Mapper<String, PrivacyConsentType>() {
			@Override
			public PrivacyConsentType apply(final String value) {
				try {
					final PrivacyConsentType type = PrivacyConsentType.fromId(Integer.parseInt(value));
					return type == PrivacyConsentType.UNKNOWN ? null : type;
				} catch (NumberFormatException e) {
					TwLog.e(UserSharedPreferences.class,"Failed to parse unsent consent type ID as number: " + value);
					return null;
				}
			}
		});
	}

	/**
	 * False until setStartupComplete(true) runs.
	 */
	public boolean isStartupComplete() {
		return preferences.getBoolean(KEY_STARTUP_COMPLETE, false);
	}

	public void setStartupComplete(final boolean isStartupComplete) {
		setBoolean(KEY_STARTUP_COMPLETE, isStartupComplete);
	}

	public boolean isInitialMapConsentShown() {
		return preferences.getBoolean(KEY_INITIAL_MAP_CONSENT_SHOWN, false);
	}

	public void setInitialMapConsentShown(final boolean isInitialMapConsentShown) {
		setBoolean(KEY_INITIAL_MAP_CONSENT_SHOWN, isInitialMapConsentShown);
	}

	/**
	 * Per phrasebook id; the setter stores whatever boolean it receives under this key.
	 */
	public boolean isPhrasebookContentUpdateMessageShown(final String phrasebookId) {
		return preferences.getBoolean(PHRASEBOOK_CONTENT_UPDATE_MESSAGE_SHOWN_PREFIX + phrasebookId, false);
	}

	public void setPhrasebookContentUpdateMessageShown(final String phrasebookId, final boolean isMessageVisible) {
		setBoolean(PHRASEBOOK_CONTENT_UPDATE_MESSAGE_SHOWN_PREFIX + phrasebookId, isMessageVisible);
	}

	/**
	 * Set to true only by the setter; no method here clears it.
	 */
	public boolean isGoogleMapsWayPointLimitWarningShown() {
		return preferences.getBoolean(KEY_GOOGLE_MAPS_WAYPOINT_LIMIT_WARNING_SHOWN, false);
	}

	public void setGoogleMapsWayPointLimitWarningShown() {
		setBoolean(KEY_GOOGLE_MAPS_WAYPOINT_LIMIT_WARNING_SHOWN, true);
	}

	/**
	 * LinkedHashSet removes repeats while keeping first positions: [4, 7, 4] is stored as "4,7".
	 */
	public void setLastOpenedGuides(List<Integer> guides, long tripId){
		setString(LAST_OPENED_GUIDES_PREFIX + tripId, StringUtils.join(new LinkedHashSet<>(guides), ','));
	}

	/**
	 * Parses the comma-joined guide ids for a trip in stored order.
	 */
	public List<Integer> getLastOpenedGuides(long tripId){
		try {
			return CollectionUtils.map(StringUtils.split(preferences.getString(LAST_OPENED_GUIDES_PREFIX + tripId, ""), ','), new Mapper<String, Integer>() {
				@Override
				public Integer apply(String value) {
					return Integer.valueOf(value);
				}
			});
		} catch (Exception exception) {
			// the stored data could not be read, so clear it and return an empty list
			setLastOpenedGuides(Collections.<Integer>emptyList(), tripId);
			return new ArrayList<>();
		}
	}

	/**
	 * Moves the guide to the end of the list so the last entry is the most recent. Example: [3, 5,
	 * 8] and guide 5 give [3, 8, 5].
	 */
	public void setLastOpenedGuide(int guideId, long tripId){
		List<Integer> lastOpenedGuides = getLastOpenedGuides(tripId);
		// Boxing to Integer makes remove use remove(Object); with a plain int, List.remove(int)
		// would remove by index instead.
		Integer guide = guideId;
		lastOpenedGuides.remove(guide);
		lastOpenedGuides.add(guide);
		setLastOpenedGuides(lastOpenedGuides, tripId);
	}

	/**
	 * Returns the last, most recently opened guide id, or null when the list is empty.
	 */
	public Integer getLastOpenedGuide(long tripId){
		List<Integer> lastOpenedGuides = getLastOpenedGuides(tripId);
		return lastOpenedGuides.isEmpty() ? null : lastOpenedGuides.get(lastOpenedGuides.size() - 1);
	}

	/**
	 * Moves the trip to the end of the list for this id, the same ordering rule as
	 * setLastOpenedGuide.
	 */
	public void setLastOpenedTrip(UUID tripId, long garsavexId){
		// Copied into an ArrayList because getLastOpenedTrips can return Collections.emptyList or
		// singletonList, which throw on remove and add.
		List<UUID> lastOpenedTripIds = new ArrayList<>(getLastOpenedTrips(garsavexId));
		lastOpenedTripIds.remove(tripId);
		lastOpenedTripIds.add(tripId);
		setLastOpenedTrips(lastOpenedTripIds, garsavexId);
	}

	/**
	 * Returns the last trip in the stored list, or null when the list is empty.
	 */
	public UUID getLastOpenedTrip(long garsavexId){
		List<UUID> tripIds = getLastOpenedTrips(garsavexId);
		return tripIds.isEmpty() ? null : tripIds.get(tripIds.size() - 1);
	}

	/**
	 * Joins the UUIDs in their text form; duplicates are not removed here, unlike
	 * setLastOpenedGuides.
	 */
	public void setLastOpenedTrips(List<UUID> tripIds, long garsavexId){
		setString(LAST_OPENED_TRIPS_PREFIX + garsavexId, StringUtils.join(tripIds,','));
	}

	/**
	 * Reads the comma-joined trip UUIDs for an id. When the new key is empty it seeds the list
	 * from the older single-trip key, and any parse failure clears the list.
	 */
	public List<UUID> getLastOpenedTrips(final long garsavexId){
		try {
			final String tripsJoin = preferences.getString(LAST_OPENED_TRIPS_PREFIX + garsavexId, "");
			if(tripsJoin.isEmpty()){
				// Writes the older single trip as a one-element list under the new key, so later
				// reads take the normal parsing path.
				UUID legacyTrip = getLastOpenedTripId(garsavexId);
				if(legacyTrip != null){
					List<UUID> tripIds = Collections.singletonList(legacyTrip);
					setLastOpenedTrips(tripIds,garsavexId);
					return tripIds;
				}
				return Collections.emptyList();
			}
			return CollectionUtils.map(StringUtils.split(tripsJoin, ','), new Mapper<String, UUID>() {
				@Override
				public UUID apply(String value) {
					return java.util.UUID.fromString(value);
				}
			});
		} catch (Exception exception) {
			// the stored data could not be read, so clear it and return an empty list
			setLastOpenedTrips(Collections.<UUID>emptyList(), garsavexId);
			return new ArrayList<>();
		}
	}

	/**
	 * Keyed by the trip UUID's text; the getter defaults to true, so tips are on until disabled.
	 */
	public void setDayTourTipsEnabled(boolean enabled, UUID tripId) {
		setBoolean(DAY_TOUR_TIPS_ENABLED_PREFIX + tripId, enabled);
	}

	public boolean areDayTourTipsEnabled(UUID tripId) {
		return preferences.getBoolean(DAY_TOUR_TIPS_ENABLED_PREFIX + tripId, true);
	}

	/**
	 * Builds one "key:value" line per stored entry, using each value's toString; the order follows
	 * the map returned by getAll.
	 */
	@Override
	public String toString() {
		Map<String, ?> allPreferences = preferences.getAll();
		StringBuilder preferencesAsString = new StringBuilder();
		for (String key : allPreferences.keySet()) {
			preferencesAsString.append(key);
			preferencesAsString.append(':');
			preferencesAsString.append(allPreferences.get(key).toString());
			preferencesAsString.append('\n');
		}
		return preferencesAsString.toString();
	}

	/**
	 * All four write helpers open an editor, put one value and call apply, which updates memory at
	 * once and writes to disk in the background.
	 */
	private void setBoolean(String key, boolean param) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, param);
		editor.apply();
	}

	/**
	 * Public, unlike the other write helpers, so callers can write any key; a null value removes
	 * the key.
	 */
	public void setString(String key, String param) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, param);
		editor.apply();
	}

	/**
	 * Writes an int with apply; used by every counter increment above.
	 */
	private void setInteger(String key, int param) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, param);
		editor.apply();
	}

	/**
	 * Writes a long with apply; used for times, scores and sync stamps.
	 */
	private void setLong(String key, long param) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, param);
		editor.apply();
	}

	@SuppressWarnings("unused")
	private void setFloat(String key, float param) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(key, param);
		editor.apply();
	}

}

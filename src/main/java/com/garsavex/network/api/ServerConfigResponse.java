/*
 * Parses the server's XML configuration reply into typed settings that the app reads through
 * getters. newContentHandler returns a SAX handler whose start callbacks route each recognised
 * element to a processing method that fills the outer object's fields. The config, user_data and
 * publisher elements are read from their own attributes. Client and test elements only count while
 * the handler is inside google_sign_in or ab_tests, tracked by two flags set on start and cleared
 * on end. Comma lists become integer sets, key:value maps and ad network lists through helper
 * methods, and values never received stay at field defaults or come back from some getters as
 * empty collections.
 */
package com.garsavex.network.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.garsavex.ads.AdNetwork;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.TwHttpResponse;
import com.garsavex.notification.CrmNotificationAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class ServerConfigResponse extends XmlResponse implements Serializable {

	private static final long serialVersionUID = -4402528781777359553L;

	private static final String ELEMENT_CONFIG = "config";

	// Element names.
	private static final String ELEMENT_CLIENT = "client";
	private static final String ELEMENT_USER_DATA = "user_data";
	private static final String ELEMENT_GOOGLE_SIGN_IN = "google_sign_in";
	private static final String ELEMENT_PUBLISHER = "publisher";

	// Config IDs.
	private static final String ATTR_EXCHANGE_RATES_EU = "exchange_rates_EUR";
	private static final String ATTR_GUIDE_VERSION = "guide_version";
	private static final String ATTR_ZENTATEC_AVAILABLE_VERSIONS = "zentatec_available_versions";
	private static final String ATTR_AD_NETWORK_FREE = "ad_networks_free";
	private static final String ATTR_AD_NETWORK_PAID = "ad_networks_paid";
	private static final String ATTR_UPSELL_INTENT_SUPPORTED_LANGUAGES_MESSAGE = "upsell_intent_supported_languages_message";
	private static final String ATTR_ENHANCED_RATING_ENABLED = "enhanced_rating_enabled";
	private static final String ATTR_SESSION_CHECK_HOLDOFF_TIME = "session_check_holdoff_time";
	private static final String ATTR_GET_MOBILE_SALES_HOLDOFF_TIME = "get_mobile_sales_holdoff_time";
	private static final String ATTR_BLOG_URL = "blog_url";
	private static final String ATTR_FLIGHT_BOOKING_ENABLED = "flight_booking_enabled";
	private static final String ATTR_FLIGHT_BOOKING_LOCATION_BLACKLIST = "flight_booking_location_blacklist";
	private static final String ATTR_CHAPTER_ID_BLACKLIST = "chapter_id_blacklist";
	private static final String ATTR_OPEN_HELP_AS_EMAIL = "open_help_as_email";
	private static final String ATTR_INSTAGRAM_URL = "instagram_url";
	private static final String ATTR_STRING_TRANSLITERATIONS = "string_transliterations";
	private static final String ATTR_STORE_LOCATION_DISTANCE = "store_location_distance";
	private static final String ATTR_STORE_LOCATION_TIME = "store_location_time";
	private static final String ATTR_FACEBOOK_LOGIN_ENABLED = "enable_facebook_login";
	private static final String ATTR_GOOGLE_LOGIN_ENABLED = "enable_google_login";
	private static final String ATTR_WHATS_NEW_ENABLED = "enable_whatsnew";

	// User data IDs.
	private static final String ATTR_UPSELL_INTENT_USER_EMAIL = "upsell_intent_email";
	private static final String ATTR_UPSELL_INTENT_USER_IDENTITY_PROVIDER = "upsell_intent_provider";
	private static final String ATTR_UPSELL_INTENT_LOCATION_ID = "upsell_intent_location_id";
	private static final String ATTR_UPSELL_INTENT_TYPE = "upsell_intent_type";

	// Publisher IDs.
	private static final String ATTR_PUBLISHER_ID = "id";
	private static final String ATTR_AUTHOR_IDS = "author_ids";

	// Google Sign In IDs.
	private static final String ATTR_ID = "id";
	private static final String ATTR_PACKAGE = "package";

	// A/B tests IDs.
	private static final String ELEMENT_AB_TESTS = "ab_tests";
	private static final String ELEMENT_TEST = "test";

	// AB test attributes.
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VARIANT = "variant";
	
	/**
	 * Stays -1 until setErrorCode is called; parsing never assigns it.
	 */
	private int mErrorCode = -1;
	private int mGuideVersion;
	/**
	 * Starts as an empty list from the constructor and is replaced only when a config element
	 * carries the versions attribute.
	 */
	private List<String> mZentatecAvailableVersions;
	/**
	 * Both ad network lists are null when config lacks the matching attribute, so callers can tell
	 * "not sent" from an empty list.
	 */
	private List<AdNetwork> mAdNetworkFree;
	private List<AdNetwork> mAdNetworkPaid;
	private String mExchangeRatesFromEURcsv;
	/**
	 * Both CRM maps are null until a config element is parsed; their getters substitute empty
	 * maps.
	 */
	private Map<String, Integer> mCrmNotificationInts;
	private Map<String, String> mCrmNotificationStrings;
	private boolean mEnhancedRatingEnabled;
	private long mSessionCheckHoldoffSeconds;
	private long mGetMobileSalesHoldoffSeconds;
	private String mBlogUrl;
	private String mInstagramUrl;
	private boolean mFlightBookingEnabled;
	/**
	 * Null until config is parsed; its getter returns an empty set in that case.
	 */
	private Set<Integer> mFlightBookingLocationBlacklist;
	/**
	 * Starts empty so the getter is non-null even without a config element; parseIntegerSetFromCsv
	 * never returns null either.
	 */
	private Set<Integer> mChapterIdBlacklist = new HashSet<>();
	private boolean mOpenHelpAsEmail;
	private long backgroundLocationDistance;
	private long backgroundLocationTime;
	private boolean facebookLoginEnabled;
	private boolean googleLoginEnabled;
	private boolean whatsNewEnabled;
	
	/**
	 * Integer keys in a HashMap trigger Android lint's sparse-array hint, which this annotation
	 * silences.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Set<Integer>> publisherIdToAuthorIds = new HashMap<>();
	
	private Map<String, Set<String>> googleSignInClientIds = new HashMap<>();
	
	/**
	 * Null until a config element is parsed, and its getter returns it as is.
	 */
	private Map<String, String> stringTransliterations;
	
	//user data
	private String mUpSellIntentUserEmail;
	private int mUpsellIntentLocationId;
	private String mUpSellIntentSupportedLanguagesMessage;
	private SetUpsellIntentRequest.UpsellIntentType mUpsellIntentType;
	private String mUpSellIntentUserIdentityProviderName; // sent as String by
															// the server
	private boolean mIsInGoogleSignIn;
	/**
	 * Set on the ab_tests start tag and cleared on its end tag, so processTest only accepts test
	 * elements nested inside it.
	 */
	private boolean mIsInAbTests;
	
	//A/B tests
	private Map<String, String> mAbTestEntries = new HashMap<>();

	ServerConfigResponse(ApiRequest request, TwHttpResponse response,
			Exception caughtException) {
		super(request, response, caughtException);
		// Gives a non-null empty list when the reply has no config element or no versions
		// attribute.
		mZentatecAvailableVersions = new ArrayList<>();
	}
	
	/**
	 * Splits on commas and keeps only tokens that parse as integers; -1 is the parse fallback, so
	 * a literal -1 is dropped too. Example: "3,-1,abc,5" gives {3, 5}. Null or empty input yields
	 * an empty set, never null.
	 */
	private Set<Integer> parseIntegerSetFromCsv(String csv) {
		Set<Integer> set = new HashSet<>();
		
		if (csv == null || csv.isEmpty()) {
			return set;
		}
		
		String[] tokens = StringUtils.split(csv, ',');
		
		for (int i = 0; i < tokens.length; i++) {
			int value = StringUtils.parseInt(tokens[i], -1);
			
			if (value != -1) {
				set.add(value);
			}
		}
		
		return set;
	}
	
	/**
	 * Reads comma-separated key:value pairs, taking the first part of each pair as key and the
	 * second as value, so "a:b,c:d" gives {a=b, c=d}. A repeated key keeps the last value, and
	 * null or empty input yields an empty map.
	 */
	private Map<String, String> parseStringMapFromCsv(String csv) {
		Map<String, String> map = new HashMap<>();
		
		if (csv == null || csv.isEmpty()) {
			return map;
		}
		
		String[] tokens = StringUtils.split(csv, ',');
		
		for (int i = 0; i < tokens.length; i++) {
			String[] kv = StringUtils.split(tokens[i], ':');
			
			map.put(kv[0], kv[1]);
		}
		
		return map;
	}

	@Override
	public SAXContentHandler newContentHandler() {
		// The anonymous handler writes straight into the outer response's fields and depends on
		// the two nesting flags for client and test elements.
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName,
					String name, Attributes attributes) {
				// Elements not listed here are ignored.
				switch (localName) {
				case ELEMENT_CONFIG:
					processConfig(attributes);

					break;
				case ELEMENT_USER_DATA:
					processUserData(attributes);

					break;
				case ELEMENT_PUBLISHER:
					processPublisher(attributes);
					
					break;
				case ELEMENT_GOOGLE_SIGN_IN:
					mIsInGoogleSignIn = true;
					
					break;
				case ELEMENT_CLIENT:
					processClient(attributes);
					
					break;
				case ELEMENT_AB_TESTS:
					mIsInAbTests = true;
					
					break;
				case ELEMENT_TEST:
					processTest(attributes);
					
					break;
				default:
					break;
				}
			}

			@Override
			public void endElement(String uri, String localName, String name) {
				switch (localName) {
				case ELEMENT_GOOGLE_SIGN_IN:
					mIsInGoogleSignIn = false;
					
					break;
				case ELEMENT_AB_TESTS:
					mIsInAbTests = false;
					
					break;
				default:
					break;
				}
			}
			
			private void processConfig(Attributes attributes) {
				String guideVersion = attributes.getValue(ATTR_GUIDE_VERSION);
				String zentatecAvailableVersionsCSV = attributes
						.getValue(ATTR_ZENTATEC_AVAILABLE_VERSIONS);
				// This list is semicolon-separated, unlike the comma lists below, and is kept as
				// the fixed-size list Arrays.asList returns.
				if (zentatecAvailableVersionsCSV != null) {
					mZentatecAvailableVersions = Arrays
							.asList(zentatecAvailableVersionsCSV.split(";"));
				}
				
				// The guide version is updated only when the attribute is sent, with 0 as the
				// parse fallback.
				if (guideVersion != null) {
					mGuideVersion = XmlResponse.parseInt(guideVersion, 0);
				}
				
				String adNetworkFreeServerConfig = attributes
						.getValue(ATTR_AD_NETWORK_FREE);
				mAdNetworkFree = parseAdNetworks(adNetworkFreeServerConfig);

				String adNetworkPaidServerConfig = attributes
						.getValue(ATTR_AD_NETWORK_PAID);
				mAdNetworkPaid = parseAdNetworks(adNetworkPaidServerConfig);
				
				mExchangeRatesFromEURcsv = attributes.getValue(ATTR_EXCHANGE_RATES_EU);
				
				// Both CRM maps are rebuilt from the attribute names that
				// CrmNotificationAttributes lists.
				mCrmNotificationInts = loadCrmNotificationIntegers(attributes);
				mCrmNotificationStrings = loadCrmNotificationStrings(attributes);
				// Only the exact string "1" enables this flag and the flight booking and
				// help-as-email flags; "true", "0" or a missing attribute all give false.
				mEnhancedRatingEnabled = "1".equals(attributes.getValue(ATTR_ENHANCED_RATING_ENABLED));
				
				// Both holdoff times fall back to 0 when the attribute is missing or unparseable.
				mSessionCheckHoldoffSeconds = XmlResponse.parseLong(attributes.getValue(ATTR_SESSION_CHECK_HOLDOFF_TIME), 0);
				mGetMobileSalesHoldoffSeconds = XmlResponse.parseLong(attributes.getValue(ATTR_GET_MOBILE_SALES_HOLDOFF_TIME), 0);
				mBlogUrl = attributes.getValue(ATTR_BLOG_URL);
				mInstagramUrl = attributes.getValue(ATTR_INSTAGRAM_URL);
				mFlightBookingEnabled = "1".equals(attributes.getValue(ATTR_FLIGHT_BOOKING_ENABLED));
				// Each config element replaces both blacklists wholesale rather than merging into
				// them.
				mFlightBookingLocationBlacklist = parseIntegerSetFromCsv(attributes.getValue(ATTR_FLIGHT_BOOKING_LOCATION_BLACKLIST));
				mChapterIdBlacklist = parseIntegerSetFromCsv(attributes.getValue(ATTR_CHAPTER_ID_BLACKLIST));
				mOpenHelpAsEmail = "1".equals(attributes.getValue(ATTR_OPEN_HELP_AS_EMAIL));
				stringTransliterations = parseStringMapFromCsv(XmlResponse.parseString(ATTR_STRING_TRANSLITERATIONS, attributes));
				backgroundLocationDistance = XmlResponse.parseLong(attributes.getValue(ATTR_STORE_LOCATION_DISTANCE), 0L);
				backgroundLocationTime = XmlResponse.parseLong(attributes.getValue(ATTR_STORE_LOCATION_TIME), 0L);
				facebookLoginEnabled = XmlResponse.parseBoolean(ATTR_FACEBOOK_LOGIN_ENABLED, attributes, false);
				googleLoginEnabled = XmlResponse.parseBoolean(ATTR_GOOGLE_LOGIN_ENABLED, attributes, false);
				whatsNewEnabled = XmlResponse.parseBoolean(ATTR_WHATS_NEW_ENABLED, attributes, false);
			}
			
			private void processUserData(Attributes attributes) {
				// Message, email and provider are stored only when non-empty, so a blank attribute
				// leaves any earlier value in place.
				String upSellmessage = attributes.getValue(ATTR_UPSELL_INTENT_SUPPORTED_LANGUAGES_MESSAGE);
				if (upSellmessage != null  && !upSellmessage.isEmpty()) {
					mUpSellIntentSupportedLanguagesMessage = upSellmessage;
				}

				String upsellIntentLocation = attributes.getValue(ATTR_UPSELL_INTENT_LOCATION_ID);
				// The type is always reassigned, using 0 when the attribute is missing, whereas
				// the location ID is only updated when present.
				int type = XmlResponse.parseInt(attributes.getValue(ATTR_UPSELL_INTENT_TYPE), 0);
				mUpsellIntentType = SetUpsellIntentRequest.UpsellIntentType.valueOf(type);
				if (upsellIntentLocation != null) {
					mUpsellIntentLocationId = XmlResponse.parseInt(upsellIntentLocation, 0);
				}
				
				String upsellIntentUserEmail = attributes.getValue(ATTR_UPSELL_INTENT_USER_EMAIL);
				if (upsellIntentUserEmail != null && !upsellIntentUserEmail.isEmpty()) {
					mUpSellIntentUserEmail = upsellIntentUserEmail;
				}				
				String upsellIntentUserProviderName = attributes.getValue(ATTR_UPSELL_INTENT_USER_IDENTITY_PROVIDER);
				if (upsellIntentUserProviderName != null && !upsellIntentUserProviderName.isEmpty()) {
					mUpSellIntentUserIdentityProviderName = upsellIntentUserProviderName;
				}	
			}
			
			private void processPublisher(Attributes attributes) {
				// -1 is the fallback for a missing or non-numeric id and marks the publisher as
				// invalid.
				Integer publisherId = XmlResponse.parseInt(attributes.getValue(ATTR_PUBLISHER_ID), -1);
				if (publisherId == -1) {
					TwLog.w(this.getClass(), "Skipping publisher with invalid publisher ID: " + attributes.getValue(ATTR_PUBLISHER_ID));
					
					return;
				}
				
				String authorIdsCsv = attributes.getValue(ATTR_AUTHOR_IDS);
				if (authorIdsCsv == null || authorIdsCsv.isEmpty()) {
					TwLog.w(this.getClass(), "Skipping publisher with empty authorIds, ID = " + publisherId);
					
					return;
				}
				
				String[] authorIdsTokens = StringUtils.split(authorIdsCsv, ',');
				
				Set<Integer> authorIds = new HashSet<>();
				
				// Bad tokens are logged and skipped, so "12,x,7" keeps {12, 7}.
				for (String t : authorIdsTokens) {
					Integer authorId;
					
					try {
						authorId = Integer.parseInt(t);
					} catch (NumberFormatException e) {
						TwLog.w(this.getClass(), "Invalid authorId!", e);
						
						continue;
					}
					
					authorIds.add(authorId);
				}
				
				// A publisher whose tokens all failed to parse is skipped like one with no list.
				if (authorIds.isEmpty()) {
					TwLog.w(this.getClass(), "Skipping publisher with empty authorIds, ID = " + publisherId);
					
					return;
				}
				
				// A repeated publisher ID replaces the earlier author set.
				publisherIdToAuthorIds.put(publisherId, authorIds);
			}
			
			private void processClient(Attributes attributes) {
				if (!mIsInGoogleSignIn) {
					return;
				}
				
				String clientId = XmlResponse.parseString(ATTR_ID, attributes);
				// The package attribute is a comma list; each client ID maps to its set of package
				// names, and a repeated client ID overwrites the earlier entry.
				Set<String> packageNames = new HashSet<>(Arrays.asList(StringUtils.split(XmlResponse.parseString(ATTR_PACKAGE, attributes), ',')));
				
				googleSignInClientIds.put(clientId, packageNames);
			}
			
			private void processTest(Attributes attributes) {
				// Tests outside ab_tests are ignored; both name and variant must be non-empty, and
				// a repeated name keeps the last variant.
				if (!mIsInAbTests) {
					return;
				}
				
				String name = attributes.getValue(ATTR_NAME);
				String variant = attributes.getValue(ATTR_VARIANT);
				
				if (name != null && !name.isEmpty() && variant != null && !variant.isEmpty()) {
					mAbTestEntries.put(name, variant);
				}
			}
		};
	}

	/**
	 * Walks the known integer attribute names and keeps only non-zero numeric values. Missing,
	 * empty and zero values are logged at info level and left out, while non-numbers are logged as
	 * errors; for example "15" is stored but "0" and "abc" are not.
	 */
	private HashMap<String, Integer> loadCrmNotificationIntegers(Attributes attributes) {
		HashMap<String, Integer> crmNotificationIntegers = new HashMap<>();
		
		for (String attribute : CrmNotificationAttributes.CRM_NOTIFICATION_INTEGER_ATTRIBUTES) {
			String notificationXPValue = attributes.getValue(attribute);
	
			if (TextUtils.isEmpty(notificationXPValue)) {
				TwLog.i(getClass(), "No value received for CRM notification attribute: " + attribute);
				continue;
			}
	
			try {
				Integer xpValue = Integer.valueOf(notificationXPValue);
	
				if (xpValue != 0) {
					crmNotificationIntegers.put(attribute, xpValue);
				} else {
					TwLog.i(getClass(), "Zero value received for CRM notification attribute: " + attribute);
				}
				
			} catch (NumberFormatException e) {
				TwLog.e(getClass(), "Non-number value received for CRM notification attribute " + attribute + ": " + notificationXPValue);
			}
		}
		
		return crmNotificationIntegers;
	}
	
	/**
	 * Copies each known string attribute that is present and non-empty; absent ones are logged and
	 * left out.
	 */
	private HashMap<String, String> loadCrmNotificationStrings(Attributes attributes) {
		HashMap<String, String> crmNotificationStrings = new HashMap<>();
		
		for (String attribute : CrmNotificationAttributes.CRM_NOTIFICATION_STRING_ATTRIBUTES) {
			String crmNotificationStringValue = attributes.getValue(attribute);
		
			if (TextUtils.isEmpty(crmNotificationStringValue)) {
				TwLog.i(getClass(), "No value received for CRM notification attribute: " + attribute);
				continue;
			}

			crmNotificationStrings.put(attribute, crmNotificationStringValue);
		}
	
		return crmNotificationStrings;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}

	public int getGuideVersion() {
		return mGuideVersion;
	}

	public int getUpSellIntentLocationId() {
		return mUpsellIntentLocationId;
	}

	public String getUpSellIntentUserEmail() {
		return mUpSellIntentUserEmail;
	}

	public String getUpSellIntentUserIdentityProviderName() {
		return mUpSellIntentUserIdentityProviderName;
	}

	public String getUpSellIntentSupportedLanguagesMessage() {
		return mUpSellIntentSupportedLanguagesMessage;
	}

	public List<String> getZentatecAvailableVersions() {
		return mZentatecAvailableVersions;
	}

	public List<AdNetwork> getAdNetworkFree() {
		return mAdNetworkFree;
	}

	public List<AdNetwork> getAdNetworkPaid() {
		return mAdNetworkPaid;
	}
	
	public Map<String, Integer> getCrmNotificationInts() {
		return mCrmNotificationInts != null ? mCrmNotificationInts : Collections.<String, Integer> emptyMap();
	}
	
	public Map<String, String> getCrmNotificationStrings() {
		return mCrmNotificationStrings != null ? mCrmNotificationStrings : Collections.<String, String> emptyMap();
	}
	
	public boolean isEnhancedRatingEnabled() {
		return mEnhancedRatingEnabled;
	}

	public String getExchangeRatesFromEURcsv() {
		return mExchangeRatesFromEURcsv;
	}
	
	public long getSessionCheckHoldoffSeconds() {
		return mSessionCheckHoldoffSeconds;
	}
	
	public long getGetMobileSalesHoldoffSeconds() {
		return mGetMobileSalesHoldoffSeconds;
	}
			
	/**
	 * Splits the server's comma list, trims each name and maps it through AdNetwork.fromName.
	 * Names that throw IllegalArgumentException are logged and skipped, so a list of only unknown
	 * names gives an empty list, while a missing attribute returns null.
	 */
	private static List<AdNetwork> parseAdNetworks(String adNetworkServerConfig) {
		if (adNetworkServerConfig == null) {
			return null;
		}
		// need to parse free or paid list and build AdNetwork
		List<AdNetwork> adNetworks = new ArrayList<AdNetwork>();
		String[] networkNameArray = adNetworkServerConfig.split(",");
		for (String networkName : networkNameArray) {
			try {
				AdNetwork adNetwork = AdNetwork.fromName(
						networkName.trim());
				adNetworks.add(adNetwork);
			} catch (IllegalArgumentException e) {
				TwLog.e(ServerConfigResponse.class,
						"illegal adNetwork parameter sent from server config!");
				e.printStackTrace();
			}
		}
		return adNetworks;
	}

	public SetUpsellIntentRequest.UpsellIntentType getUpsellIntentType() {
		return mUpsellIntentType;
	}
	
	public String getBlogUrl() {
		return mBlogUrl;
	}
	
	public boolean isFlightBookingEnabled() {
		return mFlightBookingEnabled;
	}
	
	public Set<Integer> getFlightBookingLocationBlacklist() {
		return mFlightBookingLocationBlacklist != null ? mFlightBookingLocationBlacklist : Collections.<Integer> emptySet();
	}
	
	public boolean shouldOpenHelpAsEmail() {
		return mOpenHelpAsEmail;
	}
	
	/**
	 * Empty map when the reply had no ab_tests section.
	 */
	public Map<String, String> getAbTestEntries() {
		return mAbTestEntries;
	}
	
	public Set<Integer> getChapterIdBlacklist() {
		return mChapterIdBlacklist;
	}
	
	/**
	 * Holds only publishers with a valid ID and at least one parsed author ID.
	 */
	public Map<Integer, Set<Integer>> getPublisherIdToAuthorIds() {
		return publisherIdToAuthorIds;
	}
	
	public Map<String, String> getStringTransliterations() {
		return stringTransliterations;
	}
	
	public Map<String, Set<String>> getGoogleSignInClientIds() {
		return googleSignInClientIds;
	}
	
	public String getInstagramUrl() {
		return mInstagramUrl;
	}
	
	public long getBackgroundLocationDistance() {
		return backgroundLocationDistance;
	}
	
	public long getBackgroundLocationTime() {
		return backgroundLocationTime;
	}
	
	public boolean isFacebookLoginEnabled() {
		return facebookLoginEnabled;
	}
	
	public boolean isGoogleLoginEnabled() {
		return googleLoginEnabled;
	}
	
	public boolean isWhatsNewEnabled() {
		return whatsNewEnabled;
	}
}

/*
 * Keeps the app's view of which guides and packages a user owns. It merges local database rows,
 * cached server listings and cached package sales into GuideList and PackageList snapshots, which
 * are posted on the EventBus after each rebuild. The single instance comes from getInstance, and
 * initialize must run first because the cache directories, the preferences and the key prefix used
 * by calculateGuideKey are set there. Purchases go from acquireGuide or acquirePackage to the
 * server; failed requests are stored as files and replayed by retryPendingMobileSales. syncUp
 * links unlinked value guides to a user and then triggers syncDown, which pulls mobile sales back
 * into the database. Each blocking method has an Async twin run through Asyncer, so threads share
 * the volatile fields and the synchronized setters.
 */
package com.garsavex.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.Xml;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.LinkMobileSaleRequest;
import com.garsavex.network.LinkMobileSaleResponse;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.AddMobileSaleRequest;
import com.garsavex.network.api.AddMobileSaleResponse;
import com.garsavex.network.api.ApiResponse;
import com.garsavex.network.api.GetListedGuidesRequest;
import com.garsavex.network.api.GetListedGuidesResponse;
import com.garsavex.network.api.GetListedPackagesRequest;
import com.garsavex.network.api.GetListedPackagesResponse;
import com.garsavex.network.api.GetMobileSalesRequest;
import com.garsavex.network.api.GetMobileSalesResponse;
import com.garsavex.network.api.GuideInfoRequest;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.network.api.RestorePurchasesRequest;
import com.garsavex.network.api.RestorePurchasesResponse;
import com.garsavex.notification.EventBasedDiscountHandler;
import com.garsavex.notification.NoGuideReminderHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Manager class that handles all locally or remotely stored guide data for the
 * active user. Also handles syncing with servers and is a central point for
 * orchestrating a number of guide-related use cases (like acquiring a new
 * guide.)
 */
@SuppressWarnings({ "concatenationwithstringbuilder", "LawOfDemeter" })
public class GuideManager {
	// Name of the private SharedPreferences file. It holds the per-user guide order, the shared
	// down-sync time and the per-user response timestamps, and clearData wipes all of these at
	// once.
	private static final String GUIDE_MANAGER_SHARED_PREFERENCES_FILE_NAME = "G_M_S_P";
	// Prefix of the serialized listed-guides file inside the guide list directory. The language
	// key is appended, so each language has its own file, for example the prefix followed by the
	// key of the requested language.
	private static final String CACHED_SERVER_LISTED_GUIDES_NAME_BASE = "C_S_L_G_";
	// Names of the three cache directories under the internal files directory. initialize creates
	// them, and clearData deletes and then re-creates them.
	private static final String PENDING_MOBILE_SALES_ROOT = "pending_m_s";
	private static final String GUIDE_LIST_ROOT = "guide_list";
	private static final String PACKAGE_LIST_ROOT = "package_list";
	// Key prefix for a per-user value. The user ID is appended. The value is the server's request
	// timestamp in seconds from the last successful get_mobile_sales call, and it is sent with the
	// next one; onUserChanged resets it to 0.
	private static final String USER_LAST_SYNCED_DOWN_RESPONSE_TIMESTAMP_PREFIX = "U_L_S_D_R_T_P";
	// Key for the wall-clock milliseconds of the last successful down-sync. It is shared by all
	// users and read only by the hold-off check in syncDown.
	private static final String LAST_SYNCED_DOWN_TIME = "L_S_D_T";
	/**
	 * The shared preferences key prefix for the order in which the user wants
	 * to see his guides.
	 */
	private static final String USER_GUIDE_ORDER_PREFIX = "U_G_O_";
	/**
	 * The name used for caching the package mobile sales.
	 */
	private static final String CACHED_PACKAGE_MOBILE_SALES_NAME_BASE = "C_P_M_S_";
	// Prefix of the serialized listed-packages file in the package list directory, with the
	// language key appended the same way as for guides.
	private static final String CACHED_SERVER_LISTED_PACKAGES_NAME_BASE = "C_S_L_P_";
	/**
	 * The algorithm used for calculating the key.
	 */
	private static final String KEY_ALGORITHM = "MD5";
	// Age limit for a stored pending sale, here 90 days, or 7,776,000,000 ms.
	// retryPendingMobileSales keeps a failed request for another try only while it is younger than
	// this.
	private static final long PENDING_MOBILE_SALE_TIME_TO_LIVE_MILLISECONDS = TimeUnit
			.MILLISECONDS.convert(90L, TimeUnit.DAYS);
	/**
	 * The separator used to delimit each pair of guide ID and my guide status.
	 */
	private static final char USER_GUIDE_ORDER_SEPARATOR = ',';
	/**
	 * The separator between the guide ID and the guide status of a pair.
	 */
	private static final char USER_GUIDE_ORDER_PAIR_SEPARATOR = ':';
	// Returned by updateGuideList when the core database cannot be read, so callers get a list
	// object instead of null.
	private static final GuideList NULL_GUIDE_LIST = new NullGuideList();
	private static final PackageList NULL_PACKAGE_LIST = new NullPackageList();
	// Map from guide ID to listed guide. setCachedServerListedGuides replaces the whole map and
	// does not mutate it. updateGuideList therefore reads the reference once and works on that
	// snapshot.
	private volatile SparseArray<TransientGuide> mGuideIdToListedGuide =
			new SparseArray<>();
	// The same listed guides keyed by in-app product ID, in server order.
	// getCachedServerListedGuides checks the language of its first value to decide whether the
	// in-memory copy matches the requested language.
	private volatile LinkedHashMap<String, TransientGuide> mProductIdToListedGuide =
			new LinkedHashMap<>();
	/**
	 * The current list of guides to show in the UI.
	 */
	private volatile GuideList mCurrentGuideList;
	/**
	 * The current list of packages to show in the UI.
	 */
	private volatile PackageList mCurrentPackageList;
	// Prefix fed into every guide key digest. initialize builds it from a resource array; it stays
	// null if decoding fails, and calculateGuideKey then throws.
	private String mGks;
	// The cache directories are reassigned by clearData after it deletes them. Pending sales,
	// listed packages and package sales are all read from these paths.
	private File mPackageListRoot;
	private File mGuideListRoot;
	private File mPendingMobileSalesRoot;
	private SharedPreferences mGuideManagerSharedPreferences;
	private Context mApplicationContext;
	/**
	 * The current order of the My Guide list for the current user.
	 */
	private volatile TwPair<Long, LinkedHashMap<Integer, Boolean>> mCurrentUserGuideOrder;
	/**
	 * A cache for immutable GuideInfoResponses.
	 */
	private LruCache<String, GuideInfoResponse> mGuideInfoCache =
			new LruCache<>(10);
	/**
	 * A local cached copy of the current language's packages list.
	 */
	private volatile List<PackageDeal> mServerListedPackages;
	/**
	 * The current package mobile sales.
	 */
	private volatile List<PackageMobileSale> mPackageMobileSales;
	/**
	 * The language for the current values of {@link #mPackageMobileSales}.
	 */
	private volatile Language mPackageMobileSalesLanguage;
	// Read from a boolean resource in initialize. When false, syncUp and syncDown return at once,
	// and updateGuideList shows value guides of any linked user under the requested user ID.
	private boolean guideSyncEnabled = true;

	// The instance is built the first time LazyHolder is touched, which the JVM's class
	// initialization makes happen once.
	public static GuideManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Important: must be called before any methods from this class.
	 *
	 * @param context an Android {@link Context}. Must not be {@code null}.
	 * @throws NullPointerException if {@code context} is {@code null}.
	 */
	public void initialize(Context context) {
		// Keeps the application context rather than the one passed in, so the long-lived singleton
		// does not hold a shorter-lived context.
		mApplicationContext = context.getApplicationContext();
		guideSyncEnabled = mApplicationContext.getResources()
				                                .getBoolean(R.bool.enable_guide_sync);
		File internalFilesDir =
				StorageManager.getInstance().getInternalFilesDir();
		mPackageListRoot = new File(internalFilesDir, PACKAGE_LIST_ROOT);
		// A failed mkdir is only logged, and initialization carries on. Later file reads and
		// writes in that directory then fail on their own.
		if (!mPackageListRoot.exists() && !mPackageListRoot.mkdir()) {
			TwLog.e(getClass(),
					"Could not access storage for cached package lists!");
		}
		mGuideListRoot = new File(internalFilesDir, GUIDE_LIST_ROOT);
		if (!mGuideListRoot.exists() && !mGuideListRoot.mkdir()) {
			TwLog.e(getClass(),
					"Could not access storage for cached guide lists!");
		}
		mPendingMobileSalesRoot =
				new File(internalFilesDir, PENDING_MOBILE_SALES_ROOT);
		if (!mPendingMobileSalesRoot.exists() &&
				!mPendingMobileSalesRoot.mkdir()) {
			TwLog.e(getClass(),
					"Could not access storage for cached pending mobile sales!");
		}
		// All preference keys of this class live in this one file; clearData clears it as a whole.
		mGuideManagerSharedPreferences =
				mApplicationContext.getSharedPreferences(
						GUIDE_MANAGER_SHARED_PREFERENCES_FILE_NAME,
						Context.MODE_PRIVATE);
		try {
			// The resource array's strings are joined with no separator and Base64-decoded. On a
			// decoding error only a log entry is left, mGks stays null, and any later key
			// calculation throws IllegalStateException.
			mGks = new String(Base64.decode(StringUtils.join(context.getResources().getStringArray(
					R.array.g_k_s), "")));
		} catch (Base64DecoderException e) {
			TwLog.e(getClass(), "Could not initialize!", e);
			e.printStackTrace();
		}
	}

	// With no list built yet, this rebuilds one synchronously for the signed-in user and the app
	// language. That queries the database and posts a GuideListUpdatedEvent on the calling thread.
	public GuideList getCurrentGuideList() {
		if (mCurrentGuideList != null) return mCurrentGuideList;
		return updateGuideList(UserAccountManager.getInstance()
				                       .getSignedInUserId(),
				LanguageManager.getInstance().getAppLanguage());
	}

	// Synchronized so that the reference swap is ordered with the other synchronized cache
	// setters. Readers go through the volatile field without locking.
	private synchronized void setCurrentGuideList(GuideList guideList) {
		mCurrentGuideList = guideList;
	}

	// Logs every package of the new list before publishing it.
	private synchronized void setCurrentPackageList(PackageList packageList) {
		TwLog.i(getClass(), "Setting package list to " +
				StringUtils.join(packageList.getPackages(), '\n'));
		mCurrentPackageList = packageList;
	}

	// Like getCurrentGuideList, this builds the list on first access for the signed-in user and
	// the app language.
	public PackageList getCurrentPackageList() {
		if (mCurrentPackageList != null) return mCurrentPackageList;
		return updatePackageList(UserAccountManager.getInstance()
				                         .getSignedInUserId(),
				LanguageManager.getInstance().getAppLanguage());
	}

	// Takes the guide ID, the linked user ID and the value flag from a database row, so the result
	// changes whenever the row is relinked.
	public String calculateGuideKey(CloudGuide guide) {
		return calculateGuideKey(guide.getGuideId(), guide.getLinkedUserId(),
				guide.isValue());
	}

	/**
	 * Calculates the guide key corresponding to this {@link GuideDataModel}.
	 *
	 * @param guide the guide data model.
	 * @return the guide key.
	 */
	public String calculateGuideKey(GuideDataModel guide) {
		return calculateGuideKey(guide.getGuideId(), guide.getLinkedUserId(),
				guide.isValue());
	}

	// The digest input is mGks followed by the decimal guide ID, the user ID and "true" or
	// "false"; guide 42, user 7, value true gives mGks + "427true". The sync paths compare this
	// with the stored key, so changing the formula makes every stored row fail that check.
	private String calculateGuideKey(int guideId, long userId, boolean isValue) {
		if (mGks == null) {
			throw new IllegalStateException(
					"You must call initialize before calling this method!");
		}
		try {
			return StringUtils.digest(mGks + guideId + userId + isValue,
					KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(
					"Could not calculate key for guide: " + guideId, e);
		}
	}

	/**
	 * Updates the cached guide list and posts a {@link GuideListUpdatedEvent}.
	 *
	 * @param userId   the ID of the user for which the guide list will be updated.
	 * @param language the language for which the list will be updated.
	 * @return a {@link GuideList} consisting of all the currently known guides
	 * for the specified user. Will never return {@code null}.
	 * @throws NullPointerException if {@code language} is {@code null}.
	 */
	public GuideList updateGuideList(long userId, Language language) {
		// Builds the whole list from three sources: guide and language rows from the core
		// database, the listed guides of the server cache, and the user's stored order. The guides
		// are then split into My Guides and the guide book.
		long now = System.currentTimeMillis();
		DatabaseHelper dbHelper =
				DBHelperFactory.getHelper(DatabaseType.CORE);
		// Loading the listed guides may replace mGuideIdToListedGuide, so the snapshot is taken
		// only after this call.
		List<TransientGuide> listedGuides =
				getCachedServerListedGuides(language);
		SparseArray<TransientGuide> guideIdToListedGuide =
				mGuideIdToListedGuide;
		int guideCount = guideIdToListedGuide.size();
		List<CloudGuide> allStoredGuides;
		List<CloudGuideLanguage> allStoredGuideLanguages;
		try {
			allStoredGuides = dbHelper.getCloudGuideDao().queryForAll();
			allStoredGuideLanguages =
					dbHelper.getCloudGuideLanguageDao().queryForAll();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not build guide list!", e);
			return NULL_GUIDE_LIST;
		}
		int storedGuideLanguagesCount = allStoredGuideLanguages.size();
		Map<Integer, CloudGuideLanguage> guideIdToAvailableGuideLanguage =
				new HashMap<>(
						storedGuideLanguagesCount);
		// Keeps only language rows for the requested language. A non-phrasebook guide counts as
		// available only if its own guide database returns at least one location row; the query is
		// limited to one row to keep the check cheap. Rows whose check throws are logged and left
		// out.
		for (CloudGuideLanguage guideLanguage : allStoredGuideLanguages) {
			if (language != guideLanguage.getLanguage()) continue;
			try {
				if (guideLanguage.getProductType() !=
						GuideProductType.PHRASEBOOK) {
					if (DBHelperFactory.getHelper(
							guideLanguage.getGuideId(),
							DatabaseType.GUIDES).getLocationDao()
							    .queryBuilder()
							    .limit(1L)
							    .selectColumns("guideId")
							    .query()
							    .isEmpty()) {
						continue;
					}
				}
				guideIdToAvailableGuideLanguage.put(
						guideLanguage.getGuideId(),
						guideLanguage);
			} catch (SQLException e) {
				TwLog.w(getClass(),
						"Could not check for unavailable guide language: " +
								guideLanguage.getGuideId() + " - " +
								guideLanguage.getLanguage());
			}
		}

		// First pass. The linked e-mail of every row is collected per guide ID, including
		// non-value rows, and may include null. Value rows for this user are removed from
		// allStoredGuides; when sync is disabled, value rows of any user are removed. Deleted ones
		// are held back for the guide book, and the rest become My Guides.
		List<CloudGuide> myGuides = new ArrayList<>();
		Set<Integer> valueStoredGuideIds = new HashSet<>();
		Map<Integer, CloudGuide> guideIdToDeletedStoredGuide = new HashMap<>();
		Map<Integer, List<String>> guideIdToLinkedUserEmails = new HashMap<>();
		for (Iterator<CloudGuide> iTer = allStoredGuides.iterator();
				iTer.hasNext(); ) {
			CloudGuide guide = iTer.next();
			int guideId = guide.getGuideId();
			List<String> emails = guideIdToLinkedUserEmails.get(guideId);
			if (emails == null) {
				emails = new ArrayList<>();
				guideIdToLinkedUserEmails.put(guideId, emails);
			}
			emails.add(guide.getLinkedUserEmail());
			// Non-value rows stay in allStoredGuides for the later passes.
			if (!guide.isValue()) continue;
			// skip value guides linked to another user when guide sync is enabled
			if (userId != guide.getLinkedUserId() && guideSyncEnabled) continue;
			iTer.remove();
			if (guide.isDeleted()) {
				guideIdToDeletedStoredGuide.put(guideId, guide);
			} else {
				valueStoredGuideIds.add(guideId);
				myGuides.add(guide);
			}
		}
		// Second pass over what is left. An unlinked row whose guide is not yet in My Guides is
		// added if it is a value row, or if it was downloaded in the requested language. Non-value
		// rows without such a download stay out.
		for (Iterator<CloudGuide> iTer = allStoredGuides.iterator();
				iTer.hasNext(); ) {
			CloudGuide guide = iTer.next();
			int guideId = guide.getGuideId();
			if (guide.getLinkedUserId() == 0L &&
					!valueStoredGuideIds.contains(guideId)) {
				if (guide.isValue()) {
					iTer.remove();
					valueStoredGuideIds.add(guideId);
					myGuides.add(guide);
				} else {
					CloudGuideLanguage guideLanguage =
							guideIdToAvailableGuideLanguage.get(guideId);
					if (guideLanguage != null &&
							guideLanguage.getLastDownloadedGuide() != null) {
						iTer.remove();
						valueStoredGuideIds.add(guideId);
						myGuides.add(guide);
					}
				}
			}
		}

		// Signed-out case. Remaining rows, including those linked to other users, are added only
		// if the guide is in the server listing, not deleted and not yet taken. The same
		// value-or-downloaded rule applies. The rows are not removed, which does not matter
		// because this is the last pass.
		if (userId == 0L) {
			// when signed out, also add listed guides that are value guides or
			// downloaded in the current language.
			for (CloudGuide guide : allStoredGuides) {
				int guideId = guide.getGuideId();
				if (guideIdToListedGuide.get(guideId) == null) continue;
				if (guide.isDeleted() || valueStoredGuideIds.contains
						(guideId)) continue;
				if (guide.isValue()) {
					valueStoredGuideIds.add(guideId);
					myGuides.add(guide);
				} else {
					CloudGuideLanguage guideLanguage =
							guideIdToAvailableGuideLanguage.get(guideId);
					if (guideLanguage != null &&
							guideLanguage.getLastDownloadedGuide() != null) {
						valueStoredGuideIds.add(guideId);
						myGuides.add(guide);
					}
				}
			}
		}
		// The stored order is merged with the current My Guides, saved, and then used to sort
		// them. sortGuidesByOrder needs every guide ID in mergedOrder, and updateGuideOrder
		// guarantees that.
		LinkedHashMap<Integer, Boolean> currentOrder =
				getUserGuideOrder(userId);
		TwLog.i(getClass(), "Got old order: " + currentOrder);
		LinkedHashMap<Integer, Boolean> mergedOrder =
				updateGuideOrder(currentOrder, myGuides,
						guideIdToAvailableGuideLanguage);
		TwLog.i(getClass(), "Got new order: " + mergedOrder);
		setUserGuideOrder(userId, mergedOrder);
		sortGuidesByOrder(myGuides, mergedOrder);

		List<GuideDataModel> myGuideList = new ArrayList<>(myGuides.size());
		List<GuideDataModel> guideBookGuideList = new ArrayList<>();
		Map<String, GuideDataModel> guideProductKeyToAvailableGuide =
				new HashMap<>(
						guideCount);
		Map<Integer, GuideDataModel> guideIdToAvailableGuide = new HashMap<>(
				guideCount);

		// The display name comes from the listed guide if there is one, otherwise from the
		// language row, otherwise from the row's fallback name. Without a language row in this
		// language the facilities date is dropped and the product type can only come from the
		// listing.
		int myGuideCount = myGuides.size();
		List<String> myGuideLabels = new ArrayList<>(myGuideCount);
		for (int i = 0; i < myGuideCount; i++) {
			CloudGuide guide = myGuides.get(i);
			Date lastDownloadedPhotos = guide.getLastDownloadedPhotos();
			Date lastDownloadedFacilities = guide.getLastDownloadedFacilities();
			Date lastDownloadedPhrasebook = guide.getLastDownloadedPhrasebook();
			int guideId = guide.getGuideId();
			TransientGuide listedGuide = guideIdToListedGuide.get(guideId);
			Date lastDownloadedDate = null;
			GuideProductType productType = null;
			String guideName;

			CloudGuideLanguage cloudGuideLanguage =
					guideIdToAvailableGuideLanguage.get(guideId);
			if (cloudGuideLanguage != null) {
				lastDownloadedDate = cloudGuideLanguage.getLastDownloadedGuide();
				guideName = cloudGuideLanguage.getName();
				productType = cloudGuideLanguage.getProductType();
			} else {
				guideName = guide.getFallbackName();
				lastDownloadedFacilities = null;
				if (listedGuide != null) {
					productType = listedGuide.getProductType();
				}
			}

			if (listedGuide != null) {
				guideName = listedGuide.getName();
			}

			myGuideLabels.add(guideName + "[" + guideId + "]");
			// With sync enabled the model carries the row's stored linked user; with sync disabled
			// it carries the requested user ID. Guides can then be matched to the current user
			// even when the rows are linked to someone else.
			GuideDataModel model =
					new GuideDataModel(guideId, language,
							guide.getLocationTypeLabel(), productType,
							guideName, guideSyncEnabled ? guide
									                         .getLinkedUserId() : userId, guide
							.isValue(), guide.isDeleted(),
							lastDownloadedDate, lastDownloadedFacilities,
							lastDownloadedPhotos, lastDownloadedPhrasebook,
							guideIdToLinkedUserEmails.get(guideId), listedGuide, guide.getKey());
			guideIdToAvailableGuide.put(guideId, model);
			// Only listed guides can be found by product ID. A guide that is not in the server
			// listing is reachable by guide ID only.
			if (listedGuide != null) {
				guideProductKeyToAvailableGuide.put(
						listedGuide.getInAppProductId(),
						model);
			}
			myGuideList.add(model);
		}
		// Listed guides not already in My Guides go into the guide book. A guide whose value row
		// was marked deleted keeps that row's user, value flag and key and is flagged deleted. Any
		// other guide gets user -1, value true, no dates and no key.
		for (TransientGuide guide : listedGuides) {
			int guideId = guide.getGuideId();
			if (valueStoredGuideIds.contains(guideId)) continue;
			CloudGuide deletedStoredGuide =
					guideIdToDeletedStoredGuide.get(guideId);
			GuideDataModel model;
			if (deletedStoredGuide != null) {
				model =
						new GuideDataModel(guideId, language,
								guide.getLocationTypeLabel(),
								guide.getProductType(), guide.getName(),
								deletedStoredGuide.getLinkedUserId(),
								deletedStoredGuide.isValue(), true, null, null,
								null, null, Collections.<String>emptyList(), guide,
								deletedStoredGuide.getKey());
			} else {
				model =
						new GuideDataModel(guideId, language,
								guide.getLocationTypeLabel(),
								guide.getProductType(), guide.getName(),
								-1L, true, false, null, null, null, null,
								Collections.<String>emptyList(), guide, null);
			}
			guideIdToAvailableGuide.put(guideId, model);
			guideBookGuideList.add(model);
		}
		// Both lookup maps cover My Guides and the guide book, so lookups by ID or product key
		// work for every guide in the list.
		DefaultGuideList guideList =
				new DefaultGuideList(userId,
						guideBookGuideList, myGuideList,
						guideIdToAvailableGuide,
						guideProductKeyToAvailableGuide);
		setCurrentGuideList(guideList);
		int guideBookGuideCount = guideBookGuideList.size();
		TwLog.i(getClass(), "Updated guide list for userId " + userId +
				" in " + (System.currentTimeMillis() - now) +
				" milliseconds. " +
				(guideBookGuideCount + myGuideCount) + " guides in total, " +
				myGuideCount + " in My Guides, " +
				guideBookGuideCount + " in All Guides.\nNew My Guides section" +
				": " + myGuideLabels);
		// Subscribers get the event on the thread that ran this method, which is a background
		// thread for the Async variants.
		EventBus.getDefault().post(new GuideListUpdatedEvent(guideList));
		return guideList;
	}

	public void updateGuideListAsync(final long userId,
	                                 final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				updateGuideList(userId, language);
			}
		}, null, true);
	}

	// Builds the package list the same way as updateGuideList. It uses the cached listed deals and
	// the cached package mobile sales, not database rows. Packages the user owns come first, then
	// listed deals the user does not own.
	public PackageList updatePackageList(long userId, Language language) {
		List<PackageDeal> deals = getCachedServerListedPackages(language);
		List<PackageMobileSale> mobileSales =
				getCachedPackageMobileSales(language);
		int dealCount = deals.size();
		Map<Integer, PackageDeal> couponIdToPackageDeal = new HashMap<>(dealCount);
		Map<Integer, PackageDataModel> couponIdToPackage =
				new HashMap<>(dealCount);
		Map<String, PackageDataModel> productKeyToPackage =
				new HashMap<>(dealCount);
		for (int i = 0; i < dealCount; i++) {
			PackageDeal deal = deals.get(i);
			couponIdToPackageDeal.put(deal.getCouponId(), deal);
		}
		List<PackageMobileSale> myPackages = new ArrayList<>();
		Set<Integer> valueCouponIds = new HashSet<>();
		Map<Integer, List<String>> couponIdToLinkedUserEmails = new HashMap<>();
		// A sale linked to this user is moved into myPackages. The linked e-mails of all sales are
		// collected per coupon ID, skipping null or empty ones, so that both owned and unowned
		// models can show them.
		for (Iterator<PackageMobileSale> iTer = mobileSales.iterator();
				iTer.hasNext(); ) {
			PackageMobileSale mobileSale = iTer.next();
			int couponId = mobileSale.getCouponId();
			List<String> emails = couponIdToLinkedUserEmails.get(couponId);
			if (emails == null) {
				emails = new ArrayList<>();
				couponIdToLinkedUserEmails.put(couponId, emails);
			}
			String linkedUserEmail = mobileSale.getLinkedUserEmail();
			if (linkedUserEmail != null && !linkedUserEmail.isEmpty()) {
				emails.add(linkedUserEmail);
			}
			if(userId != mobileSale.getLinkedUserId()) continue;
			iTer.remove();
			valueCouponIds.add(couponId);
			myPackages.add(mobileSale);
		}
		// When signed out, each coupon sold to any other user is also shown as owned. Only the
		// first sale per coupon ID is taken.
		if (userId == 0L) {
			// when signed out, also add the remaining package sales of other users.
			for (PackageMobileSale mobileSale : mobileSales) {
				int couponId = mobileSale.getCouponId();
				if (!valueCouponIds.contains(couponId)) {
					valueCouponIds.add(couponId);
					myPackages.add(mobileSale);
				}
			}
		}
		// Keeps the last model whose deal is promoted, so with several promoted deals the one met
		// last wins. Owned packages are visited first and listed ones after.
		PackageDataModel packagesHeader = null;
		int myPackageCount = myPackages.size();
		List<PackageDataModel> myPackageList = new ArrayList<>(myPackageCount);
		for (int i = 0; i < myPackageCount; i++) {
			PackageMobileSale mobileSale = myPackages.get(i);
			int couponId = mobileSale.getCouponId();
			PackageDeal packageDeal = couponIdToPackageDeal.get(couponId);
			// A package is treated as server-listed only if its deal is found in the cache and is
			// promoted; an owned package without a cached deal uses the sale's own name.
			boolean isPackageListedOnServer =
					packageDeal != null && packageDeal.isPromotedPackageDeal();
			PackageDataModel model =
					new PackageDataModel(couponId, language,
							packageDeal != null ? packageDeal.getProductTitle()
									: mobileSale.getName(),
							mobileSale.getLinkedUserId(),
							couponIdToLinkedUserEmails.get(couponId),
							mobileSale.getNotification(),
							mobileSale.getUsesLeft(),
							couponIdToPackageDeal.get(couponId),
							isPackageListedOnServer);
			if (packageDeal != null) {
				productKeyToPackage.put(packageDeal.getInAppProductId(), model);
			}
			couponIdToPackage.put(couponId, model);
			if (isPackageListedOnServer) {
				packagesHeader = model;
			}
			myPackageList.add(model);
		}
		// Listed deals the user does not own get user -1, uses left -1 and no notification. Every
		// listed deal is indexed by product ID.
		for (PackageDeal deal : deals) {
			int couponId = deal.getCouponId();
			if (valueCouponIds.contains(couponId)) continue;
			boolean isPackageListedOnServer = deal.isPromotedPackageDeal();
			PackageDataModel model =
					new PackageDataModel(couponId, language,
							deal.getProductTitle(), -1L,
							couponIdToLinkedUserEmails.get(couponId), null, -1,
							couponIdToPackageDeal.get(couponId),
							isPackageListedOnServer);
			couponIdToPackage.put(couponId, model);
			productKeyToPackage.put(deal.getInAppProductId(), model);
			if (isPackageListedOnServer) packagesHeader = model;
			myPackageList.add(model);
		}
		DefaultPackageList packageList =
				new DefaultPackageList(userId, myPackageList, packagesHeader,
						couponIdToPackage, productKeyToPackage);
		setCurrentPackageList(packageList);
		EventBus.getDefault().post(new PackageListUpdatedEvent(packageList));
		return packageList;
	}

	public void updatePackageListAsync(final long userId,
	                                   final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				updatePackageList(userId, language);
			}
		}, null, true);
	}

	// Merges the stored order with the current My Guides. Example: old {5:false, 3:false}, guides
	// [3, 8], and only 3 has a language row. Then 5 is removed from currentOrder only, added =
	// {8}, and mergeList = [5, 3, 8]. Sorting puts 8 first and moves 3 ahead of 5, because its
	// stored flag was false and it now has a language row. The result is {8:false, 3:true,
	// 5:false}.
	private static LinkedHashMap<Integer, Boolean> updateGuideOrder(
			LinkedHashMap<Integer, Boolean> currentOrder,
			List<CloudGuide> myGuides,
			final Map<Integer, CloudGuideLanguage> guideIdToLanguage) {
		int count = myGuides.size();
		final List<Integer> newIds = new ArrayList<>(count);
		List<Integer> oldIds = new ArrayList<>(currentOrder.keySet());
		final Map<Integer, CloudGuide> map = new HashMap<>(count);
		for (int i = 0; i < count; i++) {
			CloudGuide guide = myGuides.get(i);
			int guideId = guide.getGuideId();
			map.put(guideId, guide);
			newIds.add(guideId);
		}
		// Removing an ID from currentOrder means the comparator no longer finds its stored flag
		// and ranks it as not newly downloaded. mergeList, however, still starts from the full
		// oldIds.
		Set<Integer> removed = new LinkedHashSet<>(oldIds);
		removed.removeAll(newIds);
		for (Integer guideId : removed) {
			currentOrder.remove(guideId);
		}
		Set<Integer> added = new LinkedHashSet<>(newIds);
		added.removeAll(oldIds);
		LinkedHashMap<Integer, Boolean> newOrder = new LinkedHashMap<>();
		List<Integer> mergeList = new ArrayList<>(oldIds);
		mergeList.addAll(added);
		final Set<Integer> addedSet = added;
		// Collections.sort is stable, so entries that compare equal keep their previous relative
		// order. With two or more added guides every pair compares equal, and the merged list
		// simply keeps the old order followed by the added IDs in My Guides order.
		Collections.sort(mergeList, new Comparator<Integer>() {

			@Override
			public int compare(Integer lhs, Integer rhs) {
				if (addedSet.size() > 1) return 0;
				boolean isAdded = addedSet.contains(lhs);
				boolean isOtherAdded = addedSet.contains(rhs);
				if (isAdded && isOtherAdded) return 0;
				if (isAdded) return -1;
				if (isOtherAdded) return 1;
				// A guide counts as newly downloaded when its stored flag was false and it now has
				// a language row in the current language. Such guides move ahead of the rest but
				// stay behind a single added guide.
				Boolean isLhsDownloaded = currentOrder.get(lhs);
				isLhsDownloaded = (isLhsDownloaded != null) &&
						!isLhsDownloaded && guideIdToLanguage.containsKey(
						lhs);
				Boolean isRhsDownloaded = currentOrder.get(rhs);
				isRhsDownloaded = (isRhsDownloaded != null) &&
						!isRhsDownloaded && guideIdToLanguage.containsKey(
						rhs);
				TwLog.i(getClass(), "Thread: " + Thread.currentThread().getId() +
						": comparing guides: " + lhs + "[added = " + isAdded +
						", downloaded = " + isLhsDownloaded + "] vs " + rhs +
						"[added = " +
						isOtherAdded + ", downloaded = " + isRhsDownloaded + "]");
				if (isLhsDownloaded && isRhsDownloaded) return 0;
				if (isLhsDownloaded) return -1;
				if (isRhsDownloaded) return 1;
				return 0;
			}
		});
		// The stored flag records whether the guide has a language row right now; the next merge
		// compares against this value.
		for (Integer guideId : mergeList) {
			newOrder.put(guideId, guideIdToLanguage.containsKey(guideId));
		}
		return newOrder;
	}

	// Sorts the guides by their position in orderedIds. Every guide ID must be a key there,
	// otherwise unboxing the missing index throws NullPointerException. IDs in orderedIds with no
	// matching guide are simply unused.
	private static void sortGuidesByOrder(List<CloudGuide> guides,
	                                      LinkedHashMap<Integer, Boolean> orderedIds) {
		int count = orderedIds.size();
		List<Integer> orderedIdList = new ArrayList<>(orderedIds.keySet());
		final Map<Integer, Integer> guideIdToIndex = new HashMap<>(count);
		for (int i = 0; i < count; i++) {
			guideIdToIndex.put(orderedIdList.get(i), i);
		}
		Collections.sort(guides, new Comparator<CloudGuide>() {
			@Override
			public int compare(CloudGuide o1, CloudGuide o2) {
				return guideIdToIndex.get(o1.getGuideId()).compareTo(
						guideIdToIndex.get(o2.getGuideId()));
			}
		});

	}

	// A cached order for the same user is returned as a copy, so callers such as updateGuideOrder
	// may mutate it freely. Otherwise the stored string is parsed.
	public LinkedHashMap<Integer, Boolean> getUserGuideOrder(long userId) {
		if (mCurrentUserGuideOrder != null &&
				mCurrentUserGuideOrder.first == userId) {
			return new LinkedHashMap<>(mCurrentUserGuideOrder.second);
		}
		String guideOrder =
				mGuideManagerSharedPreferences.getString(
						USER_GUIDE_ORDER_PREFIX + userId, null);
		if (guideOrder == null) return new LinkedHashMap<>();
		// The stored form is "id:flag" pairs joined by commas, such as "8:false,3:true". A
		// malformed pair, for example one missing its flag, throws inside the loop and discards
		// the whole stored order in favour of an empty map.
		String[] guidesAndStatuses =
				StringUtils.split(guideOrder, USER_GUIDE_ORDER_SEPARATOR);
		int count = guidesAndStatuses.length;
		LinkedHashMap<Integer, Boolean> orderMap = new LinkedHashMap<>(count);
		for (String guideAndStatus : guidesAndStatuses) {
			try {
				String[] guideAndStatusPair =
						StringUtils.split(guideAndStatus,
								USER_GUIDE_ORDER_PAIR_SEPARATOR);
				orderMap.put(Integer.parseInt(guideAndStatusPair[0]),
						Boolean.parseBoolean(guideAndStatusPair[1]));
			} catch (Exception e) {
				TwLog.w(getClass(), "Could not parse guide order from shared " +
						"preferences");
				return new LinkedHashMap<>();
			}
		}
		return orderMap;
	}

	// Updates the in-memory copy before persisting, so a getUserGuideOrder call right after sees
	// the new order even before apply finishes writing. An empty map is stored as an empty string.
	public void setUserGuideOrder(long userId,
	                              LinkedHashMap<Integer, Boolean> userGuideOrder) {
		setCurrentUserGuideOrder(TwPair.of(userId, userGuideOrder));
		StringBuilder orderString = new StringBuilder();
		int i = 0;
		for (Map.Entry<Integer, Boolean> entry : userGuideOrder.entrySet()) {
			if (i > 0) orderString.append(USER_GUIDE_ORDER_SEPARATOR);
			orderString.append(entry.getKey())
					.append(USER_GUIDE_ORDER_PAIR_SEPARATOR)
					.append(entry.getValue());
			i += 1;
		}
		mGuideManagerSharedPreferences.edit()
				.putString(USER_GUIDE_ORDER_PREFIX + userId,
						orderString.toString())
				.apply();
	}

	// Copies the map so that later changes by the caller do not leak into the cached order.
	public synchronized void setCurrentUserGuideOrder(TwPair<Long,
			LinkedHashMap<Integer, Boolean>> userGuideOrder) {
		mCurrentUserGuideOrder = TwPair.of(userGuideOrder.first, new
				LinkedHashMap<>(
				userGuideOrder.second));
	}

	// Links each unlinked value guide row to userId on the server, one request at a time on the
	// calling thread. Successful links are rewritten in a single transaction. Then the list is
	// rebuilt and a forced down-sync is started.
	public void syncUp(long userId, Language language) {
		if (!guideSyncEnabled) {
			TwLog.i(getClass(), "Aborting up-sync. Guide sync is disabled " +
					"for this application.");
			return;
		}
		long start = System.currentTimeMillis();
		DatabaseHelper databaseHelper =
				DBHelperFactory.getHelper(DatabaseType.CORE);
		final CloudGuideDao cloudGuideDao;
		try {
			cloudGuideDao = databaseHelper.getCloudGuideDao();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not access Guide table!", e);
			EventBus.getDefault()
					.post(new SyncUpFailedEvent(getErrorCode(null),
							getErrorMessage(null)));
			return;
		}
		final List<CloudGuide> unlinkedGuides;
		try {
			unlinkedGuides = cloudGuideDao.getUnlinkedValueGuides();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not get unlinked value guides!", e);
			EventBus.getDefault()
					.post(new SyncUpFailedEvent(getErrorCode(null),
							getErrorMessage(null)));
			return;
		}
		// With nothing to link, success is still posted and the down-sync still runs, so a sign-in
		// without local purchases still fetches the user's sales.
		int count = unlinkedGuides.size();
		if (count == 0) {
			TwLog.i(getClass(),
					"No unlinked value guides found, skipping up sync.");
			EventBus.getDefault().post(new SyncUpSuccessfulEvent(userId));
			syncDownAsync(userId, true, language);
			return;
		}
		final Map<CloudGuide, LinkMobileSaleResponse> guideToLinkResponse =
				new HashMap<>(count);
		final List<CloudGuide> guidesWithInvalidMobileSaleId = new ArrayList<>();
		NetworkManager networkManager = NetworkManager.getInstance();
		for (int i = 0; i < count; i++) {
			CloudGuide guide = unlinkedGuides.get(i);
			// Skip rows whose stored key doesn't match the calculated one.
			if (!calculateGuideKey(guide).equals(guide.getKey())) {
				TwLog.w(getClass(), "Found guide with invalid guide key. " +
						"Skipping it for up-sync!");
				continue;
			}
			LinkMobileSaleResponse response =
					networkManager.execute(
							new LinkMobileSaleRequest(guide.getGuideId(),
									guide.getMobileSaleId(), userId,
									mApplicationContext, language));
			// Responses that are null or not HTTP OK are skipped without any record. Code 1001
			// posts a failure, invalidates the session and returns before the transaction, so
			// links gained from earlier guides in this loop are not saved. Code 1015 is only
			// logged, 1016 marks the row for clearing its mobile sale ID, and any other code
			// counts as a successful link.
			if (response != null && response.isHttpStatusOk()) {
				if (response.getApiResponseCode() == 1001) {
					EventBus.getDefault().post(
							new SyncUpFailedEvent(getErrorCode(response),
									getErrorMessage(response)));
					UserAccountManager.getInstance().invalidateSession();
					return;
				} else if (response.getApiResponseCode() == 1015) {
					TwLog.w(getClass(), "Invalid HMAC when trying to link " +
							"Guide: " + guide);
				} else if (response.getApiResponseCode() == 1016) {
					TwLog.w(getClass(), "Found invalid mobile sale ID for " +
							"Guide: " + guide);
					guidesWithInvalidMobileSaleId.add(guide);
				} else {
					guideToLinkResponse.put(guide, response);
				}
			}
		}
		// Each linked row is replaced by deleting it by its old guide ID and linked user ID and
		// creating a new row. The new row has the server's link, the server's mobile sale ID and a
		// recalculated key. Only the fields copied here carry over; the facilities and phrasebook
		// download dates are not set on the new row.
		try {
			databaseHelper.doInTransactionIfSupported(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Set<Map.Entry<CloudGuide, LinkMobileSaleResponse>> entrySet =
							guideToLinkResponse.entrySet();
					long t = System.currentTimeMillis();
					for (Map.Entry<CloudGuide, LinkMobileSaleResponse> entry :
							entrySet) {
						CloudGuide guide = entry.getKey();
						LinkMobileSaleResponse response = entry.getValue();
						CloudGuide newGuide = new CloudGuide();
						newGuide.setGuideId(guide.getGuideId());
						newGuide.setLocationTypeLabel(guide.getLocationTypeLabel());
						newGuide.setFallbackName(guide.getFallbackName());
						newGuide.setIsValue(guide.isValue());
						newGuide.setIsDeleted(guide.isDeleted());
						newGuide.setCreated(guide.getCreated());
						newGuide.setLastDownloadedPhotos(guide.getLastDownloadedPhotos());
						newGuide.setMobileSaleId(response.getMobileSaleId());
						newGuide.setLinkedUserId(response.getLinkedUserId());
						newGuide.setLinkedUserEmail(response.getLinkedUserEmail());
						newGuide.setKey(calculateGuideKey(newGuide));
						cloudGuideDao.delete(guide.getGuideId(),
								guide.getLinkedUserId());
						cloudGuideDao.create(newGuide);
					}
					for (CloudGuide guide : guidesWithInvalidMobileSaleId) {
						cloudGuideDao.clearMobileSaleId(guide.getGuideId(),
								guide.getLinkedUserId());
					}
					TwLog.i(getClass(), "Successfully updated " +
							entrySet.size() + " Guide rows for up sync and " +
							"cleared " +
							guidesWithInvalidMobileSaleId.size() + " invalid" +
							" mobile " +
							"sale IDs in " + (System.currentTimeMillis() - t) +
							" " +
							"milliseconds.");

					return null;
				}
			});
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not update rows for linked guides!", e);
			EventBus.getDefault().post(
					new SyncUpFailedEvent(getErrorCode(null),
							getErrorMessage(null)));
			return;
		}
		TwLog.i(getClass(), "Successfully linked " +
				guideToLinkResponse.size() + " Guides " +
				"in " + (System.currentTimeMillis() - start) + " " +
				"milliseconds.");
		// The list is rebuilt synchronously before the down-sync starts, so listeners of
		// SyncUpSuccessfulEvent can see linked guides through the next GuideListUpdatedEvent.
		EventBus.getDefault().post(new SyncUpSuccessfulEvent(userId));
		updateGuideList(userId, language);
		syncDownAsync(userId, true, language);
	}

	public void syncUpAsync(final long userId, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				syncUp(userId, language);
			}
		});
	}

	// Pulls the mobile sales for the locally known sale IDs and the user's newer sales. It
	// rewrites guide rows, caches package sales, and may turn all guides into value guides for the
	// unlimited package.
	public void syncDown(long userId, boolean skipHoldOffCheck,
	                     Language language) {
		if (!guideSyncEnabled) {
			TwLog.i(getClass(), "Aborting down-sync. Guide sync is disabled for" +
					" this " +
					"application.");
			return;
		}
		long currentTime = System.currentTimeMillis();
		// Unless forced, the sync runs only if the server config exists, its hold-off is positive
		// and more seconds than the hold-off have passed. With a hold-off of 3600 and a last sync
		// 1800 s ago, 1800 <= 3600 skips it. A missing config or a hold-off of 0 also skips every
		// unforced sync.
		if (!skipHoldOffCheck) {
			ServerConfig serverConfig =
					AppState.getInstance().getServerConfig();
			if (serverConfig == null ||
					serverConfig.getGetMobileSalesHoldoffSeconds() <= 0L ||
					TimeUnit.SECONDS.convert(currentTime -
							getLastSyncedDownTime(), TimeUnit.MILLISECONDS) <=
							serverConfig.getGetMobileSalesHoldoffSeconds()) {
				TwLog.i(getClass(),
						"Too soon since last down sync. Skipping it.");
				return;
			}
		}
		DatabaseHelper dbHelper =
				DBHelperFactory.getHelper(DatabaseType.CORE);
		final CloudGuideDao cloudGuideDao;
		try {
			cloudGuideDao = dbHelper.getCloudGuideDao();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not access Guide table!", e);
			EventBus.getDefault()
					.post(new SyncDownFailedEvent(getErrorCode(null),
							getErrorMessage(null)));
			return;
		}
		final List<CloudGuide> guidesWithMobileSaleId;
		try {
			guidesWithMobileSaleId =
					cloudGuideDao.getValueGuidesWithMobileSaleId();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not get mobile sale IDs!", e);
			EventBus.getDefault()
					.post(new SyncDownFailedEvent(getErrorCode(null),
							getErrorMessage(null)));
			return;
		}
		// Only rows whose stored key matches go into the request and the lookup map. A sale for a
		// row that fails the check comes back looking new and is handled by the new-sale rule
		// below.
		int count = guidesWithMobileSaleId.size();
		final List<Long> mobileSaleIds = new ArrayList<>(count);
		Map<Long, CloudGuide> mobileSaleIdToGuide = new HashMap<>(count);
		for (int i = 0; i < count; i++) {
			CloudGuide guide = guidesWithMobileSaleId.get(i);
			// Skip rows whose stored key doesn't match the calculated one.
			if (!calculateGuideKey(guide).equals(guide.getKey())) {
				TwLog.w(getClass(), "Found guide with invalid guide key. " +
						"Skipping it for down-sync!");
				continue;
			}
			long mobileSaleId = guide.getMobileSaleId();
			mobileSaleIds.add(mobileSaleId);
			mobileSaleIdToGuide.put(mobileSaleId, guide);
		}
		GetMobileSalesResponse response =
				NetworkManager.getInstance().execute(
						new GetMobileSalesRequest(mobileSaleIds,
								getUserLastSyncedDownResponseTimestamp(userId),
								mApplicationContext, language));
		// Both timestamps are saved as soon as the HTTP status is OK, before any database work. A
		// transaction that fails later does not roll them back.
		if (response != null && response.isHttpStatusOk()) {
			// Save the last successful sync down time (independent of userId),
			// used for the hold-off check.
			setLastSyncedDownTime(currentTime);
			// Save the latest timestamp we have received a response for the
			// current user ID.
			setUserLastSyncedDownResponseTimestamp(userId,
					response.getRequestTimestampSeconds());
			// Package sales are cached for this language and the package list is rebuilt before
			// guide rows are touched. The package models are therefore current when the restore
			// handlers below run.
			final List<PackageMobileSale> packageMobileSales =
					response.getPackageMobileSales();
			setCachedPackageMobileSales(packageMobileSales, language);
			updatePackageList(userId, language);
			final List<GuideMobileSale> guideMobileSales =
					response.getGuideMobileSales();
			final CloudGuideDao daoForTransaction;
			try {
				daoForTransaction = cloudGuideDao;
				dbHelper.doInTransactionIfSupported(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						long t = System.currentTimeMillis();
						int createdCount = 0;
						int updatedCount = 0;
						int skipCount = 0;
						// A sale matching a known mobile sale ID deletes that row by its sale ID
						// and recreates it from the sale. An unknown sale is created only if it is
						// linked to the current user, and the rest are counted as skipped. Each
						// written row is a value row with a recalculated key.
						for (GuideMobileSale sale : guideMobileSales) {
							CloudGuide guide =
									mobileSaleIdToGuide.get(
											sale.getMobileSaleId());
							boolean existing = guide != null;
							if (!existing) {
								if (sale.getLinkedUserId() != userId) {
									skipCount += 1;
									TwLog.w(getClass(),
											"Received new sale where the " + "linked user ID is" +
													" not equal " +
													"to the current user ID. Skipping...");
									continue;
								}
								guide = new CloudGuide();
							} else {
								cloudGuideDao.delete(guide.getMobileSaleId());
							}
							guide.setGuideId(sale.getGuideId());
							guide.setLinkedUserId(sale.getLinkedUserId());
							guide.setLinkedUserEmail(sale.getLinkedUserEmail());
							guide.setMobileSaleId(sale.getMobileSaleId());
							guide.setFallbackName(sale.getName());
							guide.setIsValue(true);
							guide.setLocationTypeLabel(sale.getLocationTypeLabel());
							guide.setKey(calculateGuideKey(guide));
							cloudGuideDao.create(guide);
							if (existing) ++updatedCount;
							else ++createdCount;
						}
						TwLog.i(getClass(), "Successfully created " +
								createdCount + " and updated " + updatedCount +
								" Guide rows for down sync in " +
								(System.currentTimeMillis() - t) + " " +
								"milliseconds." +
								(skipCount > 0 ? " Skipped " + skipCount +
										" mobile sales " + "which had a " +
										"different user ID than the current " +
										"one." : ""));
						return null;
					}
				});
			} catch (SQLException e) {
				TwLog.e(getClass(), "Could not update database!");
				EventBus.getDefault()
						.post(new SyncDownFailedEvent(getErrorCode(null),
								getErrorMessage(null)));
				return;
			}
			TwLog.i(getClass(), "Successfully synced down in " +
					(System.currentTimeMillis() - currentTime) +
					" milliseconds.");
			// For each package sale of this user whose coupon ID equals the configured unlimited
			// coupon, every non-value guide row is rewritten as a value row linked to that user
			// with a new key. Each match runs its own transaction; a failure there is logged and
			// does not fail the down-sync.
			for (PackageMobileSale mobileSale : packageMobileSales) {
				if (mobileSale.getLinkedUserId() == userId &&
						mobileSale.getCouponId() ==
								mApplicationContext.getResources()
										.getInteger(
												R.integer.unlimited_package_coupon_id)) {
					try {
						final CloudGuideDao daoForUnlimited = daoForTransaction;
						dbHelper.doInTransactionIfSupported(
								new Callable<Void>() {
									@Override
									public Void call() throws Exception {
										List<CloudGuide> nonValueGuides =
												daoForUnlimited
														.getNonValueGuides();
										for (CloudGuide guide : nonValueGuides) {
											daoForUnlimited
													.delete(guide.getGuideId(),
															guide
																	.getLinkedUserId());
											guide.setIsValue(true);
											guide.setLinkedUserId(mobileSale.getLinkedUserId());
											guide.setLinkedUserEmail(mobileSale.getLinkedUserEmail());
											guide.setKey(calculateGuideKey(guide));
											daoForUnlimited.create(guide);
										}
										return null;
									}
								});
					} catch (SQLException e) {
						TwLog.e(getClass(), "Could not mark all guides as " +
								"purchased " +
								"after unlimited purchase!", e);
					}
				}
			}
			// After the rebuild, each restored guide or package that has a listed product is
			// reported to the discount and reminder handlers. Entries not found in the current
			// lists are skipped.
			updateGuideList(userId, language);

			EventBasedDiscountHandler discountHandler =
					new EventBasedDiscountHandler();
			NoGuideReminderHandler noGuideReminderHandler =
					new NoGuideReminderHandler();
			GuideList currentGuideList = getCurrentGuideList();
			for (GuideMobileSale sale : guideMobileSales) {
				GuideDataModel guide =
						currentGuideList.getGuideDataModel(sale.getGuideId());
				if (guide != null && guide.getTransientGuide() != null) {
					discountHandler
							.onItemRestored(
									guide.getTransientGuide()
											.getInAppProductId(),
									mApplicationContext);
					noGuideReminderHandler
							.onItemRestored(
									guide.getTransientGuide(),
									mApplicationContext);
				}
			}
			PackageList currentPackageList = getCurrentPackageList();
			for (PackageMobileSale sale : packageMobileSales) {
				PackageDataModel packageModel =
						currentPackageList.getPackageDataModel(
								sale.getCouponId());
				if (packageModel != null &&
						packageModel.getPackageDeal() != null) {
					discountHandler
							.onItemRestored(
									packageModel.getPackageDeal()
											.getInAppProductId(),
									mApplicationContext);
					noGuideReminderHandler
							.onItemRestored(
									packageModel.getPackageDeal(),
									mApplicationContext);
				}
			}
			EventBus.getDefault().post(new SyncDownSuccessfulEvent(userId));
		} else {
			TwLog.e(getClass(),
					"Received invalid get_mobile_sales response, skipping...");
			EventBus.getDefault()
					.post(new SyncDownFailedEvent(getErrorCode(null),
							getErrorMessage(null)));
		}
	}

	public void syncDownAsync(final long userId, final boolean skipHoldOff,
	                          final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				syncDown(userId, skipHoldOff, language);
			}
		});
	}

	// Sends the store purchases to the server and applies the restored guide purchases to the
	// local rows in one transaction. It returns the server response in every case, including null
	// when no response was received.
	public RestorePurchasesResponse restorePurchases(
			final List<InAppPurchaseInformation> purchaseInformationList,
			final boolean storeOnly, final long userId,
			Language language) {
		RestorePurchasesResponse response =
				NetworkManager.getInstance().execute(
						new RestorePurchasesRequest(purchaseInformationList,
								storeOnly, language, mApplicationContext));
		if (response == null || !response.isApiStatusOK()) {
			TwLog.e(getClass(), "Received invalid restore purchases response!");
			EventBus.getDefault().post(
					new RestorePurchasesFailedEvent(
							getErrorCode(response), getErrorMessage(response)));
			return response;
		}
		final List<GuideRestoredPurchase> guideRestoredPurchases =
				response.getGuideRestoredPurchases();
		final List<PackageRestoredPurchase> packageRestoredPurchases =
				response.getPackageRestoredPurchases();
		final int guideRestoredPurchasesCount = guideRestoredPurchases.size();
		final int packageCount = packageRestoredPurchases.size();
		// When nothing was restored, success is posted with the empty lists and the database is
		// not touched.
		if (guideRestoredPurchasesCount == 0 && packageCount == 0) {
			EventBus.getDefault()
					.post(new RestorePurchasesSuccessfulEvent(
							guideRestoredPurchases,
							packageRestoredPurchases));
			return response;
		}
		DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
		final CloudGuideDao guideDao;
		try {
			guideDao =
					dbHelper.getCloudGuideDao();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Failed to access Guide table!", e);
			EventBus.getDefault()
					.post(new RestorePurchasesFailedEvent(
							getErrorCode(response),
							getErrorMessage(response)));
			return response;
		}
		final List<CloudGuide> guides;
		try {
			guides = guideDao.queryForAll();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Failed to query all user Guides!", e);
			EventBus.getDefault()
					.post(new RestorePurchasesFailedEvent(
							getErrorCode(response),
							getErrorMessage(response)));
			return response;
		}
		// Two indexes over all rows, one by mobile sale ID and one by guide ID plus linked user
		// ID. Where several rows share a key, the last one read wins.
		int guideCount = guides.size();
		final Map<Long, CloudGuide> mobileSaleIdToGuideMap =
				new HashMap<>(guideCount);
		final Map<TwPair<Integer, Long>, CloudGuide>
				guideIdAndUserIdToGuideMap = new HashMap<>(guideCount);
		for (int i = 0; i < guideCount; i++) {
			CloudGuide guide = guides.get(i);
			mobileSaleIdToGuideMap.put(guide.getMobileSaleId(), guide);
			guideIdAndUserIdToGuideMap.put(
					TwPair.of(guide.getGuideId(), guide.getLinkedUserId()
					), guide);
		}
		final List<GuideRestoredPurchase> userFacingRestoredPurchases =
				new ArrayList<>(guideRestoredPurchasesCount);
		try {
			Callable<Void> callable;
			dbHelper.doInTransactionIfSupported(
					callable = new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							long startTime = System.currentTimeMillis();
							int created = 0;
							int updated = 0;
							// Each purchase is matched by mobile sale ID first and then by guide
							// and user. A purchase with no matching row becomes a new row and is
							// always shown to the user. A matched row is shown only if it was not
							// yet a value row or storeOnly is set. Matched rows are deleted and
							// recreated as undeleted value rows with a fresh key.
							for (int i = 0; i < guideRestoredPurchasesCount;
									i += 1) {
								GuideRestoredPurchase purchase =
										guideRestoredPurchases.get(i);
								int guideId = purchase.getGuideId();
								long linkedUserId = purchase.getLinkedUserId();
								long mobileSaleId = purchase.getMobileSaleId();
								CloudGuide restoredGuide =
										mobileSaleIdToGuideMap
												.get(mobileSaleId);
								if (restoredGuide == null) {
									restoredGuide = guideIdAndUserIdToGuideMap
											.get(TwPair.of(
													guideId, linkedUserId));
								}
								boolean existing;
								if (restoredGuide == null) {
									existing = false;
									userFacingRestoredPurchases.add(purchase);
									restoredGuide = new CloudGuide();
								} else {
									if (!restoredGuide.isValue() ||
											storeOnly) {
										userFacingRestoredPurchases.add(purchase);
									}
									existing = true;
								}
								if (existing) {
									guideDao.delete(restoredGuide.getGuideId(),
											restoredGuide.getLinkedUserId());
								}
								restoredGuide.setGuideId(guideId);
								restoredGuide.setLinkedUserId(linkedUserId);
								restoredGuide.setLinkedUserEmail(purchase.getLinkedUserEmail());
								restoredGuide.setMobileSaleId(mobileSaleId);
								restoredGuide.setFallbackName(purchase.getName());
								restoredGuide.setIsValue(true);
								restoredGuide.setIsDeleted(false);
								restoredGuide.setLocationTypeLabel(purchase.getLocationTypeLabel());
								restoredGuide
										.setKey(calculateGuideKey(restoredGuide));
								guideDao.create(restoredGuide);
								if (existing) {
									updated += 1;
								} else {
									created += 1;
								}
							}
							// Inside the same transaction, the deleted flag is cleared for this
							// user's rows, which also makes guides the user had deleted show
							// again.
							int resetCount =
									guideDao.setDeletedFalse(userId);
							TwLog.i(
									getClass(),
									"Successfully created " + created +
											" and updated " + updated + " Guide rows" +
											" for restore purchase in " +
											(System.currentTimeMillis() - startTime) +
											" milliseconds.Reset deleted state for " + resetCount +
											" for user with ID " + userId);
							return null;
						}
					}
			);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Failed to update user Guides!", e);
			EventBus.getDefault().post(
					new RestorePurchasesFailedEvent(getErrorCode(response),
							getErrorMessage(response)));
			return response;
		}
		// Only the user-facing guide purchases go into the event, while all package purchases are
		// included. The list rebuild and the forced down-sync run asynchronously after this
		// returns.
		EventBus.getDefault().post(new RestorePurchasesSuccessfulEvent(
				userFacingRestoredPurchases,
				packageRestoredPurchases));
		updateGuideListAsync(userId, language);
		syncDownAsync(userId, true, language);
		return response;
	}

	public void restorePurchasesAsync(
			final List<InAppPurchaseInformation> purchaseInformationList,
			final boolean storeOnly, final long userId,
			final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				restorePurchases(purchaseInformationList, storeOnly, userId,
						language);
			}
		});
	}

	/**
	 * Clears all the locally stored guide information, such as user links,
	 * cached mobile sales, guide lists, etc. Also refreshes the guide list
	 * afterwards.
	 *
	 * @return {@code true} if the operation was successful, {@code false} if
	 * not.
	 */
	@SuppressLint({ "CommitPrefEdits", "ApplySharedPref" })
	public boolean clearData(long currentUserId, Language currentLanguage) {
		// Steps run in order and stop at the first failure, returning false with later steps
		// undone. The order is: clear user links in the database, clear this language's cached
		// package sales, then delete the three cache directories.
		try {
			DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideDao()
					.clearUserLinks();
		} catch (SQLException e) {
			return false;
		}

		if (!setCachedPackageMobileSales(null, currentLanguage) ||
				!StorageHelper.deleteFileOrDir(mGuideListRoot) ||
				!StorageHelper.deleteFileOrDir(mPackageListRoot) ||
				!StorageHelper.deleteFileOrDir(mPendingMobileSalesRoot)) {
			TwLog.e(getClass(), "Could not delete cached data!");
			return false;
		}

		// Re-create the folders, in case they were deleted.
		File internalFilesDir =
				StorageManager.getInstance().getInternalFilesDir();
		mPackageListRoot = new File(internalFilesDir, PACKAGE_LIST_ROOT);
		if (!mPackageListRoot.exists() && !mPackageListRoot.mkdir()) {
			TwLog.e(getClass(),
					"Could not access storage for cached package lists!");
		}
		mGuideListRoot = new File(internalFilesDir, GUIDE_LIST_ROOT);
		if (!mGuideListRoot.exists() && !mGuideListRoot.mkdir()) {
			TwLog.e(getClass(),
					"Could not access storage for cached guide lists!");
		}
		mPendingMobileSalesRoot =
				new File(internalFilesDir, PENDING_MOBILE_SALES_ROOT);
		if (!mPendingMobileSalesRoot.exists() &&
				!mPendingMobileSalesRoot.mkdir()) {
			TwLog.e(getClass(),
					"Could not access storage for cached pending mobile sales!");
		}

		// Clear the shared preferences.
		mGuideManagerSharedPreferences.edit().clear().commit();

		// Update the guide and package lists to take into account that user
		// links might have been cleared.
		updateGuideList(currentUserId, currentLanguage);
		updatePackageList(currentUserId, currentLanguage);

		return true;
	}

	public void clearDataAsync(final long currentUserId, final Language currentLanguage) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				clearData(currentUserId, currentLanguage);
			}
		});
	}

	// The timestamp reset runs first, so the down-sync started below asks for all of the new
	// user's sales. A signed-out user only syncs down. A signed-in user syncs up, and syncUp then
	// starts the down-sync itself.
	public void onUserChanged(long newUserId, Language newLanguage) {
		// Reset the timestamp so that the next sync down fetches all mobile
		// sales of the user.
		setUserLastSyncedDownResponseTimestamp(newUserId, 0L);
		if (!guideSyncEnabled) {
			updateGuideList(newUserId, newLanguage);
		} else {
			if (newUserId == 0L) {
				syncDownAsync(newUserId, true, newLanguage);
			} else {
				syncUpAsync(newUserId, newLanguage);
			}
		}
	}

	/**
	 * Causes the specified user to acquire the specified guide. This updates
	 * the locally stored user-to-guide links and sends an AddMobileSaleRequest
	 * to the server. Also refreshes the guide list after a successful
	 * operation.
	 * <p/>
	 * Success events:
	 * {@code AcquireGuideSuccessfulEvent}
	 * <p/>
	 * Failure events:
	 * {@code AcquireGuideFailedEvent}
	 * <p/>
	 * You should subscribe to one or more of the above events to be informed
	 * when a guide is acquired.
	 *
	 * @return The response given by the server.
	 * @throws NullPointerException if inAppPurchaseInformation is
	 *                              {@code null} and the purchase is billable.
	 * @throws NullPointerException if listedGuide is {@code null}.
	 */
	public AddMobileSaleResponse acquireGuide(TransientGuide listedGuide,
	                                          User currentUser,
	                                          boolean isValue,
	                                          Location location,
	                                          InAppPurchaseInformation inAppPurchaseInformation,
	                                          int couponId,
	                                          int discountCouponId) {
		// A null user is treated as the signed-out user 0 with no e-mail.
		int guideId = listedGuide.getGuideId();
		long userId;
		String userEmail;
		if (currentUser == null) {
			userId = 0L;
			userEmail = null;
		} else {
			userId = currentUser.getId();
			userEmail = currentUser.getEmail();
		}
		GuideList guideList = getCurrentGuideList();
		// A guide that is already accessible to this user as a value guide cannot be acquired
		// again; that case throws instead of sending a duplicate sale.
		if (guideList.isAccessible(guideId, userId) &&
				guideList.isValue(guideId)) {
			throw new IllegalStateException("The guide with ID " + guideId +
					" is already " +
					"acquired by the user with ID " + userId + ". This call " +
					"should only " +
					"be made for new acquisitions!");
		}
		Language language = listedGuide.getLanguage();
		GuideProductType productType = listedGuide.getProductType();
		CloudGuideDao cloudGuideDao;
		try {
			cloudGuideDao = DBHelperFactory.getHelper(DatabaseType.CORE)
					.getCloudGuideDao();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not access Guide table!", e);
			EventBus.getDefault().post(
					new AcquireGuideFailedEvent(getErrorCode(null),
							getErrorMessage(null)));
			return null;
		}
		CloudGuide cloudGuide;
		try {
			// Looks up the guide's unlinked row, meaning user 0. If one exists, this acquisition
			// is an upgrade of that row; otherwise a new row is created.
			cloudGuide = cloudGuideDao.getForGuideAndUser(guideId, 0L);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not query existing Guide for Guide " +
					"ID!", e);
			EventBus.getDefault()
					.post(new AcquireGuideFailedEvent(getErrorCode(null),
							getErrorMessage(null)));
			return null;
		}
		boolean isUpgrade = true;
		if (cloudGuide == null) {
			isUpgrade = false;
			cloudGuide = new CloudGuide();
		}
		cloudGuide.setGuideId(guideId);
		cloudGuide.setLocationTypeLabel(listedGuide.getLocationTypeLabel());
		cloudGuide.setFallbackName(listedGuide.getCommonName());
		cloudGuide.setIsValue(isValue);
		// Only value acquisitions link the row to the user. A free acquisition leaves the row
		// unlinked, which retryPendingMobileSales depends on when it looks up user 0.
		if (isValue) {
			cloudGuide.setLinkedUserId(userId);
			cloudGuide.setLinkedUserEmail(userEmail);
		}
		cloudGuide.setKey(calculateGuideKey(cloudGuide));
		// A new row is created. An existing row is updated only for a value acquisition. A free
		// acquisition of an existing row writes nothing.
		try {
			if (!isUpgrade) {
				cloudGuideDao.create(cloudGuide);
			} else if (isValue) {
				String guideKey = cloudGuide.getKey();
				cloudGuideDao.updateSetIsValueAndLinkToUser(guideId, userId, userEmail, guideKey);
			}
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not create Guide for Guide ID " +
					guideId + " and " +
					"User ID: " + userId, e);
			EventBus.getDefault().post(
					new AcquireGuideFailedEvent(getErrorCode(null),
							getErrorMessage(null)));
			return null;
		}

		// The list is rebuilt before the network call, so the guide appears locally even if the
		// server request fails and is queued.
		updateGuideList(userId, language);
		AddMobileSaleRequest.Builder builder =
				new AddMobileSaleRequest.Builder(mApplicationContext,
						language).setLocationId(guideId)
						.setContentPartnerProductId(listedGuide.getContentPartnerProductId())
						.setUserId(userId)
						.setLocation(location)
						.setInAppPurchaseId(listedGuide.getInAppProductId());
		if (isValue) {
			// A coupon ID of 0 means a billable store purchase. In that case
			// inAppPurchaseInformation must not be null, because the order ID, token, price and
			// currency are read from it. A premium product maps to PREMIUM, anything else to
			// BASIC_PAID.
			boolean isBillable = couponId == 0;
			builder
					.setCouponId(couponId)
					.setDiscountCouponId(discountCouponId)
					.setIsBillable(isBillable)
					.setIsUpgrade(isUpgrade)
					.setMobilePurchaseType(productType ==
							GuideProductType.PREMIUM ?
							MobilePurchaseType.PREMIUM : MobilePurchaseType.BASIC_PAID);
			if (isBillable) {
				builder.setOrderId(inAppPurchaseInformation.getOrderId())
						.setPurchaseToken(
								inAppPurchaseInformation.getPurchaseToken())
						.setPricePoint(
								(float) inAppPurchaseInformation.getUnformattedPrice())
						.setCurrency(
								inAppPurchaseInformation.getCurrencyCode());
			}
		} else {
			// A free acquisition is sent as non-billable, never as an upgrade, and as PREVIEW for
			// premium products or BASIC_FREE otherwise.
			builder
					.setIsBillable(false)
					.setIsUpgrade(false)
					.setMobilePurchaseType(productType ==
							GuideProductType.PREMIUM ?
							MobilePurchaseType.PREVIEW : MobilePurchaseType
							.BASIC_FREE);
		}
		AddMobileSaleRequest request = builder.build();
		AddMobileSaleResponse response =
				NetworkManager.getInstance().execute(request);
		// On success, a value guide stores the server's link, mobile sale ID and recalculated key
		// through the row found by guide ID and the requesting user ID. The list is then rebuilt
		// again.
		if (response != null && response.isHttpStatusOk() &&
				response.isApiStatusOK()) {
			if (isValue) {
				cloudGuide.setLinkedUserId(response.getLinkedUserId());
				cloudGuide.setLinkedUserEmail(response.getLinkedUserEmail());
				cloudGuide.setMobileSaleId(response.getMobileSaleId());
				cloudGuide.setKey(calculateGuideKey(cloudGuide));
				try {
					cloudGuideDao.updateLinkToUserAndAddMobileSaleId(guideId,
							userId,
							cloudGuide.getLinkedUserId(),
							cloudGuide.getLinkedUserEmail(),
							cloudGuide.getMobileSaleId(),
							cloudGuide.getKey());
				} catch (SQLException e) {
					TwLog.e(getClass(), "Could not update Guide for Guide " +
							"after " +
							"successful " +
							"AddMobileSaleRequest!", e);
					EventBus.getDefault().post(
							new AcquireGuideFailedEvent(getErrorCode(null),
									getErrorMessage(null)));
					return response;
				}
				updateGuideList(userId, language);
			}
			TwLog.i(getClass(), "User with ID " + userId + " successfully " +
					"acquired guide with ID " + guideId);
			EventBus.getDefault()
					.post(new AcquireGuideSuccessfulEvent(guideId,
							response.getLinkedUserId(),
							response.getLinkedUserEmail(), isValue));
			// A coupon of a known package triggers a forced down-sync, so the package's uses left
			// and notification come from the server.
			PackageList packageList = getCurrentPackageList();
			if (packageList.isKnownPackage(couponId)) {
				syncDownAsync(userId, true, language);
			}
		} else {
			// Codes 1015 and 1001 invalidate the session and queue nothing. No response, a non-OK
			// HTTP status or API code 1 queue the request for retryPendingMobileSales. Code 1022
			// deletes the local row for this guide and user. Every failure posts
			// AcquireGuideFailedEvent.
			if (response != null &&
					(response.getApiResponseCode() == 1015
							|| response.getApiResponseCode() == 1001)) {

				UserAccountManager.getInstance().invalidateSession();
			} else if (response == null || !response.isHttpStatusOk() ||
					response.getApiResponseCode() == 1) {
				PendingMobileSale pendingMobileSale =
						new PendingMobileSale(request);
				addPendingMobileSale(pendingMobileSale);
			} else {
				if (response.getApiResponseCode() == 1022) {
					try {
						cloudGuideDao.delete(guideId, userId);
						updateGuideList(userId, language);
					} catch (SQLException e) {
						TwLog.e(getClass(), "Failed to delete guide entry " +
								"after invalid purchase " +
								"token detected!", e);
					}
				}
			}
			TwLog.e(getClass(), "Failed to add mobile sale on the server.");
			EventBus.getDefault()
					.post(new AcquireGuideFailedEvent(getErrorCode(response),
							getErrorMessage(response)));
		}
		return response;
	}

	public void acquireGuideAsync(final TransientGuide listedGuide, final User currentUser,
	                              final boolean isValue, final Location location,
	                              final InAppPurchaseInformation inAppPurchaseInformation,
	                              final int couponId,
	                              final int discountCouponId) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				acquireGuide(listedGuide, currentUser, isValue, location,
						inAppPurchaseInformation, couponId, discountCouponId);
			}
		});
	}

	/**
	 * Causes the specified user to acquire the specified package. This sends
	 * an AddMobileSaleRequest to the server and triggers a sync down after a
	 * successful operation.
	 * <p/>
	 * Success events:
	 * {@code AcquirePackageSuccessfulEvent}
	 * <p/>
	 * Failure events:
	 * {@code AcquirePackageFailedEvent}
	 * <p/>
	 * You should subscribe to one or more of the above events to be informed
	 * when a package is acquired.
	 *
	 * @return The response given by the server.
	 * @throws NullPointerException  if listedPackage is {@code null}.
	 * @throws IllegalStateException if the specified user already owns the
	 *                               specified package.
	 */
	public AddMobileSaleResponse acquirePackage(PackageDeal listedPackage,
	                                            long userId,
	                                            int discountCouponId,
	                                            long voucherId,
	                                            boolean isBillable,
	                                            InAppPurchaseInformation inAppPurchaseInformation,
	                                            Location location) {
		// A package already marked purchased for this user throws before any request is built.
		int couponId = listedPackage.getCouponId();
		PackageList packageList = getCurrentPackageList();
		if (packageList.isPurchased(couponId, userId)) {
			throw new IllegalStateException("Only call this method for " +
					"packages which are not already marked as purchased for " +
					"the " +
					"current user!");
		}
		Language language = listedPackage.getLanguage();
		AddMobileSaleRequest.Builder builder =
				new AddMobileSaleRequest.Builder(mApplicationContext,
						language)
						.setContentPartnerProductId(listedPackage.getContentPartnerProductId())
						.setUserId(userId)
						.setLocation(location)
						.setMobilePurchaseType(listedPackage.getPurchaseType())
						.setInAppPurchaseId(listedPackage.getInAppProductId())
						.setCouponId(couponId)
						.setDiscountCouponId(discountCouponId)
						.setVoucherId(voucherId)
						.setIsBillable(isBillable);
		// For billable requests inAppPurchaseInformation must not be null, because the order,
		// token, currency and price are copied from it.
		if (isBillable) {
			builder
					.setOrderId(inAppPurchaseInformation.getOrderId())
					.setPurchaseToken(
							inAppPurchaseInformation.getPurchaseToken())
					.setCurrency(inAppPurchaseInformation.getCurrencyCode())
					.setPricePoint(
							(float) inAppPurchaseInformation.getUnformattedPrice());
		}
		AddMobileSaleRequest request = builder.build();
		AddMobileSaleResponse response =
				NetworkManager.getInstance().execute(request);
		boolean succeeded = false;
		// A request is queued for retry only when no response arrived, or when the HTTP status
		// failed while the API status was OK or the API code was 1. An HTTP-OK response with an
		// API error fails without queueing.
		if (response != null && response.isHttpStatusOk() &&
				response.isApiStatusOK()) {
			succeeded = true;
		} else if (response == null ||
				(!response.isHttpStatusOk() && (response.isApiStatusOK() ||
						response.getApiResponseCode() == 1))) {
			PendingMobileSale pendingMobileSale =
					new PendingMobileSale(request);
			addPendingMobileSale(pendingMobileSale);
		}
		if (succeeded) {
			TwLog.i(getClass(), "User with ID " + userId + " successfully " +
					"acquired package with ID " + couponId);
			EventBus.getDefault()
					.post(new AcquirePackageSuccessfulEvent(couponId,
							response.getLinkedUserId(),
							response.getLinkedUserEmail(),
							response.getUserMessage()));
			// The package's owned state comes from a forced down-sync, not from a local write.
			syncDownAsync(userId, true, language);
		} else {
			TwLog.e(getClass(), "Failed to add mobile sale on the server.");
			EventBus.getDefault()
					.post(new AcquirePackageFailedEvent(
							getErrorCode(response),
							getErrorMessage(response)));
		}
		return response;
	}

	public void acquirePackageAsync(final PackageDeal listedPackage, final long userId,
	                                final int discountCouponId,
	                                final long voucherId, final boolean isBillable,
	                                final InAppPurchaseInformation inAppPurchaseInformation,
	                                final Location location) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				acquirePackage(
						listedPackage, userId, discountCouponId, voucherId,
						isBillable, inAppPurchaseInformation, location);
			}
		});
	}

	/**
	 * Tries to perform all the pending requests for the specified user.
	 */
	@SuppressWarnings("ObjectAllocationInLoop")
	public void retryPendingMobileSales(long currentUserId,
	                                    Language currentLanguage) {
		// Replays the stored sale requests of the current user only, using the current language.
		// Requests of other users stay on disk for when that user is current.
		List<PendingMobileSale> pendingMobileSales = getPendingMobileSales();
		NetworkManager networkManager = NetworkManager.getInstance();
		boolean needToSyncDown = false;
		long now = System.currentTimeMillis();
		CloudGuideDao cloudGuideDao = null;
		for (PendingMobileSale pendingMobileSale : pendingMobileSales) {
			if (pendingMobileSale.getUserId() != currentUserId) continue;
			AddMobileSaleResponse response =
					networkManager.execute(
							new AddMobileSaleRequest.Builder(
									pendingMobileSale, mApplicationContext,
									currentLanguage).build());
			// A successful replay removes the stored file first, then writes the guide row if the
			// request named a guide and marks a down-sync if it named a known package.
			if (response != null && response.isHttpStatusOk() &&
					response.isApiStatusOK()) {
				removePendingMobileSale(pendingMobileSale);
				int guideId = pendingMobileSale.getLocationId();
				int couponId = pendingMobileSale.getCouponId();
				if (guideId != 0) {
					CloudGuide cloudGuide;
					try {
						// The DAO is fetched lazily, once per call, and only when a guide sale
						// succeeds.
						if (cloudGuideDao == null) {
							DatabaseHelper dbHelper =
									DBHelperFactory.getHelper(
											DatabaseType.CORE);
							cloudGuideDao = dbHelper.getCloudGuideDao();
						}
						cloudGuide =
								cloudGuideDao.getForGuideAndUser(
										guideId, pendingMobileSale.getUserId());
						// A free guide's row stays unlinked (user 0), as acquireGuide stores it.
						if (cloudGuide == null)
							cloudGuide = cloudGuideDao.getForGuideAndUser(guideId, 0L);
					} catch (SQLException e) {
						TwLog.e(getClass(), "Could not query existing Guide for Guide ID!", e);
						continue;
					}
					// With no row found for either user, a new row can be built only from the
					// listed guide in the current language; without that listing the guide is
					// skipped.
					TransientGuide listedGuide =
							getCachedServerListedGuide(guideId,
									currentLanguage);
					boolean isUpdate;
					if (cloudGuide == null) {
						TwLog.w(getClass(),
								"No record found for guide " + guideId +
										" and user " +
										currentUserId +
										" after retrying mobile sale " +
										"request " +
										pendingMobileSale
												.getRequestId() + ".");
						if (listedGuide == null) {
							TwLog.e(getClass(), "Listed guide " +
									guideId + " not " +
									"found in " + currentLanguage + ", " +
									"skipping " +
									"creation " +
									"of user guide record in database...");
							continue;
						}
						isUpdate = false;
						cloudGuide = new CloudGuide();
						cloudGuide.setGuideId(guideId);
						cloudGuide.setLocationTypeLabel(listedGuide.getLocationTypeLabel());
						cloudGuide.setFallbackName(listedGuide.getCommonName());
						// A recreated row is a value row if the request had an order ID, was an
						// upgrade, or carried a coupon or discount coupon. A free guide request
						// with none of these becomes a non-value row.
						cloudGuide.setIsValue(
								!TextUtils.isEmpty(pendingMobileSale.getOrderId())
										|| pendingMobileSale.getIsUpgrade()
										|| pendingMobileSale.getDiscountCouponId() != 0
										|| pendingMobileSale.getCouponId() != 0);
						cloudGuide.setIsDeleted(false);
					} else {
						isUpdate = true;
					}
					// Found and new rows alike take the server's link and mobile sale ID with a
					// recalculated key. An existing row is updated through the guide ID and user
					// ID stored in the request.
					cloudGuide.setLinkedUserId(response.getLinkedUserId());
					cloudGuide.setLinkedUserEmail(response.getLinkedUserEmail());
					cloudGuide.setMobileSaleId(response.getMobileSaleId());
					cloudGuide.setKey(calculateGuideKey(cloudGuide));
					try {
						if (isUpdate) {
							cloudGuideDao.updateLinkToUserAndAddMobileSaleId(pendingMobileSale
											.getLocationId(),
									pendingMobileSale.getUserId(),
									cloudGuide.getLinkedUserId(),
									cloudGuide
											.getLinkedUserEmail(),
									cloudGuide.getMobileSaleId(),
									cloudGuide.getKey());
						} else {
							cloudGuideDao.create(cloudGuide);
						}
					} catch (SQLException e) {
						TwLog.e(getClass(), "Could not update Guide for Guide" +
								" after " +
								"successful " +
								"AddMobileSaleRequest!", e);
						continue;
					}
					// The list is rebuilt after each guide written, so a run with several guide
					// sales rebuilds it several times.
					updateGuideList(currentUserId, currentLanguage);
				}
				if (couponId != 0 && getCurrentPackageList()
						.isKnownPackage(couponId)) {
					needToSyncDown = true;
				}
			} else {
				// A failed request is kept while it is younger than 90 days and either no response
				// arrived or the API reported OK or code 1. Any other failure is dropped at once,
				// as is any request older than that, even without a response.
				if ((response == null || (response.isApiStatusOK() ||
						response.getApiResponseCode() == 1)) &&
						now - pendingMobileSale.getCreatedMilliseconds() <=
								PENDING_MOBILE_SALE_TIME_TO_LIVE_MILLISECONDS) {
					continue;
				}
				// Drop the pending sale if the server rejected it or it is
				// older than the time-to-live.
				removePendingMobileSale(pendingMobileSale);
			}
		}
		// A single forced down-sync covers all package sales replayed in this run.
		if (needToSyncDown) {
			syncDownAsync(currentUserId, true, currentLanguage);
		}
	}

	public void retryPendingMobileSalesAsync(final long currentUserId, final Language currentLanguage) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				retryPendingMobileSales(currentUserId, currentLanguage);
			}
		});
	}

	/**
	 * Updates a successful guide download.
	 *
	 * @return the number of rows affected by this call.
	 */
	public int updateGuideDownloaded(int guideId, long userId,
	                                 Language language, String name,
	                                 GuideProductType productType) throws SQLException {
		//first update the state of the user's guide.
		DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
		// Rows in both DAOs are addressed by guide ID. The language DAO keeps the per-language
		// download state that updateGuideList filters on.
		CloudGuideLanguageDao cloudGuideLanguageDao =
				dbHelper.getCloudGuideLanguageDao();
		CloudGuideDao cloudGuideDao = dbHelper.getCloudGuideDao();
		// Clear the deleted flag of the user's guide.
		cloudGuideDao.setDeletedFalse(guideId, userId);
		//then update the guide language.
		boolean hasBeenDownloadedInTheSameOrDifferentLanguage =
				cloudGuideLanguageDao.existsForGuideAndLanguage(guideId,
						language);

		// If a row for this guide and language exists, it is updated. Otherwise all of the guide's
		// language rows are deleted and one new row with the current time is created. Switching
		// languages therefore replaces the downloaded language instead of adding a second one.
		if (hasBeenDownloadedInTheSameOrDifferentLanguage) {
			return cloudGuideLanguageDao.updateGuideDownloaded(
					guideId,
					language,
					name,
					productType);
		} else {
			//delete any other row with the same guide ID.
			cloudGuideLanguageDao.delete(guideId);
			CloudGuideLanguage cloudGuideLanguage =
					new CloudGuideLanguage();
			cloudGuideLanguage.setGuideId(guideId);
			cloudGuideLanguage.setLanguage(language);
			cloudGuideLanguage.setLastDownloadedGuide(new Date());
			cloudGuideLanguage.setProductType(productType);
			cloudGuideLanguage.setName(name);
			return cloudGuideLanguageDao.create(cloudGuideLanguage);
		}
	}

	/**
	 * Updates a successful photos download.
	 *
	 * @return the number of rows affected by this call.
	 */
	public int updatePhotosDownloaded(int guideId) throws SQLException {
		// These per-asset updates address rows by guide ID alone, so every row of that guide is
		// changed whatever user it is linked to.
		return DBHelperFactory.getHelper(DatabaseType.CORE)
				.getCloudGuideDao()
				.updatePhotosDownloaded(guideId);
	}

	/**
	 * Updates facilities status upon successful downloading.
	 *
	 * @param guideId the facilities download completion confirmation is for.
	 * @return the number of rows affected by this call.
	 */
	public int updateFacilitiesDownloaded(int guideId) throws SQLException {
		return DBHelperFactory.getHelper(DatabaseType.CORE)
				.getCloudGuideDao()
				.updateFacilitiesDownloaded(guideId);
	}

	/**
	 * Updates facilities status after deletion.
	 *
	 * @param guideId the guide whose facilities were deleted.
	 * @return the number of rows affected by this call.
	 */
	public int updateFacilitiesDeleted(int guideId) throws SQLException {
		return DBHelperFactory.getHelper(DatabaseType.CORE)
				.getCloudGuideDao()
				.updateFacilitiesDeleted(guideId);
	}

	/**
	 * Updates a successful phrasebook download.
	 *
	 * @return the number of rows affected by this call.
	 */
	public int updatePhrasebookDownloaded(int guideId) throws SQLException {
		return DBHelperFactory.getHelper(DatabaseType.CORE)
				.getCloudGuideDao()
				.updatePhrasebookDownloaded(guideId);
	}

	/**
	 * Updates the deleted status of the guide phrasebook.
	 *
	 * @return the number of rows affected by this call.
	 */
	public int updatePhrasebookDeleted(int guideId) throws SQLException {
		return DBHelperFactory.getHelper(DatabaseType.CORE)
				.getCloudGuideDao()
				.updatePhrasebookDeleted(guideId);
	}

	// The value flag is read from the current guide list, which may build the list first. Language
	// rows are always removed. A value row is kept and flagged deleted; a non-value row is deleted
	// for this guide and user.
	public void updateGuideDeleted(int guideId, long userId) throws SQLException {
		boolean isValue = getCurrentGuideList().isValue(guideId);
		DatabaseHelper databaseHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
		CloudGuideLanguageDao languageDao = databaseHelper.getCloudGuideLanguageDao();
		languageDao.delete(guideId);
		if (isValue) {
			// value guides keep their row and are only marked as deleted
			databaseHelper.getCloudGuideDao().setDeletedTrue(guideId, userId);
		} else{
			databaseHelper.getCloudGuideDao().delete(guideId, userId);
		}
	}

	public int updatePhotosDeleted(int guideId) throws SQLException {
		return DBHelperFactory.getHelper(DatabaseType.CORE)
				.getCloudGuideDao()
				.updatePhotosDeleted(guideId);
	}

	// The file is named after the request ID, so storing the same request again overwrites it
	// instead of duplicating it.
	private void addPendingMobileSale(PendingMobileSale pendingMobileSale) {
		File file =
				new File(mPendingMobileSalesRoot,
						pendingMobileSale.getRequestId().toString());
		FileHelper.writeObject(pendingMobileSale, file);
	}

	private void removePendingMobileSale(PendingMobileSale pendingMobileSale) {
		File toDelete =
				new File(mPendingMobileSalesRoot, pendingMobileSale
						.getRequestId().toString());
		if (!toDelete.delete()) {
			TwLog.e(getClass(), "Could not remove PendingMobileSale: " +
					pendingMobileSale.getRequestId().toString());
		}
	}

	// A null listing, such as a missing directory, is treated as no pending sales. Files that load
	// as null or as another type are deleted, so they are not read again.
	private List<PendingMobileSale> getPendingMobileSales() {
		File[] files = mPendingMobileSalesRoot.listFiles();
		int count;
		if (files == null) {
			count = 0;
		} else {
			count = files.length;
		}
		if (count == 0) return Collections.emptyList();
		List<PendingMobileSale> pendingMobileSales =
				new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			File file = files[i];
			try {
				PendingMobileSale pendingMobileSale =
						(PendingMobileSale) FileHelper.loadObject(file);
				if (pendingMobileSale != null) {
					pendingMobileSales.add(pendingMobileSale);
				} else {
					if (!file.delete()) {
						TwLog.e(getClass(), "Could not delete invalid " +
								"PendingMobileSale file!");
					}
				}
			} catch (ClassCastException e) {
				TwLog.e(getClass(), "File " + file.getAbsolutePath() + " is " +
						"not a PendingMobileSale!");
				if (!file.delete()) {
					TwLog.e(getClass(), "Could not delete invalid " +
							"PendingMobileSale file!");
				}
			}
		}
		return pendingMobileSales;
	}

	// On failure a failure event is posted and the current list is returned unchanged. On success
	// the listing is cached for its language and the list is rebuilt, which posts
	// GuideListUpdatedEvent before the refresh success event.
	public GuideList refreshServerListedGuides(long userId,
	                                           Language language) {
		GetListedGuidesResponse response =
				NetworkManager.getInstance().execute(
						new GetListedGuidesRequest(mApplicationContext,
								language));
		if (response == null || !response.isHttpStatusOk()) {
			TwLog.e(getClass(), "Received invalid guide list response!");
			EventBus.getDefault().post(
					new RefreshServerListedGuidesFailedEvent(getErrorCode(response),
							getErrorMessage(response)));
			return getCurrentGuideList();
		}
		setCachedServerListedGuides(response.getGuides());
		GuideList newGuideList = updateGuideList(userId, language);
		EventBus.getDefault().post(
				new RefreshServerListedGuidesSuccessfulEvent(newGuideList));
		return newGuideList;
	}

	public void refreshServerListedGuidesAsync(final long userId,
	                                           final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				getInstance().refreshServerListedGuides(userId, language);
			}
		});
	}

	// Unlike the guide refresh, a failed package refresh posts no event and just returns the
	// current package list.
	public PackageList refreshServerListedPackages(long userId,
	                                               Language language) {
		GetListedPackagesResponse response =
				NetworkManager.getInstance().execute(
						new GetListedPackagesRequest(mApplicationContext,
								language));
		if (response == null || !response.isHttpStatusOk()) {
			TwLog.e(getClass(), "Received invalid package list response!");
			return getCurrentPackageList();
		}
		setCachedServerListedPackages(response.getListedPackages());
		return updatePackageList(userId, language);
	}

	public void refreshServerListedPackagesAsync(final long userId,
	                                             final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				refreshServerListedPackages(userId, language);
			}
		});
	}

	// Defaults to 0, so with no prior sync the elapsed time since 0 exceeds any positive hold-off.
	private long getLastSyncedDownTime() {
		return mGuideManagerSharedPreferences.getLong(
				LAST_SYNCED_DOWN_TIME, 0L);
	}

	/**
	 * Sets the time of the last successful sync down to the specified value.
	 * This is used for all users and defaults to 0.
	 *
	 * @param lastSyncedDownTime A Java timestamp in milliseconds of the last
	 *                           successful sync down.
	 */
	public void setLastSyncedDownTime(long lastSyncedDownTime) {
		mGuideManagerSharedPreferences.edit()
				.putLong(LAST_SYNCED_DOWN_TIME, lastSyncedDownTime)
				.apply();
	}

	// Defaults to 0 for a user who has never synced down.
	private long getUserLastSyncedDownResponseTimestamp(long userId) {
		return mGuideManagerSharedPreferences.getLong(
				USER_LAST_SYNCED_DOWN_RESPONSE_TIMESTAMP_PREFIX + userId, 0L);
	}

	private void setUserLastSyncedDownResponseTimestamp(
			long userId,
			long serverResponseReceivedTimeInSeconds) {
		mGuideManagerSharedPreferences.edit()
				.putLong(USER_LAST_SYNCED_DOWN_RESPONSE_TIMESTAMP_PREFIX +
								userId,
						serverResponseReceivedTimeInSeconds)
				.apply();
	}

	/**
	 * Gets the cached server listed guides. If not cached in memory for the
	 * language, deserialises the file first.
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<TransientGuide> getCachedServerListedGuides(
			Language language) {
		// The in-memory list is reused when its first entry's language key equals the requested
		// one. Otherwise the language's file is loaded. setCachedServerListedGuides ignores a null
		// result, so the maps are replaced only when something was actually loaded.
		List<TransientGuide> cachedServerListedGuides;
		if (mProductIdToListedGuide != null &&
				!mProductIdToListedGuide.isEmpty() &&
				mProductIdToListedGuide.values().iterator().next()
						.getLanguage().getKey().equals(language.getKey())) {
			cachedServerListedGuides =
					new ArrayList<>(mProductIdToListedGuide.values());
		} else {
			cachedServerListedGuides =
					(List<TransientGuide>) FileHelper.loadObject(new File(mGuideListRoot,
							CACHED_SERVER_LISTED_GUIDES_NAME_BASE + language.getKey()));
			setCachedServerListedGuides(cachedServerListedGuides);
		}
		// Without a cached file, the bundled raw response is parsed with the same content handler
		// the network request uses. The result is cached and written to that language's file, so
		// later calls read the file instead.
		if (cachedServerListedGuides == null) {
			// If not loaded from file, deserialize from our raw resources.
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// The response handlers compare localName, which only a namespace-aware parser fills in.
				factory.setNamespaceAware(true);
				SAXParser saxParser = factory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				GetListedGuidesResponse response =
						new GetListedGuidesRequest(mApplicationContext,
								language).buildResponse(null, null);
				InputStream raw =
						mApplicationContext.getResources().openRawResource(R.raw.all_guides_response);
				InputStreamReader isr =
						new InputStreamReader(raw,
								"UTF-8");
				InputSource is = new InputSource(isr);
				is.setEncoding("UTF-8");
				xmlReader.setContentHandler(response.newContentHandler());
				xmlReader.parse(is);
				cachedServerListedGuides = response.getGuides();
				setCachedServerListedGuides(cachedServerListedGuides);
			} catch (ParserConfigurationException | SAXException |
					IOException e) {
				e.printStackTrace();
			}
		}
		// Returns a copy, or an empty list when neither the file nor the raw resource produced
		// guides.
		return (cachedServerListedGuides == null) ? new ArrayList<TransientGuide>()
				: new ArrayList<>(cachedServerListedGuides);
	}

	public TransientGuide getCachedServerListedGuide(int guideId,
	                                                 Language language) {
		// Called only for its side effect of loading the maps for this language before the lookup.
		getCachedServerListedGuides(language);
		return mGuideIdToListedGuide.get(guideId);
	}

	public TransientGuide getCachedServerListedGuide(String inAppProductId,
	                                                 Language language) {
		getCachedServerListedGuides(language);
		return mProductIdToListedGuide.get(inAppProductId);
	}

	// Linear scan over a copy of the cached deals; null when no deal has this coupon ID or nothing
	// is cached.
	public PackageDeal getCachedServerListedPackage(int couponId, Language language) {
		List<PackageDeal> packages = getCachedServerListedPackages(language);
		for (PackageDeal packageDeal : packages) {
			if (packageDeal.getCouponId() == couponId) return packageDeal;
		}
		return null;
	}

	public PackageDeal getCachedServerListedPackage(String productId,
	                                                Language language) {
		List<PackageDeal> packages = getCachedServerListedPackages(language);
		for (PackageDeal packageDeal : packages) {
			if (packageDeal.getInAppProductId().equals(productId)) return packageDeal;
		}
		return null;
	}

	// Cache key is the decimal guide ID followed by the language's string form, matching the key
	// getGuideInfo writes. The cache holds at most 10 responses and evicts the least recently
	// used.
	public GuideInfoResponse getCachedGuideInfo(int guideId, Language language) {
		return mGuideInfoCache.get("" + guideId + language);
	}

	// A cached response is handed to the consumer at once, on the calling thread. Without an
	// active network the method returns without calling the consumer. Otherwise the consumer runs
	// only when the async response is API OK, and that response is cached. An HTTP-OK API error is
	// reported to the crash logger, and other failures are ignored.
	public void getGuideInfo(final int guideId, final Language language,
	                         final Consumer<GuideInfoResponse> resultConsumer) {
		GuideInfoResponse response = mGuideInfoCache.get("" + guideId +
				language);
		if (response != null) {
			resultConsumer.consume(response);
			return;
		}
		NetworkManager networkManager = NetworkManager.getInstance();
		if (!networkManager.isActiveNetworkConnected()) return;

		GuideInfoRequest request =
				new GuideInfoRequest(mApplicationContext, guideId, language);
		networkManager.executeAsync(request,
				new ConnectionListener<GuideInfoResponse>() {
					@Override
					public void onStart(Request<GuideInfoResponse> request) {

					}

					@Override
					public void onFinish(Request<GuideInfoResponse> request,
					                     GuideInfoResponse response) {
						if (response != null && response.isApiStatusOK()) {
							mGuideInfoCache.put(guideId + String.valueOf(language), response);
							resultConsumer.consume(response);
						} else if (response != null && response.isHttpStatusOk()) {
							CrashLogger.getInstance()
									.logException(
											new IllegalStateException(
													"GetGuideInfo failed for " +
															"guide ID " +
															guideId + " and " +
															"language " +
															String.valueOf(
																	language) +
															": " + response));
						}
					}

					@Override
					public void onError(Request<GuideInfoResponse> request,
					                    Exception exception) {

					}

					@Override
					public void onCancel(Request<GuideInfoResponse> request) {
						// intentional no-op
					}
				});
	}

	// New maps are built in full and then swapped in, so readers never see a half-filled map. A
	// guide without a product ID is stored under a key made of "N/A:", the guide's string form and
	// its language. The list is written to the file named by the first guide's language.
	private synchronized void setCachedServerListedGuides(List<TransientGuide> serverListedGuides) {
		if (serverListedGuides == null || serverListedGuides.isEmpty()) return;
		int count = serverListedGuides.size();
		SparseArray<TransientGuide> guideIdToListedGuide =
				new SparseArray<>(count);
		LinkedHashMap<String, TransientGuide> imapProductIdToListedGuide =
				new LinkedHashMap<>
						(count);
		for (int i = 0; i < count; i++) {
			TransientGuide guide = serverListedGuides.get(i);
			guideIdToListedGuide.put(guide.getGuideId(), guide);
			final String inAppProductId = guide.getInAppProductId();
			if (inAppProductId != null && !inAppProductId.isEmpty()) {
				imapProductIdToListedGuide.put(
						inAppProductId, guide);
			} else {
				imapProductIdToListedGuide.put("N/A" + USER_GUIDE_ORDER_PAIR_SEPARATOR + guide + "," + guide.getLanguage(),
						guide);
			}
		}
		mGuideIdToListedGuide = guideIdToListedGuide;
		mProductIdToListedGuide = imapProductIdToListedGuide;
		File cachedServerListedGuidesFile =
				new File(mGuideListRoot, CACHED_SERVER_LISTED_GUIDES_NAME_BASE
						+ serverListedGuides.get(0).getLanguage().getKey());
		FileHelper.writeObject(serverListedGuides, cachedServerListedGuidesFile);
	}

	/**
	 * Gets the cached server listed packages. If null, empty or of another
	 * language, deserialises the file first.
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<PackageDeal> getCachedServerListedPackages(Language language) {
		// The file is reloaded when the in-memory list is null, empty or of another language,
		// judged by its first deal. Callers get a copy, or an empty list when nothing is cached.
		if (mServerListedPackages == null ||
				mServerListedPackages.isEmpty() ||
				mServerListedPackages.get(0).getLanguage() != language) {
			mServerListedPackages =
					(List<PackageDeal>) FileHelper.loadObject(new File(mPackageListRoot,
							CACHED_SERVER_LISTED_PACKAGES_NAME_BASE +
									language.getKey()));
		}
		if (mServerListedPackages == null || mServerListedPackages.isEmpty()) {
			TwLog.w(getClass(), "Cached package deals list is empty!");
			return Collections.emptyList();
		}
		return new ArrayList<>(mServerListedPackages);
	}

	// Null or empty input is ignored, which keeps the previous deals. Otherwise they are copied
	// into memory and written to the file named by the first deal's language.
	private synchronized void setCachedServerListedPackages(
			List<PackageDeal> serverListedPackages) {
		if (serverListedPackages == null || serverListedPackages.isEmpty()) {
			return;
		}
		mServerListedPackages = new ArrayList<>(serverListedPackages);
		File cachedServerListedPackagesFile =
				new File(mPackageListRoot,
						CACHED_SERVER_LISTED_PACKAGES_NAME_BASE +
								serverListedPackages.get(0).getLanguage().getKey());
		FileHelper.writeObject(serverListedPackages,
				cachedServerListedPackagesFile);
	}

	/**
	 * @return {@code true} if the list was successfully set to null or to the
	 * specified value.
	 */
	private synchronized boolean setCachedPackageMobileSales(
			List<PackageMobileSale> cachedPackageMobileSales,
			Language language) {
		// Passing null clears the in-memory sales and deletes this language's file, as clearData
		// does. The language field is set in both cases.
		File cachedPackageMobileSalesFile =
				new File(mPackageListRoot, CACHED_PACKAGE_MOBILE_SALES_NAME_BASE + language.getKey());
		mPackageMobileSales =
				cachedPackageMobileSales != null ?
						new ArrayList<>(cachedPackageMobileSales) :
						null;
		mPackageMobileSalesLanguage = language;
		if (mPackageMobileSales != null) {
			if (FileHelper.writeObject(cachedPackageMobileSales,
					cachedPackageMobileSalesFile)) {
				TwLog.w(getClass(), "Could not write package mobile sales to " +
						"file file!");
				return false;
			}
		} else if (cachedPackageMobileSalesFile.exists()) {
			if (!cachedPackageMobileSalesFile.delete()) {
				TwLog.w(getClass(), "Could not delete cached package mobile " +
						"sales file!");
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private List<PackageMobileSale> getCachedPackageMobileSales(
			Language language) {
		// When the in-memory sales are missing or for another language, files are tried for every
		// language, starting with the requested one. With languages [A, B, C] and a request for C,
		// the order is C, A, B, and the first file that loads is used even if it belongs to
		// another language.
		synchronized (this) {
			if (mPackageMobileSales == null ||
					mPackageMobileSalesLanguage != language) {
				List<Language> languages =
						new ArrayList<>(Arrays.asList(Language.values()));
				languages.remove(language);
				languages.add(0, language); // add first to prioritize
				// specified language in iteration.
				for (Language lang : languages) {
					mPackageMobileSales =
							(List<PackageMobileSale>) FileHelper.loadObject(
									new File(mPackageListRoot,
											CACHED_PACKAGE_MOBILE_SALES_NAME_BASE +
													lang.getKey()));
					if (mPackageMobileSales != null) break;
				}
			}
			if (mPackageMobileSales == null ||
					mPackageMobileSales.isEmpty()) {
				TwLog.w(getClass(), "Cached package mobile sales are empty!");
				return Collections.emptyList();
			}
			return new ArrayList<>(mPackageMobileSales);
		}
	}

	// Local failures such as database errors have no response and report -1 with a null message in
	// the failure events.
	private static int getErrorCode(ApiResponse response) {
		return response != null ? response.getApiResponseCode() : -1;
	}

	private static String getErrorMessage(ApiResponse response) {
		return response != null ? response.getUserMessage() : null;
	}

	// Holding the instance in a nested class delays its construction until getInstance first reads
	// INSTANCE.
	private static final class LazyHolder {
		private static final GuideManager INSTANCE =
				new GuideManager();
	}
}

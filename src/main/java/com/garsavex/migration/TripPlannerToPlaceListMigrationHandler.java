package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.PoiListChapterDao;
import com.garsavex.database.dao.PoiListDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PoiList;
import com.garsavex.models.PoiListChapter;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * This handler implements all steps necessary to migrate all so-far stored POIs from the legacy
 * POI-based trip planner to the new list based trip planner implementation.
 * We create a PlaceList and corresponding PlaceListItems for all PoiLists
 * and their PoiListChapters.
 * <ul>
 * <li>For each guide the user has downloaded, one default and one "My Pins" trip will be created.</li>
 * <li>We will migrate all saved POIs in that guide and put them in the default trip.</li>
 * </ul>
 */
public class TripPlannerToPlaceListMigrationHandler implements MigrationManager.MigrationHandler {

	TripPlannerToPlaceListMigrationHandler() {
	}

	@Override
	public void migrate(@NonNull final Context context, @NonNull Handler mainThreadHandler) throws SQLException {
		DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.GUIDES);
		final PoiListDao poiListDao = helper.getPoiListDao();
		final PoiListChapterDao poiListChapterDao = helper.getPoiListChapterDao();
		final GuidePurchaseStateDao purchaseStateDao = helper.getGuidePurchaseStateDao();
		final TextsDao textsDao = helper.getTextsDao();

		final Language appLanguage = LanguageManager.getInstance().getAppLanguage();
		// All trips for all guides are created in one transaction where the database supports it,
		// so a failure partway through leaves no partial trips.
		helper.doInTransactionIfSupported(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				long userId = UserAccountManager.getInstance().getSignedInUserId();
				List<GuidePurchaseState> purchaseStates = purchaseStateDao.queryForAll();
				// A null result from queryForAll is treated the same as an empty list.
				int purchases = purchaseStates != null ? purchaseStates.size() : 0;
				if (purchases == 0) {
					TwLog.i(getClass(), "The user has no guides, skipping migration.");
				} else {
					// Find the set of unique guides the user has downloaded.
					HashMap<Integer, Set<Language>> downloadedGuides = new HashMap<>();
					// Purchases are grouped by guide, because one guide can be bought in several
					// languages and must still get only one set of trips.
					for (GuidePurchaseState purchase : purchaseStates) {
						Integer guideId = purchase.getGuideId();
						Set<Language> languages;
						if ((languages = downloadedGuides.get(guideId)) == null) {
							languages = new HashSet<>();
							languages.add(purchase.getLanguage());
							downloadedGuides.put(guideId, languages);
						} else {
							languages.add(purchase.getLanguage());
						}
					}
					TwLog.i(getClass(), "Found " + downloadedGuides.size()
								+ " distinct guides downloaded.");
					
					// For each guide we create the one default trip + My Pins trip and add any legacy POIs to the default trip.
					for (Integer guideId : downloadedGuides.keySet()) {
						Set<Language> languages = downloadedGuides.get(guideId);
						// The app language is preferred; otherwise an arbitrary purchased language
						// is taken, since HashSet iteration order is unspecified.
						Language chosenLanguage = languages.contains(appLanguage)
								? appLanguage : languages.iterator().next();
						// Guides that already have any place list for this user are skipped, which
						// keeps a rerun from creating duplicate trips.
						if (TripPlannerDataHelper.hasAnyPlaceLists(guideId, userId)) {
							TwLog.i(getClass(), "Guide " + guideId
									+ " already has trips, skipping it...");
							continue;
						}
						// Without a guide name in the chosen language no trip is created and that
						// guide's legacy POIs are left unmigrated.
						String guideName = textsDao.getName(guideId, guideId, 0, chosenLanguage);
						if (TextUtils.isEmpty(guideName)) {
							TwLog.w(getClass(), "Could not find name for guide " + guideId
									+ " in " + chosenLanguage + ". Skipping migration...");
							continue;
						}

						PlaceList defaultPlaceList = TripPlannerDataHelper
								.createMyDestinationList(guideId, userId, guideName, chosenLanguage,
										context, false);
						TwLog.i(getClass(), "Created default and My Pins trip for " + guideName + ".");
						// The default and My Pins trips are created before this lookup, so guides
						// without a legacy list still get empty trips.
						PoiList poiList = poiListDao.getFor(guideId);
						if (null == poiList) {
							TwLog.i(getClass(), "No legacy Trip Planner found for " + guideName + ".");
							continue;
						}
						List<PoiListChapter> chapters = poiListChapterDao.getChapters(poiList);
						int chaptersTotal = chapters.size();
						// Each chapter counts as one POI, so the logged POI count equals the
						// number of chapters.
						for (int i = 0; i < chaptersTotal; i++) {
							TripPlannerDataHelper.addPoiToPlaceList(chapters.get(i), defaultPlaceList);
						}
						TwLog.i(getClass(), "Migrated legacy Trip Planner with " + chaptersTotal
								+ " POIs for " + guideName + " to default trip.");
					}
				}
				return null;
			}
		});
	}
}

/*
 * Converts each legacy purchase-state row into the newer guide model. Rows are grouped by guide ID
 * into one CloudGuide, with one CloudGuideLanguage per row; these are saved and the three legacy
 * purchase tables are then emptied. The work runs through doInTransactionIfSupported in two
 * passes. The first pass cancels a preview alarm per row and builds two in-memory maps. The second
 * computes each guide's key and writes the guides and their languages. Rows missing a state, a
 * location type or a name are logged and left out of the maps, yet the final deletes still remove
 * them.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.PreviewRestrictionMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class GuideSyncModelMigrationHandler implements MigrationManager.MigrationHandler {

    @Override
    public void migrate(@NonNull final Context context, @NonNull final Handler uiHandler) throws SQLException {
        final DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.GUIDES);
        final GuidePurchaseStateDao purchaseStateDao = helper.getGuidePurchaseStateDao();
        final LocationDao locationDao = helper.getLocationDao();
        final TextsDao textsDao = helper.getTextsDao();
        final CloudGuideDao guideDao = helper.getCloudGuideDao();
        final CloudGuideLanguageDao guideLanguageDao = helper.getCloudGuideLanguageDao();
        // Reads, creates and deletes share one callable, so where the helper runs it in a
        // transaction, a failure while writing leaves the legacy tables as they were.
        helper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                final List<GuidePurchaseState> states = purchaseStateDao.queryForAll();
                int size = 0;
                if (states != null) {
                    size = states.size();
                }
                // A null or empty result returns before anything is written or deleted.
                if (size == 0) {
                    TwLog.i(getClass(), "The user has no guides, skipping migration.");
                    return null;
                }
                // guides finds a guide by ID, while guideLanguages is keyed by the CloudGuide
                // object itself. Later lookups therefore rely on its hashCode and equals staying
                // the same after the setters below and setKey change its fields.
                final Map<Integer, CloudGuide> guides = new HashMap<>(size);
                final Map<CloudGuide, List<CloudGuideLanguage>> guideLanguages = new HashMap<>(size);
                for (int i = 0; i < size; ++i) {
                    final GuidePurchaseState state = states.get(i);
                    final Integer guideId = state.getGuideId();
                    final Language language = state.getLanguage();
                    // Cancel the PreviewRestriction alarm.
                    AlarmScheduler.cancelAlarm(
                            context,
                            (guideId + "0" + language).hashCode(),
                            new String[]{PreviewRestrictionManager.class.getName()},
                            PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD.name()
                    );
                    // The alarm above is cancelled for every row, including rows the checks below
                    // then skip. Its request code is the hash of the guide ID, a literal 0 and the
                    // language's string form, so guide 12 hashes a string starting with 120.
                    final LocationTypeLabel locationInfo = locationDao.getLocationType(guideId);
                    // Each of the three checks logs and skips the row, and nothing else about that
                    // row is migrated.
                    if (state.getState() == null) {
                        TwLog.w(getClass(), "Inconsistent state, GuidePurchaseStates exists, but no PurchaseState is set for it! Skipping row with guide ID " + guideId + " and language " + language + ".");
                    } else if (locationInfo == null) {
                        TwLog.w(getClass(), "Inconsistent state, GuidePurchaseStates exists, but no LocationTypeLabel could be found for it in Location! Skipping row with guide ID " + guideId + " and language " + language + ".");
                    } else {
                        final String name = textsDao.getName(guideId, guideId, 0, language);
                        if (name == null || name.trim().isEmpty()) {
                            TwLog.w(getClass(), "Inconsistent state, GuidePurchaseStates exists, but no name could be found for it in LocationLanguage! Skipping row with guide ID " + guideId + " and language " + language + ".");
                        } else {
                            final Date lastDownloadedPhotos = state.getTimestampPhotos();
                            CloudGuide guide = guides.get(guideId);
                            List<CloudGuideLanguage> languages;
                            // The first valid row for a guide ID creates the guide and its
                            // language list, sized for every Language value. That row's name
                            // becomes the fallback name and its photo timestamp the starting
                            // value.
                            if (guide == null) {
                                guide = new CloudGuide();
                                guide.setGuideId(guideId);
                                guide.setLocationTypeLabel(locationInfo);
                                guide.setLinkedUserId(0L);
                                guide.setLinkedUserEmail(null);
                                guide.setIsValue(!state.isFree());
                                guide.setIsDeleted(false);
                                guide.setLastDownloadedPhotos(lastDownloadedPhotos);
                                guide.setFallbackName(name);
                                guides.put(guideId, guide);
                                languages = new ArrayList<>(Language.values().length);
                                guideLanguages.put(guide, languages);
                            } else {
                                final Date oldLastDownloadedPhotos = guide.getLastDownloadedPhotos();
                                // Date.compareTo returns -1 only for an earlier date, so the
                                // earliest non-null photo timestamp wins. If the guide holds t2
                                // and the row brings an earlier t1, t1 is kept; a null incoming
                                // value never replaces the stored one.
                                if (lastDownloadedPhotos != null &&
                                        (oldLastDownloadedPhotos == null || lastDownloadedPhotos.compareTo(oldLastDownloadedPhotos) == -1)) {
                                    guide.setLastDownloadedPhotos(lastDownloadedPhotos);
                                }
                                // OR-ing keeps the guide a value guide once any of its rows is not
                                // free.
                                guide.setIsValue(guide.isValue() || !state.isFree());
                                languages = guideLanguages.get(guide);
                            }
                            Date lastDownloadedGuide = state.getTimestampGuide();
                            // A missing guide download time becomes the current time, so the
                            // language row can still be written.
                            if (lastDownloadedGuide == null) {
                                TwLog.w(getClass(), "Found inconsistency in GuidePurchaseStates for row with guide ID " + guideId + " and language " + language + ", last guide download date is not set! Setting to current time in order to complete the migration...");
                                lastDownloadedGuide = new Date();
                            }
                            final CloudGuideLanguage guideLanguage = new CloudGuideLanguage();
                            guideLanguage.setGuideId(guideId);
                            guideLanguage.setLanguage(language);
                            guideLanguage.setName(name);
                            guideLanguage.setProductType(state.getProductType());
                            guideLanguage.setLastDownloadedGuide(lastDownloadedGuide);
                            languages.add(guideLanguage);
                            final int languageCount = languages.size();
                            if (languageCount != 1) {
                                if (lastDownloadedGuide.compareTo(languages.get(languageCount - 1).getLastDownloadedGuide()) == -1) {
                                    guide.setFallbackName(name);
                                }
                            }
                        }
                    }
                }
                // HashMap iteration decides the order guides are written in, so it need not follow
                // the order of the state rows.
                final List<CloudGuide> savedGuides = new ArrayList<>(guides.values());
                size = savedGuides.size();
                for (int i = 0; i < size; ++i) {
                    final CloudGuide guide = savedGuides.get(i);
                    // The key is set before create so the stored row includes it, and each guide
                    // is written before its language rows.
                    guide.setKey(GuideManager.getInstance().calculateGuideKey(guide));
                    guideDao.create(guide);
                    final List<CloudGuideLanguage> languages = guideLanguages.get(guide);
                    final int languagesCount = languages.size();
                    for (int k = 0; k < languagesCount; ++k) {
                        final CloudGuideLanguage guideLanguage = languages.get(k);
                        guideLanguageDao.create(guideLanguage);
                    }
                    TwLog.i(getClass(), "Successfully migrated guide:\n" + guide + "\n, with languages:\n" + languages);
                }
                // Runs only once every guide and language was created without throwing; skipped
                // rows are deleted too, so they are gone after this.
                guideDao.executeRaw("DELETE FROM GuidePurchaseStates;");
                guideDao.executeRaw("DELETE FROM GuidePurchaseMapping;");
                guideDao.executeRaw("DELETE FROM BoughtItems;");
                return null;
            }
        });
    }
}

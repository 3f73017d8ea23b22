/*
 * Holds, as one shared instance, the preview restrictions of the currently open guide. It reads
 * the guide's "pgr_" meta data records from the guide database, or builds defaults when none
 * exist, and copies them into a Bundle. From that Bundle it picks a restriction mode and its
 * handler, and it answers restriction queries. Lifecycle callbacks such as onResume or
 * onPoiDetailViewed forward to the handler, which may change the Bundle; when the handler reports
 * a change, the Bundle values are written back into the record list and stored. initialize must
 * run before getInstance will load restrictions, and the lifecycle callbacks expect restrictions
 * to be loaded.
 */
package com.garsavex.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.garsavex.DataController;
import com.garsavex.account.UserAccountManager;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PreviewRestrictionManager {
    public static final String KEY_USER_ID = "user_id";
    /**
     * Bundle keys under which loadMetaDataBundle stores the guide id and the language name. They
     * lack the "pgr_" prefix, so updateMetaDataRecords never writes them as records but reads them
     * when it builds new records.
     */
    static final String KEY_GUIDE_ID = "guideId";
    static final String KEY_LANGUAGE = "language";
    /**
     * The prefix of all preview guide restriction keys (meta data).
     */
    private static final String PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX = "pgr_";

    /**
     * The Intent action of the general purpose guide processing alarm.
     */
    private static final String INTENT_ACTION_PROCESS_ALL_GUIDES =
            "com.garsavex.preview.intent.action.PROCESS_ALL_GUIDES";
    /**
     * The id of the alarm for general purpose guide processing.
     */
    private static final int GUIDE_PROCESSING_ALARM_ID = 696969696;
    /**
     * The IDs of the guides that have been notified as being restricted.
     */
    private CopyOnWriteArrayList<Integer> mNotifiedRestrictedGuideIds;
    /**
     * Set by initialize; while it is null, getInstance does not try to load restrictions.
     */
    private Context mApplicationContext;
    /**
     * The meta data loaded from the guide database.
     */
    private List<GuideMetaData> mMetaDataList;
    /**
     * The meta data contained in the above list represented as bundle.
     */
    private Bundle mMetaDataBundle;
    /**
     * The restriction mode for the open guide.
     */
    private PreviewRestrictionMode mRestrictionMode;
    /**
     * Display mode for restricted POIs in the POI list, read from the
     * "pgr_restricted_poi_list_display_mode" entry; it is VISIBLE when the entry is missing or
     * unknown.
     */
    private RestrictedPoiDisplayMode mPoiDisplayMode;
    /**
     * The restriction mode handler for the open guide.
     */
    private RestrictionModeHandler mRestrictionModeHandler;

    /**
     * Returns the shared instance, first loading restrictions for DataController's current guide
     * when a context is set and the Bundle is null or empty. With no current guide the instance
     * stays unloaded, so the getters that check loading will throw.
     */
    public static PreviewRestrictionManager getInstance() {
        if (LazyHolder.INSTANCE.mApplicationContext != null && !LazyHolder.INSTANCE.areGuideRestrictionsLoaded()) {
            final Guide currentGuide = DataController.getInstance().getCurrentGuide();
            if (currentGuide != null) {
                LazyHolder.INSTANCE.loadGuideRestrictions(currentGuide);
            }
        }
        return LazyHolder.INSTANCE;
    }

    /**
     * Must run before getInstance can load anything. Keeps only the application context, resets
     * the ids of guides already announced as restricted, and cancels any pending guide processing
     * alarm registered under this class name and action.
     */
    public void initialize(final Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Context must not be null!");
        }
        mApplicationContext = applicationContext.getApplicationContext();
        mNotifiedRestrictedGuideIds = new CopyOnWriteArrayList<>();
        AlarmScheduler.cancelAlarm(
                mApplicationContext,
                GUIDE_PROCESSING_ALARM_ID,
                new String[]{PreviewRestrictionManager.class.getName()},
                INTENT_ACTION_PROCESS_ALL_GUIDES
        );
    }

    /**
     * Blocks cloning so the singleton stays unique; CloneNotSupportedException is thrown either
     * way.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        super.clone();
        throw new CloneNotSupportedException();
    }

    /**
     * Steps run in a fixed order: meta data list, then Bundle, then the restrictable and purchased
     * checks. Either check can return early, leaving mode, display mode and handler as they were.
     * Otherwise the method picks the mode and handler and, only while the guide is not yet
     * restricted, lets the handler initialize its state from the Bundle; a true result means the
     * Bundle changed and must be persisted.
     */
    private void loadGuideRestrictions(final int guideId, final Language language) {
        final long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

        mMetaDataList = loadMetaDataList(guideId, language);
        // An empty list is logged as a non-fatal exception, with the guide's data model for
        // context, and loading continues.
        if (mMetaDataList.isEmpty()) {
            final GuideDataModel guideDataModel =
                    GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
            CrashLogger.getInstance().logException(new IllegalStateException(String.format(Locale.US,
                    "Empty metadata list for guide id %s language %s data model %s",
                    guideId,
                    language,
                    guideDataModel
            )));
        }
        mMetaDataBundle = loadMetaDataBundle(mMetaDataList, guideId, language);

        // A Bundle without "pgr_restriction_mode" makes the guide unrestrictable; the defaults
        // from newDefaultGuideMetadata always include it.
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }

        // Both modes fall back to defaults on unknown values instead of failing, so a handler is
        // always created here.
        mPoiDisplayMode = loadPoiDisplayMode(mMetaDataBundle);
        mRestrictionMode = loadRestrictionMode(mMetaDataBundle);
        mRestrictionModeHandler = loadRestrictionModeHandler(mRestrictionMode);

        // Handler initialization is skipped once the Bundle already marks the guide restricted,
        // locally or remotely.
        if (!isGuideRestricted()) {
            final boolean changed =
                    mRestrictionModeHandler.initialize(mMetaDataBundle, signedInUserId, mApplicationContext);
            if (changed) {
                updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
            }
        }
    }

    /**
     * Loads restrictions keyed by the guide's location id and its language.
     */
    public void loadGuideRestrictions(final Guide guide) {
        loadGuideRestrictions(guide.getLocationId(), guide.getLanguage());
    }

    /**
     * Acts only when the deleted guide is the one whose restrictions are loaded. For an
     * unpurchased guide the handler is told first; then all loaded state is dropped, so
     * areGuideRestrictionsLoaded returns false and the next getInstance reloads for the current
     * guide.
     */
    public void clearDeletedGuideRestrictions(final Guide deletedGuide) {
        if (!isCurrentGuide(deletedGuide)) {
            return;
        }

        if (!isGuidePurchased(mMetaDataBundle)) {
            mRestrictionModeHandler.onClearDeletedGuideRestrictions(mApplicationContext, mMetaDataBundle);
        }
        mMetaDataList = null;
        mMetaDataBundle = null;
        mRestrictionMode = null;
        mPoiDisplayMode = null;
        mRestrictionModeHandler = null;
    }

    /**
     * Reads every record for the guide and language from that guide's own database. Rejects a
     * non-positive id and a null language, and rethrows SQL failures unchecked. An empty result is
     * replaced by the defaults, so the returned list is never empty.
     */
    private List<GuideMetaData> loadMetaDataList(final int guideId, final Language language) {
        if (guideId <= 0) {
            throw new IllegalArgumentException("The guide id must be greater than 0!");
        }
        if (language == null) {
            throw new IllegalArgumentException("The language must not be null!");
        }
        try {
            final List<GuideMetaData> metaDataList = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
                    .getGuideMetaDataDao()
                    .getForGuideAndLanguage(guideId, language);

            if (metaDataList.isEmpty()) {
                return newDefaultGuideMetadata(guideId, language);
            } else {
                return metaDataList;
            }
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds three unsaved records with trip id 0 that make a guide restrictable and remotely
     * restricted: restriction mode BY_POSITION_IN_POI_LIST, POI display mode VISIBLE, and
     * "pgr_is_guide_restricted_remote" set to "1". Enum names are stored in lower case; the
     * loaders upper-case them before lookup.
     */
    public static List<GuideMetaData> newDefaultGuideMetadata(final int guideId, final Language language) {
        final List<GuideMetaData> metaDataList = new ArrayList<>();

        final GuideMetaData guideRestrictionMode = new GuideMetaData();
        guideRestrictionMode.setGuideId(guideId);
        guideRestrictionMode.setTripId(0);
        guideRestrictionMode.setLanguage(language);
        guideRestrictionMode.setKey("pgr_restriction_mode");
        guideRestrictionMode.setValue(PreviewRestrictionMode.BY_POSITION_IN_POI_LIST.name().toLowerCase(Locale.US));
        metaDataList.add(guideRestrictionMode);

        final GuideMetaData guideRestrictedPoiListDisplayMode = new GuideMetaData();
        guideRestrictedPoiListDisplayMode.setGuideId(guideId);
        guideRestrictedPoiListDisplayMode.setTripId(0);
        guideRestrictedPoiListDisplayMode.setLanguage(language);
        guideRestrictedPoiListDisplayMode.setKey("pgr_restricted_poi_list_display_mode");
        guideRestrictedPoiListDisplayMode.setValue(RestrictedPoiDisplayMode.VISIBLE.name().toLowerCase(Locale.US));
        metaDataList.add(guideRestrictedPoiListDisplayMode);

        final GuideMetaData guideRestrictedRemote = new GuideMetaData();
        guideRestrictedRemote.setGuideId(guideId);
        guideRestrictedRemote.setTripId(0);
        guideRestrictedRemote.setLanguage(language);
        guideRestrictedRemote.setKey("pgr_is_guide_restricted_remote");
        guideRestrictedRemote.setValue("1");
        metaDataList.add(guideRestrictedRemote);

        return metaDataList;
    }

    /**
     * Creates the Bundle that all queries and handlers work on: the guide id and language first,
     * then, as strings, every record whose key has the "pgr_" prefix and a non-empty value. When
     * keys repeat, the last record's value wins.
     */
    private Bundle loadMetaDataBundle(final List<GuideMetaData> metaDataList,
                                      final int guideId,
                                      final Language language
    ) {
        checkMetaDataListAndThrow(metaDataList);
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_GUIDE_ID, guideId);
        // Read back with Language.valueOf in isInstanceGuide and updateMetaDataRecords.
        bundle.putString(KEY_LANGUAGE, language.toString());

        if (metaDataList.isEmpty()) {
            return bundle;
        }
        for (final GuideMetaData metaData : metaDataList) {
            final String key = metaData.getKey();
            final String value = metaData.getValue();

            if (key.startsWith(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX)
                    && !StringUtils.isEmptyString(value)) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        TwLog.d(getClass(), "Dumping restriction bundle:\n" + StringUtils.bundleToString(bundle));
        return bundle;
    }

    /**
     * Returns a copy so callers cannot change the Bundle used for restriction checks; throws if
     * nothing is loaded.
     */
    public Bundle getMetaDataBundle() {
        checkGuideRestrictionsLoadedAndThrow();
        return (Bundle) mMetaDataBundle.clone();
    }

    public PreviewRestrictionMode getRestrictionMode() {
        checkGuideRestrictionsLoadedAndThrow();
        return mRestrictionMode;
    }

    /**
     * Each load creates a new handler through reflection on the mode's handler class.
     */
    private RestrictionModeHandler loadRestrictionModeHandler(final PreviewRestrictionMode restrictionMode) {
        return restrictionMode.newHandlerInstance();
    }

    /**
     * A missing entry becomes the text "null" through String.valueOf, so it fails the lookup like
     * any unknown name and falls back to BY_POSITION_IN_POI_LIST.
     */
    private PreviewRestrictionMode loadRestrictionMode(final Bundle metaData) {
        checkMetaDataBundleAndThrow(metaData);
        PreviewRestrictionMode mode = PreviewRestrictionMode.nullableValueOf(
                String.valueOf(metaData.getString("pgr_restriction_mode")).toUpperCase(Locale.US)
        );
        if (mode == null) {
            // If we can't detect the restriction mode, fall back to default
            mode = PreviewRestrictionMode.BY_POSITION_IN_POI_LIST;
            TwLog.w(getClass(), "Could not determine restriction mode from the guide database, falling back to: " + mode.name());
        }
        return mode;
    }

    /**
     * Uses the same path as the restriction mode: a stored "hidden" becomes "HIDDEN" and matches
     * HIDDEN, while a missing entry becomes "NULL", matches nothing and yields VISIBLE.
     */
    private RestrictedPoiDisplayMode loadPoiDisplayMode(final Bundle metaData) {
        checkMetaDataBundleAndThrow(metaData);
        RestrictedPoiDisplayMode mode = RestrictedPoiDisplayMode.nullableValueOf(
                String.valueOf(metaData.getString("pgr_restricted_poi_list_display_mode")).toUpperCase(Locale.US)
        );
        if (mode == null) {
            // If we can't detect the restricted poi list display mode, fall back to a default
            mode = RestrictedPoiDisplayMode.VISIBLE;
            TwLog.w(
                    getClass(),
                    "Could not determine restricted POI display mode from the guide database, falling back to: "
                            + mode.name()
            );
        }
        return mode;
    }

    /**
     * Writes the handler's Bundle changes back. Each "pgr_" key updates the record with the same
     * key, and keys with no record become new records; then every record in the list is passed to
     * the DAO's create. The list is changed in place, so new records stay in mMetaDataList for
     * later calls. The list must be non-empty, because the guide id comes from its first record.
     */
    private void updateMetaDataRecords(final List<GuideMetaData> metaDataList,
                                       final Bundle metaDataBundle
    ) {
        checkMetaDataListAndThrow(metaDataList);
        checkMetaDataBundleAndThrow(metaDataBundle);

        final int guideId = metaDataList.get(0).getGuideId();

        // The key set is copied so that matched keys can be removed while the original set is
        // iterated.
        final Set<String> originalMetaDataBundleKeys = metaDataBundle.keySet();
        final Set<String> unmatchedMetaDataBundleKeys = new HashSet<>(originalMetaDataBundleKeys);

        // Find updated meta data records and put them in the list of meta data records
        // Also post an event to the event bus when the guide becomes restricted locally
        for (final String metaDataBundleKey : originalMetaDataBundleKeys) {
            // The guide id, the language and any other key without the prefix are never written as
            // records.
            if (!metaDataBundleKey.startsWith(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX)) {
                unmatchedMetaDataBundleKeys.remove(metaDataBundleKey);
                continue;
            }

            // The restricted event is posted at most once per guide id between initialize calls,
            // the first time the local flag reads "1".
            if (!mNotifiedRestrictedGuideIds.contains(guideId)
                    && metaDataBundleKey.equals("pgr_is_guide_restricted_local")
                    && "1".equals(metaDataBundle.get(metaDataBundleKey))
            ) {
                mNotifiedRestrictedGuideIds.add(guideId);

                final GuideRestrictedEvent restrictedEvent = new GuideRestrictedEvent(
                        metaDataList.get(0).getGuideId(),
                        metaDataList.get(0).getTripId(),
                        metaDataList.get(0).getLanguage()
                );
                EventBus.getDefault().post(restrictedEvent);
            }
            for (final GuideMetaData metaData : metaDataList) {
                if (metaData.getKey().equals(metaDataBundleKey)) {
                    // Values go back as text through String.valueOf, so anything a handler put
                    // into the Bundle is stored in its string form.
                    metaData.setValue(String.valueOf(metaDataBundle.get(metaDataBundleKey)));
                    unmatchedMetaDataBundleKeys.remove(metaDataBundleKey);
                    break;
                }
            }
        }

        // Create new meta data records where necessary and add them to the meta data list
        for (final String metaDataKey : unmatchedMetaDataBundleKeys) {
            final GuideMetaData newMetaData = new GuideMetaData();
            newMetaData.setGuideId(metaDataBundle.getInt(KEY_GUIDE_ID));
            newMetaData.setTripId(metaDataBundle.getInt("tripId"));
            newMetaData.setLanguage(Language.valueOf(metaDataBundle.getString(KEY_LANGUAGE)));
            newMetaData.setKey(metaDataKey);
            newMetaData.setValue(String.valueOf(metaDataBundle.get(metaDataKey)));
            metaDataList.add(newMetaData);
        }

        // Update records
        for (final GuideMetaData metaData : metaDataList) {
            try {
                DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
                        .getGuideMetaDataDao()
                        .create(metaData);
            } catch (final SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void checkGuideRestrictionsLoadedAndThrow() {
        if (!areGuideRestrictionsLoaded()) {
            throw new IllegalStateException("Guide restrictions have not been loaded yet!");
        }
    }

    private static void checkMetaDataBundleAndThrow(final Bundle metaDataBundle) {
        if (metaDataBundle == null) {
            throw new IllegalArgumentException("The meta data bundle must not be empty!");
        }
    }

    private static void checkMetaDataListAndThrow(final List<GuideMetaData> metaDataList) {
        if (metaDataList == null) {
            throw new IllegalArgumentException("The meta data list must not be empty!");
        }
    }

    /**
     * Once loaded, the Bundle always holds the guide id and language, so it is non-empty. It is
     * null before loading and after clearDeletedGuideRestrictions.
     */
    public boolean areGuideRestrictionsLoaded() {
        return mMetaDataBundle != null && !mMetaDataBundle.isEmpty();
    }

    /**
     * Purchase state is read live from the current guide list for the signed-in user, not cached
     * with the other restriction state.
     */
    private static boolean isGuidePurchased(final Bundle metaDataBundle) {
        final GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        final UserAccountManager userAccountManager = UserAccountManager.getInstance();
        return guideList.isPurchased(
                metaDataBundle.getInt(KEY_GUIDE_ID),
                userAccountManager.getSignedInUserId()
        );
    }

    public boolean isGuideRestrictable() {
        return isGuideRestrictable(mMetaDataBundle);
    }

    private static boolean isGuideRestrictable(final Bundle metaData) {
        checkMetaDataBundleAndThrow(metaData);
        return metaData.containsKey("pgr_restriction_mode");
    }

    /**
     * True only when the guide id and language equal those in the loaded Bundle and the current
     * guide list belongs to the signed-in user or has user id 0. Any exception, such as a missing
     * Bundle or an unparsable language, yields false.
     */
    private boolean isInstanceGuide(final int guideId, final long signedInUserId, final Language language) {
        try {
            checkMetaDataBundleAndThrow(mMetaDataBundle);
            final int openGuideId = mMetaDataBundle.getInt(KEY_GUIDE_ID);
            final Language openLanguage = Language.valueOf(mMetaDataBundle.getString(KEY_LANGUAGE));
            final GuideList currentGuideList = GuideManager.getInstance().getCurrentGuideList();
            final long openUserId = currentGuideList.getUserId();

            return (openUserId == 0L || openUserId == signedInUserId)
                    && guideId == openGuideId
                    && language == openLanguage
                    ;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Used by clearDeletedGuideRestrictions to decide whether the loaded state belongs to the
     * deleted guide.
     */
    public boolean isCurrentGuide(final Guide guide) {
        return isInstanceGuide(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId(), guide.getLanguage());
    }

    public boolean isGuideRestricted() {
        return isGuideRestricted(mMetaDataBundle);
    }

    /**
     * A guide is restricted when it is not a MINI product, is not purchased, and either flag is
     * "1". The remote flag defaults to "1" when absent, so a Bundle with no flags counts as
     * restricted, while one with remote "0" and no local flag does not. Throws when the current
     * guide list has no data model for the id.
     */
    private static boolean isGuideRestricted(final Bundle metaData) {
        checkMetaDataBundleAndThrow(metaData);

        // We cannot restrict mini guides.
        final int guideId = metaData.getInt(KEY_GUIDE_ID);
        final GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        final GuideDataModel guideDataModel = guideList.getGuideDataModel(guideId);

        if (guideDataModel == null) {
            throw new IllegalStateException("Null guide data model for guideId " + guideId
                    + " and guide list " + guideList.getImmutableMyGuidesList());
        }

        return guideDataModel.getProductType() != GuideProductType.MINI
                && !isGuidePurchased(metaData)
                && ("1".equals(metaData.getString("pgr_is_guide_restricted_local"))
                || "1".equals(metaData.getString("pgr_is_guide_restricted_remote", "1")));
    }

    public RestrictedPoiDisplayMode getRestrictedPoiDisplayMode() {
        checkGuideRestrictionsLoadedAndThrow();
        return mPoiDisplayMode;
    }

    /**
     * Parses the stored limit; a missing or unparsable value returns Integer.MAX_VALUE, meaning no
     * limit. For example, "250" gives 250, while "abc" is logged and gives Integer.MAX_VALUE.
     */
    public int getIntroductionTextCharacterLimit() {
        checkGuideRestrictionsLoadedAndThrow();

        final String limitString = mMetaDataBundle.getString("pgr_restricted_introduction_text_character_count");
        if (limitString != null) {
            try {
                return Integer.valueOf(limitString);
            } catch (final NumberFormatException e) {
                TwLog.e(
                        getClass(),
                        "Can't parse introduction text character limit as integer: " + limitString
                );
            }
        }

        // Return "unlimited" as fallback
        return Integer.MAX_VALUE;
    }

    /**
     * Uses the same parsing and Integer.MAX_VALUE fallback as the introduction limit, for the
     * essentials text entry.
     */
    public int getEssentialsTextCharacterLimit() {
        checkGuideRestrictionsLoadedAndThrow();

        final String limitString = mMetaDataBundle.getString("pgr_restricted_essentials_text_character_count");
        if (limitString != null) {
            try {
                return Integer.valueOf(limitString);
            } catch (final NumberFormatException e) {
                TwLog.e(
                        getClass(),
                        "Can't parse essentials text character limit as integer: " + limitString
                );
            }
        }

        // Return "unlimited" as fallback
        return Integer.MAX_VALUE;
    }

    //
    // Guide Restriction handlers
    //

    public void onResume() {
        // Each callback does nothing for purchased or unrestrictable guides. Otherwise the handler
        // updates the Bundle for the event and, when it returns true, the changes are persisted
        // through updateMetaDataRecords.
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        final boolean changed = mRestrictionModeHandler.onResume(mMetaDataBundle);
        if (changed) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    public void onPause() {
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        // Same guard and persist pattern as onResume.
        final boolean changed = mRestrictionModeHandler.onPause(mMetaDataBundle);
        if (changed) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    public void onGuideOpened() {
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        // The handler sees the guide opening and may change its state in the Bundle; the change is
        // stored only when it returns true.
        final boolean changed = mRestrictionModeHandler.onGuideOpened(mMetaDataBundle);
        if (changed) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    public void onGuideClosed() {
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        final boolean changed = mRestrictionModeHandler.onGuideClosed(mMetaDataBundle);
        if (changed) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    public void onPoiDetailViewed() {
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        // POI detail views go through the same guard, handler call and persist step as the other
        // callbacks.
        final boolean changed = mRestrictionModeHandler.onPoiDetailViewed(mMetaDataBundle);
        if (changed) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    /**
     * Lazy instantiation to enable singleton access in a thread-safe manner without
     * unnecessary synchronization. Object instantiation is delayed until the getInstance()
     * method is first called. The class loading mechanism guarantees thread safety.
     */
    private static class LazyHolder {
        /**
         * The instance stores only the application context obtained in initialize.
         */
        @SuppressLint("StaticFieldLeak")
        private static final PreviewRestrictionManager INSTANCE = new PreviewRestrictionManager();
    }
}

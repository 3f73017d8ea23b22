package com.garsavex.migration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garsavex.DataController;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.helpers.UserSharedPreferences;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the pending data migrations, each once, and records the performed ones in the user's preferences.
 */
public class MigrationManager {

    /**
     * Maps migration UUIDs to the integer IDs they were recorded under before, so an old record
     * still counts as done. For example, GUIDE_SYNC_MODEL_MIGRATION was recorded as 3.
     */
    private static final Map<String, Integer> LEGACY_ID_MAP = CollectionUtils.hashMapOf(
            TwPair.of("859fa2cd-4971-4dee-a2b0-fd79ebed8fba", 1),
            TwPair.of("d63e8e9c-3bed-41ef-b572-cb3a2bff0932", 2),
            TwPair.of("da892f17-ac64-499e-beb0-798814b5494a", 3),
            TwPair.of("6805041e-6878-4b62-b408-0ec9b26c45ce", 4),
            TwPair.of("a7301caf-38d0-4017-ae01-7079089e9647", 7),
            TwPair.of("cc448bde-1aa6-4876-b9cf-0dc423ec6b7a", 15),
            TwPair.of("5ff330bf-0487-479f-badf-02f95d2e556b", 16),
            TwPair.of("68ff6580-be40-4f1e-b539-63037a04814f", 18)
    );

    /**
     * The application context to execute the migrations with.
     */
    private Context mApplicationContext;

    private MigrationManager() {}

    /**
     * @return the singleton instance of the {@link MigrationManager}; {@link #initialize(Context)} must be
     * called before {@link #migrate()}
     */
    public static MigrationManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Initializes this {@link MigrationManager} with the application {@link Context}.
     *
     * @param context a valid context, must not be <code>null</code>.
     */
    public void initialize(final Context context) {
        this.mApplicationContext = context.getApplicationContext();
    }

    /**
     * Performs any needed {@link Migration}.
     *
     * @throws UnrecovarableMigrationException if any Migration fails with this exception type.
     *                                         Other failures are logged and retried on next start.
     */
    public void migrate() throws UnrecovarableMigrationException {
        if (mApplicationContext == null) {
            throw new IllegalStateException("Must call initialize before migrating!");
        }
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // Runs in enum order, so a new migration goes at the end and later ones can rely on
        // earlier ones.
        for (final Migration migration : Migration.values()) {
            Integer legacyId = LEGACY_ID_MAP.get(migration.id);
            if ((legacyId != null && preferences.isMigrationPerformed(legacyId.intValue()))
                    || preferences.isMigrationPerformed(migration.id)) {
                TwLog.i(MigrationManager.class, migration + " already performed, skipping...");
                continue;
            }
            try {
                final long start = System.currentTimeMillis();
                migration.newHandler().migrate(mApplicationContext, uiHandler);
                // Recorded only on success, under the UUID; a failed migration runs again on next
                // start.
                preferences.setMigrationPerformed(migration.id);
                TwLog.i(MigrationManager.class, migration + " successfully performed in " + (System.currentTimeMillis() - start) + " milliseconds.");
            } catch (final UnrecovarableMigrationException fatalFailEx) {
                // A fatal failure stops the loop, and later migrations are not attempted.
                throw fatalFailEx;
            } catch (final Exception ex) {
                TwLog.e(MigrationManager.class, "Failed to perform " + migration + ". Continuing execution and will try again on next app start.", ex);
            }
        }
    }

    /**
     * @return <code>true</code> if there is any pending {@link Migration}
     */
    public static boolean hasPendingMigrations() {
        // A mapped ID counts as done under either record, as in migrate().
        for (final Migration migration : Migration.values()) {
            UserSharedPreferences preferences = UserSharedPreferences.get();
            Integer legacyId = LEGACY_ID_MAP.get(migration.id);
            if ((legacyId == null || !preferences.isMigrationPerformed(legacyId.intValue()))
                    && !preferences.isMigrationPerformed(migration.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Interface which exposes the migration code.
     */
    interface MigrationHandler {

        /**
         * The code required to perform the migration.
         *
         * @param context   the application context
         * @param uiHandler the UI post handler
         * @throws Exception on failure; unless it is an {@link UnrecovarableMigrationException}, it is
         *                   logged and the migration is attempted again on next start.
         */
        void migrate(@NotNull Context context, @NotNull Handler uiHandler) throws Exception;
    }

    /**
     * Enumeration of database migrations.
     */
    private enum Migration {
        /**
         * The UUIDs are the stored records of completion; changing one makes that migration run
         * again.
         */
        TRIP_PLANNER_TO_PLACE_LIST_MIGRATION("859fa2cd-4971-4dee-a2b0-fd79ebed8fba", TripPlannerToPlaceListMigrationHandler.class),
        USER_MODEL_MIGRATION("d63e8e9c-3bed-41ef-b572-cb3a2bff0932", UserModelMigrationHandler.class),
        GUIDE_SYNC_MODEL_MIGRATION("da892f17-ac64-499e-beb0-798814b5494a", GuideSyncModelMigrationHandler.class),
        DATABASE_DATE_MILLISECONDS_TO_SECONDS_MIGRATION("6805041e-6878-4b62-b408-0ec9b26c45ce", DatabaseDateMillisecondsToSecondsMigrationHandler.class),
        /**
         * Same handler as the previous entry under a new ID, so that conversion runs a second time
         * on devices that already did it.
         */
        DATABASE_DATE_MILLISECONDS_TO_SECONDS_MIGRATION_2("a7301caf-38d0-4017-ae01-7079089e9647", DatabaseDateMillisecondsToSecondsMigrationHandler.class),
        PRE_FILL_LOCATION_TYPES_AND_LOCATION_TYPE_GROUPS_MIGRATION("cc448bde-1aa6-4876-b9cf-0dc423ec6b7a", PreFillLocationTypeAndLocationTypeGroupMigrationHandler.class),
        INVALID_CATEGORY_SUB_ID_MIGRATION("5ff330bf-0487-479f-badf-02f95d2e556b", InvalidCategorySubIdMigrationHandler.class),
        GUIDE_DB_SPLIT_MIGRATION("2516055f-7657-4521-9df6-a3f544dff7f6", GuideDbSplitMigrationHandler.class),
        TRIP_PLANNER_2_DATA_MIGRATION("94f71ce6-5ab3-4041-9e1f-c0bb05a64c6f", TripPlannerDataMigrationHandler.class),
        MAP_ENTRIES_TO_CORE_DB_MIGRATION("3cb456cf-ff58-483a-b1ac-32de5ce7b7e4", MapEntriesToCoreDbMigration.class),
        LOCATION_FACT_FILTERABLE_PREFILL("9ee7d3cb-585e-4dc0-89b6-9a1d45fd8109", LocationFactFilterablePrefillHandler.class),
        MAPS_AND_IMAGES_STORAGE_MIGRATION_HANDLER("de76cc0f-eab4-4f80-805c-833d5eb81d35", MapsAndImagesStorageMigrationHandler.class),
        MEDIA_ID_FOR_USER_POI_PHOTOS_MIGRATION("26f82094-1737-4379-acf2-41f50688ff01", MediaIdForUserPoiPhotosMigrationHandler.class),
        ZENTATEC_FAILED_VERSION_PINNING_20180605_MIGRATION_HANDLER("d9819706-1836-4aee-9268-8a41e31876ea", ZentatecFailedVersionPinning20180605MigrationHandler.class);

        /**
         * The UUID string identifying the {@link Migration}.
         */
        final String id;

        /**
         * The {@link Class} of the {@link MigrationHandler} to instantiate.
         */
        private final Class<? extends MigrationHandler> handlerClass;

        Migration(final String id, final Class<? extends MigrationHandler> handlerClass) {
            this.id = id;
            this.handlerClass = handlerClass;
        }

        /**
         * @return a new instance of the handler class.
         * @throws Exception if the handler class cannot be instantiated
         */
        public MigrationHandler newHandler() throws Exception {
            // Handlers need a public no-argument constructor; a new instance is made for every
            // run.
            return handlerClass.newInstance();
        }
    }

    /**
     * Holds the lazily created singleton.
     */
    private static final class LazyHolder {

        /**
         * The singleton instance, which keeps the application context.
         */
        @SuppressLint("StaticFieldLeak")
        private static final MigrationManager INSTANCE = new MigrationManager();
    }
}

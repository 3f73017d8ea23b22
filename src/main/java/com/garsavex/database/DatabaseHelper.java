/*
 * Opens one SQLite database file of a given DatabaseType through OrmLite. When the file is missing
 * from app storage, a prebuilt asset is copied in first. On each writable open, paired SQL checks
 * and repair statements read from string-array resources are run. getWritableDatabase and
 * getReadableDatabase do the asset copy before the underlying open, and onOpen triggers the
 * checks; the copy and the check pass both synchronize on the helper instance. Typed DAO
 * accessors, transaction wrapping, size reporting, backup copying and deletion of the file with
 * its -wal, -shm and -journal companions are built on top of that.
 */
package com.garsavex.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.ChapterDao;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.dao.DistinctChildCategoryDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.database.dao.FacilityTypeDao;
import com.garsavex.database.dao.FacilityTypeGroupDao;
import com.garsavex.database.dao.FactDao;
import com.garsavex.database.dao.FavoritePlacesChapterDao;
import com.garsavex.database.dao.FlatLocationHierarchyDao;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.dao.GuideLocationDao;
import com.garsavex.database.dao.GuideMetaDataDao;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.HardFactValueDao;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.database.dao.LocationFactFilterableDao;
import com.garsavex.database.dao.LocationMapEntryDao;
import com.garsavex.database.dao.LocationMapGuideMappingDao;
import com.garsavex.database.dao.LocationMediaDao;
import com.garsavex.database.dao.LocationPathDao;
import com.garsavex.database.dao.LocationTypeDao;
import com.garsavex.database.dao.LocationTypeGroupDao;
import com.garsavex.database.dao.PhrasebookEntryDao;
import com.garsavex.database.dao.PhrasebookUrlDao;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.database.dao.PoiListChapterDao;
import com.garsavex.database.dao.PoiListDao;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.database.dao.ServerSideChapterFilterDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.database.dao.TourDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.models.CategoryLocationMapping;
import com.garsavex.models.Chapter;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.ExchangeRates;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Fact;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.FlatLocationHierarchy;
import com.garsavex.models.FollowedUsers;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.HardFactValue;
import com.garsavex.models.Location;
import com.garsavex.models.LocationFactFilterable;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.LocationPathRow;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeGroup;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.PhrasebookEntry;
import com.garsavex.models.PhrasebookUrl;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PoiList;
import com.garsavex.models.PoiListChapter;
import com.garsavex.models.PoiListItem;
import com.garsavex.models.Review;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideChapterFilter;
import com.garsavex.models.Texts;
import com.garsavex.models.Tour;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Handles database connections and provides the DAOs used to perform database actions depending on the database type.
 * <p/>
 * The database file is copied from the app assets on first access; on every writable open the
 * on-connect checks for the database type are run and the matching fixes are executed for failed checks.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
  /**
   * A check query puts this marker in the first column of its first row to report that its fix
   * must run; any other value, or no row at all, counts as passing.
   */
  private static final String CONNECTION_CHECK_FAILED = "TW_DB_CHECK_FAILED";
  /**
   * Schema version handed to the open helper; onUpgrade is empty, so raising it alone changes no
   * tables.
   */
  private static final int DB_VERSION = 1;
  //Transactions are not used on Sony devices running Android 4.1 (API 16)
  private static final boolean TRANSACTIONS_SUPPORTED = TextUtils.isEmpty(Build.MANUFACTURER) || !(
      Build.MANUFACTURER.toLowerCase(Locale.US).contains("Sony".toLowerCase(Locale.US))
          && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN);
  /**
   * Separator between statements inside one fix string: connectionChecks splits on it, so
   * "A===STMT_DELIMITER===B" runs A and then B.
   */
  public static final String STMT_DELIMITER = "===STMT_DELIMITER===";

  /**
   * Chooses the asset to copy and the checks and fixes to run.
   */
  private final DatabaseType databaseType;
  /**
   * Built from the same application context and type as the context handed to the superclass; used
   * here for path lookups, resources and assets.
   */
  private final Context databaseContext;
  /**
   * Handler used to show messages on the main thread
   */
  private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

  /**
   * Package-private, so only code in this package creates helpers; dbName is the file name
   * resolved through DatabaseContext.
   */
  DatabaseHelper(Context context, DatabaseType type, String dbName) {
    super(new DatabaseContext(context.getApplicationContext(), type), dbName, null, DB_VERSION);
    this.databaseContext = new DatabaseContext(context.getApplicationContext(), type);
    this.databaseType = type;
  }


  /**
   * Removes the main database file and its -wal, -shm and -journal companions, then drops this
   * helper from DBHelperFactory. The result reports only whether the main file was deleted;
   * results of the companion deletions are ignored. Failures to open or close are logged and do
   * not stop the deletion.
   */
  public boolean deleteDatabase() {
    String dbPath = databaseContext.getDatabasePath(getDatabaseName()).getAbsolutePath();
    SQLiteDatabase db = null;
    // A handle is obtained first so it can be closed explicitly below; this goes through the
    // override, so it may copy the asset and run the checks.
    try {
      db = getWritableDatabase();
    } catch (Exception e) {
      TwLog.w(getClass(), "Error while attempting to obtain database instance for deletion: " + dbPath, e);
    }
    try {
      // The helper and the handle are closed before files are removed, so no connection still
      // holds them open.
      close();
      if (db != null) {
        db.close();
      }
    } catch (Exception e) {
      TwLog.w(
          getClass(),
          "Error while attempting to close database before deletion" + dbPath + ". Trying to delete file anyway...",
          e);
    }

    boolean result = databaseContext.deleteDatabase(dbPath);
    StorageHelper.deleteFileOrDir(new File(dbPath + "-wal"));
    StorageHelper.deleteFileOrDir(new File(dbPath + "-shm"));
    StorageHelper.deleteFileOrDir(new File(dbPath + "-journal"));
    DBHelperFactory.removeHelper(this);

    return result;
  }

  /**
   * File.length returns 0 for a missing file, so absent companions add nothing: a 4096-byte main
   * file with no -wal, -shm or -journal gives 4096.
   */
  public long getDatabaseSizeBytes() {
    File dbFile = databaseContext.getDatabasePath(getDatabaseName());
    String dbPath = dbFile.getAbsolutePath();
    File dbWalFile = new File(dbPath + "-wal");
    File dbShmFile = new File(dbPath + "-shm");
    File dbJournalFile = new File(dbPath + "-journal");
    return dbFile.length() + dbWalFile.length() + dbShmFile.length() + dbJournalFile.length();
  }

  /**
   * Copies the database into destDir under the same file names. The main file is always copied,
   * and each companion only when it exists, so pending WAL or journal content travels with it. I/O
   * failures propagate as IOException.
   */
  public void copyDatabase(File destDir) throws IOException {
    File dbFile = databaseContext.getDatabasePath(getDatabaseName());
    String dbPath = dbFile.getAbsolutePath();
    File dbWalFile = new File(dbPath + "-wal");
    File dbShmFile = new File(dbPath + "-shm");
    File dbJournalFile = new File(dbPath + "-journal");

    StorageHelper.copyFile(dbFile, new File(destDir, dbFile.getName()));
    if (dbWalFile.exists()) {
      StorageHelper.copyFile(dbWalFile, new File(destDir, dbWalFile.getName()));
    }
    if (dbShmFile.exists()) {
      StorageHelper.copyFile(dbShmFile, new File(destDir, dbShmFile.getName()));
    }
    if (dbJournalFile.exists()) {
      StorageHelper.copyFile(dbJournalFile, new File(destDir, dbJournalFile.getName()));
    }
  }

  public Context getDatabaseContext() {
    return databaseContext;
  }

  /**
   * Always ends in CloneNotSupportedException, whether super.clone throws it itself or returns.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    super.clone();
    throw new CloneNotSupportedException("This is a singleton class and does not support cloning");
  }

  /**
   * Only logs; no schema is created here, and the tables are whatever the copied asset file holds.
   */
  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
    TwLog.d(getClass(), "DatabaseHelper onCreate, thread: " + Thread.currentThread());
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    //checks on db open
    if (!db.isReadOnly()) {
      // Fixes write to the database, so a read-only open skips the checks entirely.
      connectionChecks(db);
    }
  }

  /**
   * Empty; repairs happen through connectionChecks on each writable open rather than through
   * version upgrades.
   */
  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {
  }


  //make sure the database is copied from the assets before opening it
  @Override
  public SQLiteDatabase getWritableDatabase() {
    copyDatabaseFromAssetsIfNeeded();
    return super.getWritableDatabase();
  }

  //make sure the database is copied from the assets before opening it
  @Override
  public SQLiteDatabase getReadableDatabase() {
    copyDatabaseFromAssetsIfNeeded();
    return super.getReadableDatabase();
  }


  /**
   * Synchronized on the helper, the same monitor connectionChecks uses, so two threads cannot copy
   * at once or copy while checks run. File existence is the only test, so an existing file is kept
   * whatever it contains. Exceptions are logged to CrashLogger and rethrown unchanged; rethrowing
   * the caught Exception needs no throws clause because copyDatabaseFromAssets declares no checked
   * exception.
   */
  public synchronized void copyDatabaseFromAssetsIfNeeded() {
    File destFile = databaseContext.getDatabasePath(getDatabaseName());
    //already present in app storage
    if (destFile.exists()) {
      TwLog.i(getClass(), "DB " + getDatabaseName() + " already present in app storage.");
    } else {
      try {
        copyDatabaseFromAssets(databaseType, destFile);
      } catch (Exception e) {
        CrashLogger.getInstance().logException(e);
        throw e;
      }
    }
  }

  /**
   * For each failing check, executes the fix at the same index. The loop runs fixes.size() times
   * and reads checks by that index, so the two lists must line up and checks may not be shorter.
   * The start event is posted before the first fix and the finished event after the loop, both
   * only when some fix ran. An exception from a fix statement is not caught and leaves onOpen.
   */
  private SQLiteDatabase connectionChecks(SQLiteDatabase db) {
    synchronized (this) {
      TwPair<List<String>, List<String>> checksAndFixes = getChecksAndFixes();
      List<String> checks = checksAndFixes.first;
      List<String> fixes = checksAndFixes.second;

      TimedLogger tLog = new TimedLogger(getClass())
          .message("Starting checks on DB "
              + databaseContext.getDatabasePath(getDatabaseName()) + "...");

      boolean connectionFixed = false;
      boolean connectionBroken = false;
      Cursor cursor;
      // Example: with checks [c0, c1] and fixes [f0, f1], if only c1 returns the marker, only f1
      // runs and each startup event is posted once.
      int checkSize = fixes.size();
      for (int i = 0; i < checkSize; i++) {
        try {
          cursor = db.rawQuery(checks.get(i), null);
          // Reassigned on every pass, so one failed check does not mark later checks as failed.
          connectionBroken = cursor.moveToFirst() && CONNECTION_CHECK_FAILED.equals(cursor.getString(0));
          try {
            cursor.close();
          } catch (Exception e) {
            // A close failure is only printed; the check result already read stands.
            e.printStackTrace();
          }
        } catch (Exception e) {
          // A check that cannot run, for example because a table it queries is missing, counts as
          // failed so its fix runs.
          connectionBroken = true;
          e.printStackTrace();
        }
        if (connectionBroken) {
          tLog.message("Connect check failed: " + checks.get(i));
          // connectionFixed records that the start event went out, so it is posted once even when
          // several checks fail.
          if (!connectionFixed) {
            connectionFixed = true;
            EventBus.getDefault().post(Main.StartupEvent.MESSAGE_STARTUP_DATABASE_INITIALIZATION_START);
          }
          String[] statements = fixes.get(i).split(DatabaseHelper.STMT_DELIMITER);
          for (String statement : statements) {
            tLog.message("Executing connect fix: '" + statement + "'");
            // execSQL runs a single statement per call, which is why fix strings are split first;
            // errors here are not caught.
            db.execSQL(statement);
          }
        }
      }
      tLog.total("Completed connect checks & fixes on DB " + databaseContext.getDatabasePath(getDatabaseName()));

      if (connectionFixed) {
        EventBus.getDefault().post(Main.StartupEvent.MESSAGE_STARTUP_DATABASE_INITIALIZATION_FINISHED);
      }
    }
    return db;
  }

  /**
   * An IOException is always turned into a RuntimeException carrying the destination path, whether
   * the device is 64-bit, and read/write access for each files directory from StorageManager.
   */
  private void copyDatabaseFromAssets(DatabaseType type, File destFile) {
    TwLog.i(getClass(), "Copying database to: " + destFile);
    try {
      StorageHelper.copyAsset(databaseContext, destFile, type.getAssetFileName());
    } catch (IOException e) {
      // Out-of-space is recognised from the message text; the toast goes through
      // mMainThreadHandler so it is shown on the main thread whichever thread does the copy.
      if (e.getMessage().contains("ENOSPC")) {
        mMainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(databaseContext, R.string.service_download_no_space_left, Toast.LENGTH_LONG).show();
          }
        });
      }

      List<File> allFiles = StorageManager.getInstance().getAllFilesDirs();
      StringBuilder miscInfo = new StringBuilder();
      for (File file : allFiles) {
        if (file == null) {
          continue;
        }

        miscInfo.append('\n').append(file.getAbsolutePath()).append(": Can write=")
                .append(file.canWrite()).append(": Can read=").append(file.canRead());
      }
      throw new RuntimeException(
          "Copying of database from assets failed! Is x64: " + DeviceInfo.IS_64_BIT + "\nDatabase path: " +
          destFile.getAbsolutePath() + "\nAvailable files dirs: " + miscInfo.toString(), e);
    }
  }

  /**
   * Runs callable through the static variant, using the connection source taken from the Location
   * DAO.
   */
  public <T> T doInTransactionIfSupported(Callable<T> callable) throws SQLException {
    return doInTransactionIfSupported(callable, getLocationDao().getConnectionSource());
  }

  /**
   * When TRANSACTIONS_SUPPORTED is true, TransactionManager runs callable in a transaction that
   * commits on return and rolls back on exception. Otherwise callable runs directly with no
   * rollback, so writes made before a failure stay in place. Any exception, even an SQLException,
   * is then wrapped in a new SQLException.
   */
  public static <T> T doInTransactionIfSupported(Callable<T> callable, final ConnectionSource connectionSource) throws SQLException {
    if (TRANSACTIONS_SUPPORTED) {
      return TransactionManager.callInTransaction(connectionSource, callable);
    } else {
      try {
        return callable.call();
      } catch (Exception e) {
        throw new SQLException(e);
      }
    }


  }

  /**
   * Each accessor below returns OrmLite's DAO for one model class. The specific DAO return types
   * depend on the DAO class configured for that model, since getDao's generic result is assigned
   * here without a runtime check. A Void id type means the DAO has no typed id for lookups.
   */
  public FactDao getFactDao() throws SQLException {
    return getDao(Fact.class);
  }

  public ChapterDao getChapterDao() throws SQLException {
    return getDao(Chapter.class);
  }

  public Dao<ExchangeRates, Void> getExchangeRatesDao() throws SQLException {
    return getDao(ExchangeRates.class);
  }

  public Dao<FollowedUsers, Void> getFollowedUsersDao() throws SQLException {
    return getDao(FollowedUsers.class);
  }
  public GuideMetaDataDao getGuideMetaDataDao() throws SQLException {
    return getDao(GuideMetaData.class);
  }

  public TextsDao getTextsDao() throws SQLException {
    return getDao(Texts.class);
  }

  public Dao<Review, Void> getReviewDao() throws SQLException {
    return getDao(Review.class);
  }

  public LocationMediaDao getLocationMediaDao() throws SQLException {
    return getDao(LocationMedia.class);
  }

  public LocationMapEntryDao getLocationMapEntryDao() throws SQLException {
    return getDao(LocationMapEntry.class);
  }

  public Dao<MapBoundaries, Void> getMapBoundariesDao() throws SQLException {
    return getDao(MapBoundaries.class);
  }

  public LocationMapGuideMappingDao getLocationMapGuideMappingDao() throws SQLException {
    return getDao(LocationMapGuideMapping.class);
  }

  public PoiListDao getPoiListDao() throws SQLException {
    return getDao(PoiList.class);
  }

  public Dao<PoiListItem, Integer> getPoiListItemDao() throws SQLException {
    return getDao(PoiListItem.class);
  }

  public TourDao getTourDao() throws SQLException {
    return getDao(Tour.class);
  }

  public LocationDao getLocationDao() throws SQLException {
    return getDao(Location.class);
  }

  public FacilityDao getFacilityDao() throws SQLException {
    return getDao(Facility.class);
  }

  public FacilityTypeDao getFacilityTypeDao() throws SQLException {
    return getDao(FacilityType.class);
  }

  public FacilityTypeGroupDao getFacilityTypeGroupDao() throws SQLException {
    return getDao(FacilityTypeGroup.class);
  }
  public PlaceListDao getPlaceListDao() throws SQLException {
    return getDao(PlaceList.class);
  }

  public PlaceListDataDao getPlaceListDataDao() throws SQLException {
    return getDao(PlaceListData.class);
  }

  public PlaceListItemDao getPlaceListItemDao() throws SQLException {
    return getDao(PlaceListItem.class);
  }

  public PlaceListItemDataDao getPlaceListItemDataDao() throws SQLException {
    return getDao(PlaceListItemData.class);
  }

  public PlaceListToPlaceListItemDao getPlaceListToPlaceListItemDao() throws SQLException {
    return getDao(PlaceListToPlaceListItem.class);
  }

  public CategoryLocationMappingDao getCategoryLocationMappingDao() throws SQLException {
    return getDao(CategoryLocationMapping.class);
  }

  public GuidePurchaseStateDao getGuidePurchaseStateDao() throws SQLException {
    return getDao(GuidePurchaseState.class);
  }

  public ServerSideChapterDao getServerSideChapterDao() throws SQLException {
    return getDao(ServerSideChapter.class);
  }

  public ServerSideChapterFilterDao getServerSideChapterFilterDao() throws SQLException {
    return getDao(ServerSideChapterFilter.class);
  }

  public FlatLocationHierarchyDao getFlatLocationHierarchyDao() throws SQLException {
    return getDao(FlatLocationHierarchy.class);
  }

  public GuideDao getGuideDao() throws SQLException {
    return getDao(Guide.class);
  }

  public GuideLocationDao getGuideLocationDao() throws SQLException {
    return getDao(GuideLocation.class);
  }

  public FavoritePlacesChapterDao getFavoritePlacesChapterDao() throws SQLException {
    return getDao(FavoritePlacesChapter.class);
  }

  public DistinctChildCategoryDao getDistinctChildCategoryDao() throws SQLException {
    return getDao(DistinctChildCategory.class);
  }

  public PoiListChapterDao getPoiListChapterDao() throws SQLException {
    return getDao(PoiListChapter.class);
  }

  public HardFactValueDao getHardfactValueDao() throws SQLException {
    return getDao(HardFactValue.class);
  }

  public CloudGuideDao getCloudGuideDao() throws SQLException {
    return getDao(CloudGuide.class);
  }

  public CloudGuideLanguageDao getCloudGuideLanguageDao() throws SQLException {
    return getDao(CloudGuideLanguage.class);
  }

  public LocationTypeDao getLocationTypeDao() throws SQLException {
    return getDao(LocationType.class);
  }

  public LocationTypeGroupDao getLocationTypeGroupDao() throws SQLException {
    return getDao(LocationTypeGroup.class);
  }

  public LocationPathDao getLocationPathDao() throws SQLException {
    return getDao(LocationPathRow.class);
  }

  public LocationFactFilterableDao getLocationFactFilterableDao() throws SQLException{
    return getDao(LocationFactFilterable.class);
  }

  public PhrasebookEntryDao getPhrasebookEntryDao() throws SQLException {
    return getDao(PhrasebookEntry.class);
  }

  public PhrasebookUrlDao getPhrasebookUrlDao() throws SQLException {
    return getDao(PhrasebookUrl.class);
  }

  public DatabaseType getDatabaseType() {
    return databaseType;
  }

  /**
   * Reads the check and fix lists for this helper's type from string-array resources; each pair
   * comes from matching resources so entries line up by index.
   */
  private TwPair<List<String>, List<String>> getChecksAndFixes() {

    // A GUIDES helper whose name is the pattern with an empty suffix ("guidedata%s.sqlite"
    // formatted with "" gives "guidedata.sqlite") gets the core, guides and facilities lists
    // joined in that order. Fixes are joined in the same order so indices still match; any other
    // GUIDES name gets only the guides lists.
    if (databaseType == DatabaseType.GUIDES && getDatabaseName().equals(String.format(databaseType.getFileNamePattern(), ""))) {
      return TwPair.of(
          CollectionUtils.join(
              Arrays.asList(databaseContext.getResources().getStringArray(R.array.core_db_on_connect_checks)),
              Arrays.asList(databaseContext.getResources().getStringArray(R.array.guides_db_on_connect_checks)),
              Arrays.asList(databaseContext.getResources().getStringArray(R.array.facilities_db_on_connect_checks))
          ),
          CollectionUtils.join(
              Arrays.asList(databaseContext.getResources().getStringArray(R.array.core_db_on_connect_fixes)),
              Arrays.asList(databaseContext.getResources().getStringArray(R.array.guides_db_on_connect_fixes)),
              Arrays.asList(databaseContext.getResources().getStringArray(R.array.facilities_db_on_connect_fixes))
          ));
    }

    switch (databaseType) {
      case CORE:
        return TwPair.of(
            Arrays.asList(databaseContext.getResources().getStringArray(R.array.core_db_on_connect_checks)),
            Arrays.asList(databaseContext.getResources().getStringArray(R.array.core_db_on_connect_fixes)));
      case GUIDES:
        return TwPair.of(
            Arrays.asList(databaseContext.getResources().getStringArray(R.array.guides_db_on_connect_checks)),
            Arrays.asList(databaseContext.getResources().getStringArray(R.array.guides_db_on_connect_fixes)));
      case FACILITIES:
        return TwPair.of(
            Arrays.asList(databaseContext.getResources().getStringArray(R.array.facilities_db_on_connect_checks)),
            Arrays.asList(databaseContext.getResources().getStringArray(R.array.facilities_db_on_connect_fixes)));
      case PHRASEBOOK:
        return TwPair.of(
            Arrays.asList(databaseContext.getResources().getStringArray(R.array.phrasebook_db_on_connect_checks)),
            Arrays.asList(databaseContext.getResources().getStringArray(R.array.phrasebook_db_on_connect_fixes)));
    }
    // Reached only for a type with no case above; empty lists make connectionChecks run nothing.
    return TwPair.of(Collections.<String>emptyList(), Collections.<String>emptyList());
  }

}

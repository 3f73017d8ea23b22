/*
 * Downloads and installs a guide's main database, then runs follow-up work that depends on the
 * mode. performTaskWork calls addGuide, which fetches the cover photo, requests the database and
 * streams it to a temp file with progress. It then replaces the old database, records the download
 * in GuideManager, and runs the mode-dependent setup: preview metadata, trip planner lists,
 * gallery prefetch, restrictions and reminders. Finally it deletes user POI photos that the server
 * now holds, runs the phrasebook download inline and posts a sticky GuideUpdatedEvent. Failures in
 * photo cleanup and the phrasebook step are only logged, but any other exception makes the task
 * report failure.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.background.Mode;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.dao.GuideMetaDataDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.ClearImageCacheTask;
import com.garsavex.image.GalleryImagePrefetcher;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.LocationMedia;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.api.GuideDownloadRequest;
import com.garsavex.network.api.GuideDownloadResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DownloadGuideTask extends AbstractGuideTask {

    /**
     * The same Guide object passed to the superclass constructor, so it and the inherited mGuide
     * refer to one guide.
     */
    private Guide mCurrentGuide;

    /**
     * Set once in the constructor to the shared NetworkManager instance and used for the single
     * database request.
     */
    private NetworkManagerInterface mNetworkManager;

    /**
     * Selects which follow-up steps run after the database is installed.
     */
    private Mode mCurrentMode;

    /**
     * Maps stream messages onto a 0–100 scale on the main looper. Message what 3 passes arg1
     * through unchanged, while what 4 yields 50 + arg1 / 2, so arg1 = 0 gives 50 and arg1 = 100
     * gives 100. Only 3 is handed to the stream writer in this class.
     */
    private final Handler mProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    updateGuideProgress(msg.arg1);
                    break;
                case 4:
                    updateGuideProgress(50 + msg.arg1 / 2);
                    break;
            }
        }
    };

    public DownloadGuideTask(Guide currentGuide, Context c, Mode mode) {
        super(currentGuide, c);
        mCurrentGuide = currentGuide;
        mCurrentMode = mode;
        mNetworkManager = NetworkManager.getInstance();
    }


    @Override
    public Handler getProgressHandler() {
        return mProgressHandler;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.GUIDE_DOWNLOAD_INSTALL;
    }


    @Override
    public AbstractGuideTask performTaskWork() {
        // The boolean result of addGuide is dropped here because addGuide records the outcome
        // itself through setSuccess.
        addGuide(mCurrentGuide, mCurrentMode);
        return this;
    }


    private void updateGuideProgress(int progress) {
        TwLog.d(getClass(), "updateGuideProgress: " + progress);
        setProgress(progress);
        postProgress();
    }

    /**
     * Called from performTaskWork with mCurrentGuide and mCurrentMode, so the parameter mGuide
     * (which hides the inherited field) and mCurrentGuide are the same object, and currentMode
     * equals mCurrentMode.
     */
    private boolean addGuide(final Guide mGuide, Mode currentMode) {

        // Stays false unless every step up to the end of the OK branch completes without an
        // exception escaping to the outer catch.
        Boolean retVal = false;

        // Resets the progress bar before the network work starts, so listeners never see a stale
        // value from an earlier run.
        updateGuideProgress(0);

        // fetch cover photo
        final PhotoManagerInterface photoManager = PhotoManager.getInstance();
        final ImageFormat photoFormat = photoManager.getCoverFormat();
        // The cover fetch runs asynchronously and its outcome has no bearing on the task's
        // success.
        photoManager.fetchCoverAsyncIfModified(mContext.getApplicationContext(), mGuide.getLocationId(), photoFormat, null);

        final GuideDownloadRequest guideRequest = new GuideDownloadRequest(
                mContext.getApplicationContext(),
                mGuide,
                currentMode,
                UserAccountManager.getInstance().getSignedInUser());

        TimedLogger timedLog = new TimedLogger("DOWNLOAD_TIMES").message("Requesting guide...");
        final GuideDownloadResponse response = mNetworkManager.execute(guideRequest);
        timedLog.progress("Received guide DB response");

        if (response != null) {
            try {

                // Unlike the facilities task, every non-OK status (including not-modified) leaves
                // retVal false and the task fails.
                if (response.isHttpStatusOk()) {

                    DatabaseHelper oldHelper = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES);
                    Context context = oldHelper.getDatabaseContext();
                    String dbName = oldHelper.getDatabaseName();
                    File destFile = context.getDatabasePath(dbName);
                    File destTempFile = context.getDatabasePath(dbName + ".tmp");

                    timedLog.message("Writing guide DB response to temp file...");
                    StorageHelper.writeInputStreamToFile(response.getStream(), destTempFile,
                            response.getContentLength(), getProgressHandler(),
                            3, mCurrentGuide, taskKillSwitch);

                    timedLog.progress("Wrote guide DB response to file").message("Deleting old guide DB...");
                    // Same pattern as the facilities task: it throws only if both the old database
                    // and the temp file fail to delete. A lone failure of the old delete surfaces
                    // at the rename step instead.
                    if (!oldHelper.deleteDatabase() && !destTempFile.delete()) {
                        throw new IllegalStateException("Could not delete old guide DB for guide " + mCurrentGuide.getGuideId());
                    }

                    timedLog.progress("Deleted old guide DB").message("Renaming guide DB temp file to valid file...");
                    if (!destTempFile.renameTo(destFile) && !destTempFile.delete()) {
                        throw new IllegalStateException("Could not rename temp guide DB file to real one for guide: "
                                + mCurrentGuide.getGuideId());
                    }

                    timedLog.progress("Renamed guide DB temp file to valid file");

                    // open and close a fresh helper for the new DB file
                    DBHelperFactory.removeHelper(oldHelper);
                    DatabaseHelper tmpHelper = DBHelperFactory.getHelper(mCurrentGuide.getGuideId(), DatabaseType.GUIDES);
                    tmpHelper.close();
                    DBHelperFactory.removeHelper(tmpHelper);

                    // A user id of 0 skips trip syncing below but is still passed to
                    // updateGuideDownloaded, the place-list calls and the purchase check.
                    long userId = UserAccountManager.getInstance().getSignedInUserId();

                    GuideManager.getInstance().updateGuideDownloaded(mCurrentGuide.getGuideId(), userId, mCurrentGuide.getLanguage(), mCurrentGuide.getName(), mCurrentGuide.getProductType());


                    if (currentMode == Mode.download) {
                        // Fetched after the temporary helper was removed, so the DAO works against
                        // the renamed database file.
                        final GuideMetaDataDao guideMetaDataDao = DBHelperFactory.getHelper(mCurrentGuide.getGuideId(), DatabaseType.GUIDES).getGuideMetaDataDao();

                        for (GuideMetaData s : PreviewRestrictionManager.newDefaultGuideMetadata(mCurrentGuide.getGuideId(), mCurrentGuide.getLanguage())) {
                            // Writes the default preview metadata entries one by one into the
                            // fresh database, where the server's data does not set them.
                            if (guideMetaDataDao.getForGuideLanguageAndKey(s.getGuideId(), s.getLanguage(), s.getKey()) == null) {
                                guideMetaDataDao.create(s);
                            }
                        }

                        // sync trip planner data in download mode

                        if (userId != 0) {
                            // Runs before the place-list check so that lists pulled from the
                            // server count, and a default list is created only when the sync
                            // produced none.
                            TripPlannerDataHelper.syncTrips(userId, false, mContext, mCurrentGuide.getLanguage(), false, mCurrentGuide.getGuideId());
                        }

                        if (!TripPlannerDataHelper.hasAnyPlaceLists(mCurrentGuide.getGuideId(), userId)) {
                            // create a default list if guide does not contain any (could have been added by syncTrips())
                            TripPlannerDataHelper.createMyDestinationList(mCurrentGuide.getGuideId(), userId, mCurrentGuide.getName(), mCurrentGuide.getLanguage(), mContext, false);
                        }

                        // prefetch images if download was successful
                        timedLog.message("Prefetching guide gallery images");
                        // Prefetching runs synchronously on the task thread, so the task does not
                        // finish until it returns.
                        new GalleryImagePrefetcher(mContext).fetch(mCurrentGuide);
                        timedLog.progress("Prefetching guide gallery images completed!");
                    }

                    // Mode.download, update and upgrade all load restrictions and may schedule
                    // reminders; any other mode skips this block.
                    if (mCurrentMode == Mode.download || mCurrentMode == Mode.update || mCurrentMode == Mode.upgrade) {
                        PreviewRestrictionManager.getInstance().loadGuideRestrictions(mCurrentGuide);

                        // Setup purchase reminders if guide is not purchased (uses data loaded above)
                        if (!GuideManager.getInstance().getCurrentGuideList().isPurchased(mCurrentGuide.getGuideId(), userId)) {
                            TwNotificationManager.schedulePreviewPurchaseReminders(mContext, mCurrentGuide);
                        }
                    }

                    // delete obsolete local tourist photos after successful guide update
                    try {
                        timedLog.message("Checking for obsolete local user POI photos...");
                        // Maps each local user POI photo to the media id parsed from its file. The
                        // map's keys later become the query sent to the guide database.
                        Map<Long, File> files = CollectionUtils.associateBy(PhotoManager.getAllUserPoiPhotos(false), new KeySelector<File, Long>() {
                            @Override
                            public Long apply(File file) {
                                return PhotoManager.getUserPoiPhotoMediaId(file);
                            }
                        });
                        // ignore older photos with no media ID
                        files.remove(0L);

                        // With no photos left after dropping id 0, both the cache clear and the
                        // database query are skipped.
                        if (!files.isEmpty()) {
                            // clear image cache for all photos before deleting them (invoked on main thread)
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The post returns immediately and the task runs on the thread
                                    // pool, so clearing the cache is not ordered against the file
                                    // deletions below.
                                    new ClearImageCacheTask(mContext, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });

                            // ask the updated guide which of our local media are now synced with the server
                            List<LocationMedia> media = DBHelperFactory.getHelper(mCurrentGuide.getGuideId(), DatabaseType.GUIDES).getLocationMediaDao().getMedia(files.keySet());

                            // delete all our tourist photos which are now synced with the server
                            for (LocationMedia m : media) {
                                // A returned media id with no matching entry in the map is skipped
                                // by the null check.
                                File file = files.get(m.getMediaId());
                                if (file != null) {
                                    if (!file.delete()) {
                                        TwLog.w(getClass(), "Could not delete obsolete user POI photo: " + file);
                                    } else {
                                        timedLog.message("Deleted obsolete local user POI photo: " + file);
                                    }
                                }
                            }

                            // Chooses the message by whether the query returned anything, not by
                            // how many deletes succeeded.
                            if (media.isEmpty()) {
                                timedLog.progress("No obsolete local user POI photos found.");
                            } else {
                                timedLog.progress("Finished deleting obsolete local user POI photos!");
                            }
                        } else {
                            timedLog.progress("No obsolete local user POI photos found.");
                        }
                    } catch (Exception ex) {
                        // Errors in the photo cleanup are reported but do not change retVal,
                        // because the guide itself is already installed.
                        CrashLogger.getInstance().logException(ex);
                    }

                    // download phrasebook after finishing the guide download
                    try {
                        // Calls the phrasebook task's work directly on this thread instead of
                        // scheduling it, and ignores its success.
                        new DownloadPhrasebookTask(this.mCurrentGuide, this.mContext).performTaskWork();
                    } catch (Exception e) {
                        CrashLogger.getInstance().logException(e);
                    }

                    // Posted sticky so that subscribers registering after the download still
                    // receive the latest update for this guide.
                    EventBus.getDefault().postSticky(new GuideDao.GuideUpdatedEvent(mCurrentGuide, new Date()));

                    timedLog.total("Finished guide download!");

                    // An exception in any earlier step, such as trip syncing or restriction
                    // loading, skips this line. The task then reports failure even though the new
                    // database file is already in place.
                    retVal = true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                TwLog.e(getClass(), "adding Guide failed", ex);
            }
        }

        // Always runs. It records false for a null response, a non-OK status or an exception, and
        // true only when the OK branch finished.
        setSuccess(retVal);

        return retVal;
    }

}

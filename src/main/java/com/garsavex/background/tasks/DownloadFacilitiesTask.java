/*
 * Downloads a guide's facilities database and swaps it in for the local copy. performTaskWork
 * requests it for the guide's language and id. On HTTP 200 it streams the body to a ".tmp" file
 * next to the current database, reporting progress through the main-looper handler. It then
 * deletes the old database, renames the temp file into place, cycles the cached helper in
 * DBHelperFactory and records the download in GuideManager. Any response without an exception
 * reaches setSuccess(true); exceptions are logged and the task is returned either way.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.GetNearMeNowRequest;
import com.garsavex.network.api.GetNearMeNowResponse;

import java.io.File;
import java.net.HttpURLConnection;

public class DownloadFacilitiesTask extends AbstractGuideTask {

    /**
     * Runs on the main looper and maps raw handler messages onto this task's progress scale using
     * integer division. For arg1 = 100, what 36 gives 100 / 4 = 25 and what 37 gives 25 + 50 = 75,
     * while arg1 = 99 with what 36 gives 24. Only 36 is passed to the stream writer below.
     */
    private final Handler mProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 36:
                    updateFacilitiesProgress(msg.arg1 / 4);
                    break;
                case 37:
                    updateFacilitiesProgress(msg.arg1 / 4 + 25 * 2);
                    break;
            }
        }
    };

    public DownloadFacilitiesTask(Guide guide, Context c) {
        super(guide, c);
    }

    private void updateFacilitiesProgress(int progress) {
        TwLog.d(getClass(), "updateFacilitiesProgress: " + progress);
        setProgress(progress);
        postProgress();
    }

    @Override
    public Handler getProgressHandler() {
        return mProgressHandler;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.FACILITIES_DOWNLOAD_INSTALL;
    }

    @Override
    public AbstractGuideTask performTaskWork() {
        // The request is keyed by the guide's language and id, and the response's status code
        // decides which branch runs.
        final GetNearMeNowRequest getFacRequest = new GetNearMeNowRequest(mContext, mGuide.getLanguage(), mGuide.getGuideId());

        TimedLogger timedLog = new TimedLogger("DOWNLOAD_TIMES").message("Requesting facilities...");
        final GetNearMeNowResponse response = NetworkManager.getInstance().execute(getFacRequest);
        timedLog.progress("Received facilities DB response");

        if (response != null) {
            try {

                // A response carrying an exception skips the whole block, so success is never set
                // for it.
                if (response.getException() == null) {

                    switch (response.getHttpStatusCode()) {

                        case HttpURLConnection.HTTP_NOT_MODIFIED:
                            timedLog.message("facilities DB was not modified");
                            break;

                        case HttpURLConnection.HTTP_NOT_FOUND:
                            timedLog.message("facilities DB not available");
                            break;

                        case HttpURLConnection.HTTP_OK:
                            // create a temp file for the DB download
                            DatabaseHelper oldHelper = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.FACILITIES);
                            final Context context = oldHelper.getDatabaseContext();
                            final String dbName = oldHelper.getDatabaseName();
                            final File destFile = context.getDatabasePath(dbName);
                            // The temp file sits beside the live database, so the rename below
                            // stays in the same directory.
                            final File destTempFile = context.getDatabasePath(dbName + ".tmp");

                            timedLog.message("Writing facilities DB response to temp file...");
                            StorageHelper.writeInputStreamToFile(response.getStream(), destTempFile,
                                    response.getContentLength(), getProgressHandler(),
                                    36, mGuide, taskKillSwitch);

                            timedLog.progress("Wrote facilities DB response to file").message("Deleting old facilities DB...");
                            // Throws only when both deletes fail. If deleting the old database
                            // fails but the temp file is deleted, no exception is raised here, and
                            // the rename below then fails on the missing temp file and throws.
                            if (!oldHelper.deleteDatabase() && !destTempFile.delete()) {
                                throw new IllegalStateException("Could not delete old facilities DB for guide " + mGuide.getGuideId());
                            }

                            timedLog.progress("Deleted old facilities DB").message("Renaming facilities DB temp file to valid file...");
                            // A failed rename deletes the temp file; only a failure of both calls
                            // throws.
                            if (!destTempFile.renameTo(destFile) && !destTempFile.delete()) {
                                throw new IllegalStateException("Could not rename facilities DB file to real one for guide: "
                                        + mGuide.getGuideId());
                            }

                            timedLog.progress("Renamed facilities DB temp file to valid file");

                            // open and close a fresh helper for the new DB file
                            DBHelperFactory.removeHelper(oldHelper);
                            DatabaseHelper tmpHelper = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.FACILITIES);
                            tmpHelper.close();
                            DBHelperFactory.removeHelper(tmpHelper);

                            // Reached only after the new file is in place, so GuideManager is told
                            // about a download only once the swap has finished.
                            GuideManager.getInstance().updateFacilitiesDownloaded(mGuide.getGuideId());

                            timedLog.total("Finished facilities download!");

                    }
                    // Reached for every status without an exception, including 304 and 404 and any
                    // unlisted code. Those finish as successful without touching the local
                    // database.
                    setSuccess(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                TwLog.e(getClass(), "adding Guide failed", ex);
            }
        }

        return this;
    }
}

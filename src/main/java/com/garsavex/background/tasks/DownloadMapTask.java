/*
 * Downloads and installs a guide's offline map through the MapProvider returned by
 * MapProviderFactory, turning the provider's handler messages into task progress.
 * performMapOperation cancels any pending install first, then reports success only if both
 * download and install return true; a failed download skips the install because of the
 * short-circuit. cancel also stops the provider's install once a provider has been created.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;

public class DownloadMapTask extends AbstractMapTask {

    private MapProvider mMapProvider;

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds the task. Its counters persist across messages for the task's lifetime.
     */
    private final Handler mProgressHandler = new Handler() {

        private int mMapFilesCount = 1;
        private int mCurrentFile = 1;
        private int mLastFileType = 0;
        private boolean zeroMaxProgressLogged = false;

        @Override
        public void handleMessage(Message msg) {

            // message 43 carries the number of map files
            if (msg.what == 43) {
                // Message what 43 replaces the file count used to scale every later progress
                // message; other message types are treated as per-file progress.
                mMapFilesCount = msg.arg1;
            } else {
                // Every message with a maximum of 0 is dropped without updating progress, but the
                // diagnostic is logged only the first time.
                if (msg.arg2 == 0) {
                    if (!zeroMaxProgressLogged) {
                        TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(getGuideId(),
                                LanguageManager.getInstance().getAppLanguage());
                        TwLog.i(DownloadMapTask.this.getClass(), "Map file download max progress is 0! Guide: "
                                + (transientGuide != null ? transientGuide.getCommonName() : getGuideId())
                                + ", map file count: " + mMapFilesCount
                                + ", current file: " + mCurrentFile);
                    }

                    zeroMaxProgressLogged = true;
                    return;
                }

                // Integer division happens before the multiplication. With 2 files, file 1 at arg1
                // = 50 of 100 gives 25, and file 2 at 50 gives 50. With 3 files, arg1 = 1 gives 0.
                setProgress(msg.arg1 / mMapFilesCount * mCurrentFile, msg.arg2);
                postProgress();

                // A message whose progress equals its maximum marks a finished file. The counter
                // advances only when its type differs from the last finished type, so repeated
                // completion messages of one type count once.
                if (msg.arg1 == msg.arg2) {
                    if (mLastFileType != msg.what) {
                        mCurrentFile += 1;
                        mLastFileType = msg.what;
                    }
                }
            }
        }
    };

    public DownloadMapTask(Guide currentGuide, Context c) {
        super(currentGuide, c);
    }


    @Override
    protected Handler getProgressHandler() {
        return mProgressHandler;
    }

    @Override
    void performMapOperation() {
        mMapProvider = MapProviderFactory.getMapProvider(mContext);
        // Clears any install left over from an earlier run before starting a new download.
        mMapProvider.cancelMapInstall();
        setSuccess(mMapProvider.downloadOfflineMap(mGuide, getProgressHandler())
                && mMapProvider.installOfflineMap(mGuide));
    }

    @Override
    public void cancel() {
        super.cancel();

        TwLog.d(getClass(), "Map task cancel, map provider: " + mMapProvider);
        // The provider is null until performMapOperation has run, so cancelling before that only
        // performs the base cancellation.
        if (mMapProvider != null) {
            mMapProvider.cancelMapInstall();
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.MAP_DOWNLOAD_INSTALL;
    }

}

/*
 * Android service that turns intents into guide tasks and hands them to an IDownloadManager, which
 * is created in onCreate and shut down in onDestroy. A start intent, built with
 * prepareTaskStartIntent, carries the guide and a task type; checkStartConditions maps the type to
 * a concrete task and posts it. A cancel intent, built with prepareTaskCancelIntent, cancels every
 * task of that guide. Clients in the same process can also bind and get the service instance
 * through LocalBinder.
 */
package com.garsavex.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garsavex.background.tasks.AbstractGuideTask;
import com.garsavex.background.tasks.DeleteGuideTask;
import com.garsavex.background.tasks.DeleteImagesTask;
import com.garsavex.background.tasks.DeleteMapTask;
import com.garsavex.background.tasks.DownloadFacilitiesTask;
import com.garsavex.background.tasks.DownloadGuideTask;
import com.garsavex.background.tasks.DownloadImagesTask;
import com.garsavex.background.tasks.DownloadMapTask;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

public class DownloadManagerService extends Service {

    /**
     * Both actions are prefixed with the full class name and are compared exactly in
     * checkStartConditions.
     */
    public static final String ACTION_CANCEL_TASKS = DownloadManagerService.class.getName() + ".CANCEL_TASKS";
    public static final String ACTION_START_TASK = DownloadManagerService.class.getName() + ".START_TASK";

    public static final String EXTRA_TASK_TYPE = "extra_task_type";
    public static final String EXTRA_DOWNLOAD_MODE = "download_mode";
    public static final String EXTRA_GUIDE = "guide";

    private final IBinder mIBinder = new LocalBinder();

    private IDownloadManager mDownloadManager;

    public class LocalBinder extends Binder {
        public DownloadManagerService getService() {
            return DownloadManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Guide guide = (Guide) intent.getSerializableExtra(EXTRA_GUIDE);
        // prepareTaskStartIntent does not add this extra, so the mode is null unless the caller
        // puts it in; only the guide download task receives it.
        final Mode downloadMode = (Mode) intent.getSerializableExtra(EXTRA_DOWNLOAD_MODE);
        final IGuideTask.TaskType taskType = (IGuideTask.TaskType) intent.getSerializableExtra(EXTRA_TASK_TYPE);

        // Without a guide neither cancel nor start can work, so the intent is dropped and the
        // system is told not to recreate the service after it is killed.
        if (guide == null) {
            return START_NOT_STICKY;
        }

        return checkStartConditions(intent.getAction(), guide, downloadMode, taskType);
    }

    private int checkStartConditions(String action, Guide guide, Mode downloadMode, IGuideTask.TaskType taskType) {
        // Intents with any other action fall through both branches and do nothing.
        if (ACTION_CANCEL_TASKS.equals(action)) {
            TwLog.i(getClass(), "canceling tasks for GuideId: " + guide);
            mDownloadManager.cancelTasks(guide);

        } else if (ACTION_START_TASK.equals(action)) {
            AbstractGuideTask task;
            // A start intent without the task-type extra makes this switch throw a
            // NullPointerException; any type not listed, such as FACILITIES_DELETE, reaches the
            // default and throws.
            switch (taskType) {
                case GUIDE_DOWNLOAD_INSTALL:
                    task = new DownloadGuideTask(guide, this, downloadMode);
                    break;
                case FACILITIES_DOWNLOAD_INSTALL:
                    task = new DownloadFacilitiesTask(guide, this);
                    break;
                case GUIDE_DELETE:
                    task = new DeleteGuideTask(guide, this);
                    break;
                case IMAGES_DOWNLOAD:
                    task = new DownloadImagesTask(guide, this);
                    break;
                case IMAGES_DELETE:
                    task = new DeleteImagesTask(guide, this);
                    break;
                case MAP_DOWNLOAD_INSTALL:
                    task = new DownloadMapTask(guide, this);
                    break;
                case MAP_DELETE:
                    task = new DeleteMapTask(guide, this);
                    break;
                default:
                    throw new RuntimeException("Cannot create background task for type: " + taskType);
            }
            // The manager queues the task under its guide id, so tasks for one guide go to the
            // same executor.
            mDownloadManager.postTask(task);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = DownloadManager.newInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutting down cancels queued work of every guide before the manager is released.
        mDownloadManager.shutdown();
        mDownloadManager = null;
    }

    public static Intent prepareTaskStartIntent(Context context, Guide guide, IGuideTask.TaskType taskType) {
        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction(ACTION_START_TASK);
        intent.putExtra(EXTRA_GUIDE, guide);
        intent.putExtra(EXTRA_TASK_TYPE, taskType);
        return intent;
    }

    public static Intent prepareTaskCancelIntent(Context context, Guide guide) {
        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction(ACTION_CANCEL_TASKS);
        intent.putExtra(EXTRA_GUIDE, guide);
        return intent;
    }

}

/*
 * Base for background guide tasks. run skips a task that is already cancelled; otherwise it resets
 * success, cancel and progress, posts a sticky start event and calls the subclass's
 * performTaskWork. Even if that work throws, run then refreshes the guide list and posts a sticky
 * finish event. Progress is kept as a percent and broadcast only after it moves more than
 * PROGRESS_UPDATE_STEP points, whether it comes from subclass calls or from messages to the
 * main-looper handler. Cancellation is a volatile flag that subclasses poll through
 * taskKillSwitch.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.account.UserAccountManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

public abstract class AbstractGuideTask implements IGuideTask {

    /**
     * A progress event is posted only when progress exceeds the last posted value by more than
     * this: after 0, a value of 5 is silent and 6 posts.
     */
    public final int PROGRESS_UPDATE_STEP = 5;

    protected final Guide mGuide;
    protected Context mContext;
    /**
     * Lets storage helpers and subclass loops stop their work: killIfRequired throws
     * IllegalStateException once cancel has been called.
     */
    protected final StorageHelper.TaskKillSwitch taskKillSwitch;

    private volatile int mProgress;
    private volatile int mLastProgressFired;
    private volatile boolean mSuccess;
    private volatile boolean mCanceled;

    /**
     * Runs on the main thread. A message's arg1 is the done count and arg2 the total; they are
     * converted to a percent before posting.
     */
    private Handler mProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            setProgress(msg.arg1, msg.arg2);
            postProgress();
        }
    };

    protected AbstractGuideTask(Guide guide, Context context) {

        this.taskKillSwitch = new StorageHelper.TaskKillSwitch() {
            @Override
            public boolean shouldKill() {
                return mCanceled;
            }

            @Override
            public void killIfRequired() throws IllegalStateException {
                if (mCanceled) throw new IllegalStateException(getExceptionMessage());
            }

            @Override
            public String getExceptionMessage() {
                return "Task " + AbstractGuideTask.this + " was cancelled";
            }
        };

        mGuide = guide;
        // Only the application context is kept, so a queued task does not hold on to the service
        // or screen that created it.
        mContext = context.getApplicationContext();
    }

    protected Handler getProgressHandler() {
        return mProgressHandler;
    }

    public void setProgressHandler(Handler handler) {
        mProgressHandler = handler;
    }

    protected final synchronized void setProgress(int progress, int maxProgress) {
        // Clamps to the total, then scales to a percent: 3 of 12 gives 25, and 15 of 12 gives 100.
        // A total of 0 throws ArithmeticException.
        mProgress = (progress >= maxProgress ? maxProgress : progress) * 100 / maxProgress;
    }

    protected final synchronized void setProgress(int progress) {
        mProgress = progress;
    }

    private synchronized void setLastProgressFired(int progress) {
        mLastProgressFired = progress;
    }

    public final synchronized void setSuccess(boolean success) {
        mSuccess = success;
    }

    @Override
    public int getGuideId() {
        return mGuide != null ? mGuide.getGuideId() : 0;
    }

    @Override
    public int getProgress() {
        return mProgress;
    }

    @Override
    public int getMaxProgress() {
        return 100;
    }

    @Override
    public boolean isSuccess() {
        return mSuccess;
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Cancels current task.
     */
    @Override
    public synchronized void cancel() {
        TwLog.i(getClass(), "Guide task cancel: " + this);
        mCanceled = true;
    }

    private synchronized void setCanceled(boolean canceled) {
        mCanceled = canceled;
    }

    /**
     * Posts a sticky progress event once progress has advanced by more than the update step.
     */
    protected synchronized void postProgress() {
        if (detectNeedPostProgress()) {
            EventBus.getDefault().postSticky(new GuideTaskEvent.TaskProgressEvent(this));
            // Stores the raw progress, which equals the percent because getMaxProgress is 100.
            mLastProgressFired = getProgress();
        }
    }

    private boolean detectNeedPostProgress() {
        return (getProgressPercent() - mLastProgressFired) > PROGRESS_UPDATE_STEP;
    }

    private int getProgressPercent() {
        return getProgress() * 100 / getMaxProgress();
    }

    private synchronized void taskFinish() {
        // Refreshes the guide list for the signed-in user and the guide's language, then posts the
        // finish event.
        GuideManager.getInstance().updateGuideList(UserAccountManager.getInstance().getSignedInUserId(), mGuide.getLanguage());
        EventBus.getDefault().postSticky(new GuideTaskEvent.TaskFinishEvent(this));
    }

    private void taskStart() {
        EventBus.getDefault().postSticky(new GuideTaskEvent.TaskStartEvent(this));
    }

    public abstract AbstractGuideTask performTaskWork();

    @Override
    public final void run() {
        // A cancel set while the task was still queued skips the run; otherwise state is reset.
        if (isCanceled()) {
            // A skipped task posts neither a start nor a finish event.
            TwLog.i(getClass(), "Skipping cancelled task: " + this);
            return;
        }
        setSuccess(false);
        setCanceled(false);
        setProgress(0);
        setLastProgressFired(0);

        taskStart();

        TwLog.d(getClass(), "Starting Task: " + this + ", currentThread: " + Thread.currentThread());
        // Its return value is ignored; taskFinish runs even if an exception is thrown here.
        try {
            performTaskWork();
        } finally {
            taskFinish();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two distinct tasks are equal when they have the same task type and guide id, so a second
        // delete of the same guide matches the first.
        return o != null && this == o
                || o instanceof AbstractGuideTask
                && getTaskType() == ((AbstractGuideTask) o).getTaskType()
                && getGuideId() == ((AbstractGuideTask) o).getGuideId();
    }
}

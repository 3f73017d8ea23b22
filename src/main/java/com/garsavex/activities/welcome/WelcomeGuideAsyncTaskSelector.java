/*
 * Base for welcome guide selectors whose work is one AsyncTask. selectGuideAsync stores the
 * application context and language, asks the subclass for a new task and runs it on the thread
 * pool. It returns a future that reports on that task. Subclass tasks read the stored values
 * through the protected getters.
 */
package com.garsavex.activities.welcome;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.garsavex.models.Language;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class WelcomeGuideAsyncTaskSelector implements WelcomeGuideSelector {

    private Context mApplicationContext;
    private Language mLanguage;
    private AsyncTask<Void, Void, Void> mSelectionTask;
    private Future<Void> mFuture;

    protected final Context getApplicationContext() {
        return mApplicationContext;
    }

    protected final Language getLanguage() {
        return mLanguage;
    }

    @Override
    public Future<Void> selectGuideAsync(Context context, Language language) {
        // The application context is stored, so the background task does not keep the caller's
        // context alive.
        mApplicationContext = context.getApplicationContext();
        mLanguage = language;

        // A new selection is refused while the previous one is not done.
        if (mFuture != null && !mFuture.isDone()) {
            throw new IllegalStateException("Selection already in progress!");
        }

        // A fresh task is made on each call because an AsyncTask can execute only once.
        mSelectionTask = newSelectionTask();
        mSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mFuture = new WelcomeSelectorAsyncTaskFuture();
        return mFuture;
    }

    protected abstract AsyncTask<Void, Void, Void> newSelectionTask();

    private final class WelcomeSelectorAsyncTaskFuture implements Future<Void> {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return mSelectionTask.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return mSelectionTask != null && mSelectionTask.isCancelled();
        }

        /**
         * Done once the task has finished or was cancelled.
         */
        @Override
        public boolean isDone() {
            return mSelectionTask != null &&
                    (mSelectionTask.getStatus() == AsyncTask.Status.FINISHED
                            || mSelectionTask.isCancelled());
        }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            // Returns at once without waiting for the task.
            return null;
        }

        @Override
        public Void get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return null;
        }
    }
}

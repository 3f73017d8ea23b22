/*
 * Queues guide tasks per guide. Each guide id gets its own SerialExecutor, created on the first
 * postTask for that id, and every one of them is built on one fixed pool of three threads.
 * cancelTasks clears and forgets the executor of one guide, cancelAllTasks does so for every
 * guide, and shutdown cancels everything before shutting the pool down.
 */
package com.garsavex.background;

import android.annotation.SuppressLint;

import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("UseSparseArrays")
public class DownloadManager implements IDownloadManager {

    /**
     * Keyed by guide id. Entries are added lazily in postTask and removed by the cancel methods,
     * after which a later post creates a fresh executor.
     */
    private Map<Integer, SerialExecutor> mTaskExecutors = new HashMap<>();
    private ExecutorService mExecutorService;

    private DownloadManager() {
        mExecutorService = Executors.newFixedThreadPool(3);
    }

    public static IDownloadManager newInstance() {
        return new DownloadManager();
    }

    @Override
    public void postTask(IGuideTask task) {
        // A task without a guide reports id 0, so all such tasks share the executor stored under
        // key 0.
        SerialExecutor executor = mTaskExecutors.get(task.getGuideId());
        if (executor == null) {
            executor = new SerialExecutor(mExecutorService);
            mTaskExecutors.put(task.getGuideId(), executor);
        }
        executor.execute(task);
    }

    @Override
    public void cancelAllTasks() {
        synchronized (this) {
            for (int guideId : mTaskExecutors.keySet()) {
                SerialExecutor executor = mTaskExecutors.get(guideId);
                if (executor != null) {
                    executor.clear(true);
                }
            }
            mTaskExecutors.clear();
        }
    }

    @Override
    public void cancelTasks(Guide guide) {
        synchronized (this) {
            SerialExecutor executor = mTaskExecutors.get(guide.getGuideId());
            if (executor != null) {
                executor.clear(true);
                mTaskExecutors.remove(guide.getGuideId());
            }
        }
    }

    @Override
    public void shutdown() {
        cancelAllTasks();
        // Cancelling first clears every guide's queued work before the pool stops accepting new
        // tasks.
        mExecutorService.shutdown();
    }

}

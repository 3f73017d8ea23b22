/*
 * Posts guide tasks, cancels all tasks or one guide's tasks, and shuts the runner down.
 */
package com.garsavex.background;

import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;

/**
 * Runs the background tasks of guides (see {@link DownloadManager}).
 */
public interface IDownloadManager {

    void postTask(IGuideTask task);

    void cancelAllTasks();

    void cancelTasks(Guide guide);

    void shutdown();
}

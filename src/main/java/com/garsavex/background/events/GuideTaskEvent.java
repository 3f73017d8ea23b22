/*
 * Events that AbstractGuideTask posts as sticky EventBus events when a task starts, when its
 * progress advances and when it finishes. Each one only carries the task, from which subscribers
 * read the guide id, type, progress and success.
 */
package com.garsavex.background.events;

import com.garsavex.background.tasks.IGuideTask;

public abstract class GuideTaskEvent {

    private final IGuideTask mTask;

    public GuideTaskEvent(IGuideTask task) {
        mTask = task;
    }

    public IGuideTask getTask() {
        return mTask;
    }

    public static class TaskStartEvent extends GuideTaskEvent {

        public TaskStartEvent(IGuideTask task) {
            super(task);
        }
    }

    public static class TaskProgressEvent extends GuideTaskEvent {

        public TaskProgressEvent(IGuideTask task) {
            super(task);
        }
    }

    public static class TaskFinishEvent extends GuideTaskEvent {

        public TaskFinishEvent(IGuideTask task) {
            super(task);
        }
    }
}

/*
 * Contract for background guide tasks: each is a Runnable reporting its guide id, task type,
 * progress against a maximum, success and cancellation.
 */
package com.garsavex.background.tasks;

public interface IGuideTask extends Runnable {

    public static final int DEFAULT_MAX_PROGRESS = 100;

    /**
     * Each content kind has a paired download-and-install type and delete type.
     */
    enum TaskType {
        GUIDE_DOWNLOAD_INSTALL,
        GUIDE_DELETE,
        FACILITIES_DOWNLOAD_INSTALL,
        FACILITIES_DELETE,
        IMAGES_DOWNLOAD,
        IMAGES_DELETE,
        MAP_DOWNLOAD_INSTALL,
        MAP_DELETE,
        PHRASEBOOK_DOWNLOAD_INSTALL,
        PHRASEBOOK_DELETE
    }

    // Stop the task
    void cancel();

    // Check if task was canceled
    boolean isCanceled();

    int getProgress();

    int getMaxProgress();

    int getGuideId();

    TaskType getTaskType();

    boolean isSuccess();

}

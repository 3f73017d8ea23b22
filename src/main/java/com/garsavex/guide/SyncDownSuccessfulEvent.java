/*
 * Carries the id of the user whose sync down succeeded.
 */
package com.garsavex.guide;

public class SyncDownSuccessfulEvent {

    private final long mUserId;

    public SyncDownSuccessfulEvent(long userId) {
        mUserId = userId;
    }

    public long getUserId() {
        return mUserId;
    }
}

/*
 * Carries the id of the user whose sync up succeeded.
 */
package com.garsavex.guide;

public class SyncUpSuccessfulEvent {

    private final long mUserId;

    public SyncUpSuccessfulEvent(long userId) {
        mUserId = userId;
    }

    public long getUserId() {
        return mUserId;
    }
}

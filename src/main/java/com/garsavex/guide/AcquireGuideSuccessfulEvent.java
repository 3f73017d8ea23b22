/*
 * Immutable value carrier for a completed guide acquisition: the guide ID, the user ID and email
 * it was linked to, and the value flag. All four are fixed in the constructor and only read back
 * through getters.
 */
package com.garsavex.guide;

public final class AcquireGuideSuccessfulEvent {

    private final int mGuideId;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final boolean mIsValue;

    public AcquireGuideSuccessfulEvent(int guideId, long linkedUserId, String linkedUserEmail, boolean isValue) {
        mGuideId = guideId;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mIsValue = isValue;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    public boolean isValue() { return mIsValue; }

}

/*
 * Describes one device of a user: its string id, platform, model, last sign-in and sync times, and
 * whether it is active and whether it is the current device. Values are set once in the
 * constructor and only read afterwards. Equality and hashing use the id alone, so two records for
 * the same device count as equal even when their timestamps or flags differ.
 */
package com.garsavex.account;

import com.garsavex.helpers.Platform;

import java.io.Serializable;
import java.util.Date;

public final class UserDevice implements Serializable {

    private final String mId;

    private final Platform mPlatform;

    private final String mModel;

    private final Date mLastSignedIn;

    private final Date mLastSynced;

    private final boolean mActive;

    private final boolean mCurrent;

    public UserDevice(String id, Platform platform, String model, Date lastSignedIn, Date lastSynced, boolean active,
            boolean current) {
        mId = id;
        mPlatform = platform;
        mModel = model;
        mLastSignedIn = lastSignedIn;
        mLastSynced = lastSynced;
        mActive = active;
        mCurrent = current;
    }

    public String getId() {
        return mId;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public String getModel() {
        return mModel;
    }

    public Date getLastSignedIn() {
        return mLastSignedIn;
    }

    public Date getLastSynced() {
        return mLastSynced;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isCurrent() {
        return mCurrent;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UserDevice that = (UserDevice) o;

        // The id is dereferenced directly, so it must be non-null for equals and hashCode to work.
        return mId.equals(that.mId);

    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return "UserDevice{" +
                "mId='" + mId + '\'' +
                ", mPlatform=" + mPlatform +
                ", mModel='" + mModel + '\'' +
                ", mLastSignedIn=" + mLastSignedIn +
                ", mLastSynced=" + mLastSynced +
                ", mActive=" + mActive +
                ", mCurrent=" + mCurrent +
                '}';
    }
}

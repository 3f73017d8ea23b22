/*
 * Immutable event carrying the error code and message of a failed trip sync; both are set once in
 * the constructor and only read afterwards.
 */
package com.garsavex.activities.tripplanner;

/**
 * Indicates that a trip sync resulted in an error.
 */
public final class TripSyncFailedEvent {
    private final String errorMessage;
    private final int mErrorCode;

    public TripSyncFailedEvent(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}

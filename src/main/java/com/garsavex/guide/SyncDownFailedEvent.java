/*
 * Carries the error code and message of a failed down sync of mobile sales. Both values are set
 * once in the constructor and are read-only afterwards, so every subscriber receives the same
 * values.
 */
package com.garsavex.guide;

/**
 * Posted when the down sync of the user's mobile sales fails. The code is the API response code, or -1 when there was no server response; the message is
 * the server's user message, or {@code null}.
 */
public class SyncDownFailedEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public SyncDownFailedEvent(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}

/*
 * Carries the error code and message of a failed up sync of guides. Both values are set once in
 * the constructor and are read-only afterwards, so every subscriber receives the same values.
 */
package com.garsavex.guide;

/**
 * Posted when linking the user's guides on the server (up sync) fails. The code is the API response code, or -1 when there was no server response; the message is
 * the server's user message, or {@code null}.
 */
public class SyncUpFailedEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public SyncUpFailedEvent(int errorCode, String errorMessage) {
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

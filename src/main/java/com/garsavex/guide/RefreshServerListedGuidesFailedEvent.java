/*
 * Carries the error code and message of a failed refresh of the server's guide list. Both values
 * are set once in the constructor and are read-only afterwards, so every subscriber receives the
 * same values.
 */
package com.garsavex.guide;

/**
 * Posted when the server's guide list could not be loaded. The code is the API response code, or -1 when there was no server response; the message is
 * the server's user message, or {@code null}.
 */
public class RefreshServerListedGuidesFailedEvent {

    private final int mErrorCode;
    private final String mErrorMessage;

    public RefreshServerListedGuidesFailedEvent(int errorCode, String errorMessage) {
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

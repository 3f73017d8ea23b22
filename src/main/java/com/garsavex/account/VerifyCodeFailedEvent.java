/*
 * Carries the error message and numeric error code of a failed code verification to whoever
 * receives the event.
 */
package com.garsavex.account;

public final class VerifyCodeFailedEvent {

    private final String mErrorMessage;

    private final int mErrorCode;

    public VerifyCodeFailedEvent(String errorMessage, int errorCode) {
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}

/*
 * Carries an integer error code and a message for a failed purchase restore; note the constructor
 * takes the code first.
 */
package com.garsavex.guide;

public class RestorePurchasesFailedEvent {

    private final String mErrorMessage;
    private final int mErrorCode;

    public RestorePurchasesFailedEvent(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}

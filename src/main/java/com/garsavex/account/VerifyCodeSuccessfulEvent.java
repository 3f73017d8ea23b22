/*
 * Wraps the VerifyCodeResponse of a successful code verification for whoever receives the event.
 */
package com.garsavex.account;

import com.garsavex.network.api.VerifyCodeResponse;

public final class VerifyCodeSuccessfulEvent {

    private VerifyCodeResponse mResponse;

    public VerifyCodeSuccessfulEvent(VerifyCodeResponse response) {
        mResponse = response;
    }

    public VerifyCodeResponse getResponse() {
        return mResponse;
    }
}

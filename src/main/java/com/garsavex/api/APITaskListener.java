/*
 * Callback contract for an API call yielding a response of type T. It covers a readiness check
 * given a RedoRunnable, then start, cancel, error and done notices keyed by connection id.
 */
package com.garsavex.api;

import com.garsavex.activities.IActivity;
import com.garsavex.network.api.ApiResponse;

public interface APITaskListener<T extends ApiResponse> {

    /**
     * Classifies failures for onError. ApiManager's connection listener reports NETWORK in both of
     * its error paths.
     */
    enum ErrorCause {
        NETWORK,
        DATABASE,
        OTHER
    }

    boolean isReadyForStart(RedoRunnable redoer);

    void onStart(int connectionId);

    void onCancel(int connectionId);

    void onError(ErrorCause errorCause, int connectionId, T response, Exception e, RedoRunnable redoer);

    void onDone(int connectionId, T response);

    void setActivity(IActivity activity);

}

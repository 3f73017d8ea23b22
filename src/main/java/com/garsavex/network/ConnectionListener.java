/*
 * Generic over the Response subtype, so onFinish gets the request's own typed response; every
 * callback also receives the Request, so one listener can serve several requests.
 */
package com.garsavex.network;

/**
 * Callbacks of one request run by a {@link RequestHandler}: start, then cancel, or error (with a
 * null exception when nothing was sent) and finish with the parsed response.
 */
public interface ConnectionListener<T extends Response> {

    void onStart(Request<T> request);

    void onFinish(Request<T> request, T response);

    void onError(Request<T> request, Exception exception);

    void onCancel(Request<T> request);
}

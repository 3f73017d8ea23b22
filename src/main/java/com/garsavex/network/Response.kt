package com.garsavex.network

import java.io.InputStream

/**
 * All responses from the server must be a subclass of this class. They contain the request that initiated
 * them, the HTTP status code and, if the request could not be processed, the exception.
 *
 */
abstract class Response protected constructor(
        /**
         * The Request request that initiated the Response.
         */
        open val request: Request<*>,
        val httpResponse: TwHttpResponse?,
        var exception: Exception?
) {
    /**
     * The HTTP status code, or -1 if there is no HTTP response.
     */
    val httpStatusCode: Int

    /**
     * Gets the `connectionId` of the [Request] that initiated this Response
     */
    protected val connectionId: Int
        get() = request.connectionId

    /**
     * Indicates if the HTTP status code was equal to 200 (OK).
     *
     * @return `true` if success.
     */
    val isHttpStatusOk: Boolean

    /**
     * The input stream of the HTTP response, or null if there is no HTTP response.
     */
    val stream: InputStream?
        get() = httpResponse?.getInputStream()


    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * Create a new response. If the Response can be created successfully, the exception should be null.
     *
     * @param request      The originating request.
     * @param httpResponse The HTTP response. May be null.
     * @param exception    The exception that occurred. May be null.
     */
    init {
        // -1 marks the absence of any HTTP response, e.g. when the request failed before one
        // arrived.
        httpStatusCode = if (httpResponse != null) httpResponse.getStatusCode() else -1
        // Only exactly 200 counts as OK; other 2xx codes such as 204 give false.
        isHttpStatusOk = httpResponse != null && httpResponse.getStatusCode() == 200
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    override fun toString(): String {
        // The exception is printed via its toString, or "null" when there is none.
        return StringBuilder()
                .append("Response")
                .append("{")
                .append("httpStatusCode=")
                .append(httpStatusCode)
                .append(", mException=")
                .append(exception)
                .append("}").toString()
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * @return `true` if the Request was cancelled by the user, `false` otherwise
     */
    fun wasCancelled(): Boolean {
        // Reflects the flag at call time, so a request cancelled after the response was built
        // still reports true.
        return request.isCancelled
    }

    /**
     * The content length of the response; always 0.
     */
    fun getContentLength(): Long {
        // Always 0, regardless of what the HTTP response carried, so this cannot be used to size a
        // buffer.
        return 0
    }

    /**
     * This method parses the [stream].
     */
    abstract fun parse()
}

package com.garsavex.network

import java.io.InputStream

/**
 * Read-only view of an HTTP reply that callers parse; the body comes from the input stream.
 */
interface TwHttpResponse
{
    /**
     * Returns the HTTP response status code.
     */
    fun getStatusCode(): Int

    /**
     * Returns the Content-Type header field.
     */
    fun getContentType(): String

    /**
     * Returns a map from HTTP response field name to list of values.
     */
    fun getHeaders(): Map<String, List<String>>

    /**
     * Returns the Content-Length header field.
     */
    fun getContentLength(): Long

    /**
     * Returns an input stream from which the response body can be read.
     */
    fun getInputStream(): InputStream
}

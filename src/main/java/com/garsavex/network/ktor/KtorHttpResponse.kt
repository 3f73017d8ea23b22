/*
 * Adapts a Ktor response body channel, along with its already-known status, content type, length
 * and headers, to the app's TwHttpResponse interface. Only the body needs work: each
 * getInputStream call wraps the channel as a blocking stream and adds gzip decoding when the
 * response declares it.
 */
package com.garsavex.network.ktor

import com.garsavex.network.TwHttpResponse
import io.ktor.http.HttpStatusCode
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.io.ByteReadChannel
import kotlinx.coroutines.io.jvm.javaio.toInputStream

class KtorHttpResponse(private val byteReadChannel: ByteReadChannel,
                       private val statusCode: HttpStatusCode,
                       private val contentType: String,
                       private val contentLength: Long,
                       private val responseHeaders: Map<String, List<String>>) : TwHttpResponse {
    override fun getStatusCode(): Int = statusCode.value

    override fun getInputStream(): InputStream {
        val inputStream = byteReadChannel.toInputStream()
        // Only the first Content-Encoding value is checked, ignoring case. A missing header
        // becomes an empty string, so "GZIP" is decoded while an absent header or "br" passes the
        // bytes through unchanged.
        return if ((responseHeaders["Content-Encoding"]?.firstOrNull() ?: "").contains("gzip", true))
            GZIPInputStream(inputStream) else inputStream
    }

    override fun getContentLength(): Long = contentLength

    override fun getContentType(): String = contentType

    override fun getHeaders(): Map<String, List<String>> = responseHeaders
}

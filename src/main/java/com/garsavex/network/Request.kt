package com.garsavex.network

import android.net.Uri
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.PartData
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.http.takeFrom
import io.ktor.http.withCharset
import java.io.Serializable
import java.net.MalformedURLException
import java.net.URL
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import kotlinx.io.core.ByteReadPacket

abstract class Request<T : Response> protected constructor(url: URL) : Serializable {

    companion object {
        /**
         * SimpleDateFormat is not thread-safe and this instance is shared by all requests, so
         * concurrent formatting can corrupt output.
         */
        val HEADER_DATE_PATTERN_RFC1123: SimpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("GMT") }

        private val serialVersionUID = -6801974325046807791L

        const val CONTENT_TYPE_APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded"

        const val HEADER_IF_MODIFIED_SINCE = "If-Modified-Since"

        const val HEADER_X_FORWARDED_FOR = "X-Forwarded-For"

        const val DEFAULT_CONNECTION_ID = -1

        private fun requestBodyToOutgoingContent(body: RequestBody): OutgoingContent {
            return when (body) {
                is TextBody -> {
                    val value = body.value
                    val type = ContentType.parse(body.contentType).withCharset(body.charset)
                    TextContent(value, type)
                }
                is FileBody -> {
                    // The file is read fully into memory only when the client pulls the part, not
                    // when the body is built.
                    val bytesProvider: () -> ByteReadPacket = {
                        val bytes = body.file.readBytes()
                        val byteBuffer = ByteBuffer.wrap(bytes, 0, bytes.size)
                        ByteReadPacket(byteBuffer, {})
                    }
                    // Every file is sent as a single multipart part named "FileData" with the
                    // file's own name as filename.
                    val disposition = ContentDisposition.File.withParameter(ContentDisposition.Parameters.Name, "FileData")
                    val name = body.file.name
                    val headers = headersOf(
                            HttpHeaders.ContentDisposition to listOf(disposition.withParameter(ContentDisposition.Parameters.FileName, name).toString()),
                            HttpHeaders.ContentType to listOf(body.contentType))

                    MultiPartFormDataContent(listOf(PartData.FileItem(bytesProvider, {}, headers)))
                }
                else -> {
                    EmptyContent
                }
            }
        }
    }

    var requestBody: RequestBody = EmptyBody
        protected set

    /**
     * The query params added to the URL when it is built.
     */
    private val queryParams: MutableMap<String, String> = HashMap<String, String>()

    /**
     * The headers for this request.
     */
    private val headerParams: MutableMap<String, String> = HashMap<String, String>()

    /**
     * The connection ID of this request.
     */
    var connectionId = DEFAULT_CONNECTION_ID

    val headers: Map<String,String> = Collections.unmodifiableMap(headerParams)

    /**
     * These getters throw if baseUrl was never set, which the init block prevents by always
     * assigning it or throwing.
     */
    val protocol: String
        get() = baseUrl!!.protocol

    val host: String
        get() = baseUrl!!.host

    val port: Int
        get() = baseUrl!!.port

    var isCancelled = false
        private set

    /**
     * The number of times this request should be retried.
     */
    var retryCount: Int = 0

    /**
     * The base url.
     */
    private var baseUrl: URL? = null

    /**
     * Overrides the protocol of the base url; must be one of http, https or ftp.
     */
    private var overrideProtocol: String? = null

    protected open val httpMethod: String
        get() = "GET"

    init {
        // The property initializer for overrideProtocol has not run yet when this block executes,
        // so this local is always null here and the validation and override branch are skipped.
        val overrideProtocol = this.overrideProtocol
        if (overrideProtocol != null) {
            if (overrideProtocol != "http" && overrideProtocol != "https" && overrideProtocol != "ftp")
                throw IllegalStateException("Invalid override protocol: $overrideProtocol")
        }

        val protocol = url.protocol
        var urlWithOverriddenProtocol = url
        try {
            if (overrideProtocol != null) {
                // Rebuilding the URL this way keeps only host and file, so any explicit port is
                // dropped.
                urlWithOverriddenProtocol = URL(overrideProtocol, url.host, url.file)
            } else if (protocol == null || protocol.isEmpty()) {
                // default to HTTP
                urlWithOverriddenProtocol = URL("http", url.host, url.file)
            }
        } catch (e: MalformedURLException) {
            // not a valid URL
            throw IllegalArgumentException("Invalid host!", e)
        }

        baseUrl = urlWithOverriddenProtocol
    }

    /**
     * Create a new Request.
     *
     * @param host The web host for this request.
     */
    protected constructor(host: String) : this(URL(host))

    // ===========================================================
    // Methods
    // ===========================================================

    fun cancel() {
        // Only sets the flag; an in-flight call is not stopped here, and the flag is exposed to
        // responses via wasCancelled().
        isCancelled = true
    }

    fun requestBuilder(): HttpRequestBuilder {
        // Captured before apply, because inside the builder url, method, headers and body resolve
        // to HttpRequestBuilder members.
        val self = this
        return HttpRequestBuilder().apply {
            url.takeFrom(self.buildUrl())
            method = HttpMethod(self.httpMethod)
            headerParams.forEach { (name, value) ->
                if (!name.equals(HttpHeaders.ContentType, true))
                    headers.append(name, value)
            }
            body = requestBodyToOutgoingContent(self.requestBody)
        }
    }

    /**
     * Builds URL from base url and adds query parameters.
     *
     * @return URL for this request.
     */
    open fun buildUrl(): String {
        return buildUrl("")
    }

    protected fun buildUrl(path: String): String {
        // String concatenation binds after the .plus chain, so "?" and the joined params are
        // appended to path before the base URL is prepended; with no params the result is just
        // base URL plus path.
        val builder = baseUrl.toString() + path
                .plus(if (queryParams.isEmpty()) "" else "?")
                .plus(queryParams.entries.joinToString("&", transform = {
                    "${it.key}=${it.value}"
                }))

        return builder
    }

    /**
     * This will add a header to the request.
     *
     * @param name
     * @param value
     */
    fun addHeader(name: String, value: String) {
        // Names are trimmed and lowercased with Locale.US, so "Content-Type" and " content-type"
        // share one entry and the later call wins; header() must normalise the same way.
        headerParams[name.trim().lowercase(Locale.US)] = value.trim()
    }

    /**
     * Add an If-Modified-Since header to the request.
     *
     * @param lastModified the date to use.
     */
    fun addIfModifiedSinceHeader(lastModified: Date) {
        // Formats as e.g. "Tue, 15 Nov 1994 08:12:31 GMT"; the zone printed is the formatter's
        // time zone, GMT.
        val text = HEADER_DATE_PATTERN_RFC1123.format(lastModified)
        addHeader(HEADER_IF_MODIFIED_SINCE, text)
    }

    /**
     * Allows to read a header from the request.
     *
     * @param name the header name.
     * @return the value of the header.
     */
    fun header(name: String): String? {
        return headerParams[name.trim().lowercase(Locale.US)]
    }

    /**
     * This will add a query parameter to the request.
     *
     * @param name
     * @param value
     */
    fun addQueryParam(name: String, value: Any) {
        // The value is percent-encoded when stored, so queryParam() returns the encoded form; the
        // name is only trimmed and lowercased, not encoded.
        queryParams[name.trim().lowercase(Locale.US)] = Uri.encode(value.toString().trim())
    }

    /**
     * Allows to read a query param from the request.
     *
     * @param name the parameter name.
     * @return the value of the parameter.
     */
    fun queryParam(name: String): String? {
        return queryParams[name.trim().lowercase(Locale.US)]
    }

    /**
     * Builds the response for this request.
     *
     * @param httpResponse The HTTP response. May be null.
     * @param exception The exception that occurred. May be null.
     * @return the response.
     */
    abstract fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): T
}

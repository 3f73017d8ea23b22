/*
 * Builds one Ktor client when constructed and sends every request through it; the client follows
 * redirects, sets a fixed user agent and stores cookies in shared preferences. For each request,
 * execute counts a retry, tells the listener it started and checks for cancellation both before
 * and after sending. A successful call is wrapped in a KtorHttpResponse, and the request turns
 * that response or the caught error into a parsed response. The cookie storage belongs to both the
 * client and clearSession.
 */
package com.garsavex.network

import android.content.Context

import com.garsavex.R
import com.garsavex.billing.BillingFactory
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.network.ktor.KtorHttpResponse
import com.garsavex.network.ktor.UserAgentOverride

import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.engine.android.Android
import io.ktor.client.features.HttpRedirect
import io.ktor.client.features.cookies.HttpCookies
import io.ktor.http.HttpMessage
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.util.toMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Handles requests using the HTTP network library.
 */
internal class HttpRequestHandler(context: Context, networkManager: NetworkManager) :
        RequestHandler {
    /**
     * Built from the application context so the handler keeps no reference to an activity;
     * clearSession empties this same instance.
     */
    private val cookiesStorage = SharedPrefsCookiesStorage(context.applicationContext)
    /**
     * Volatile so that execute, on whatever thread it runs, sees the client written by
     * setHttpClient.
     */
    @Volatile
    private var mHttpClient: HttpClient? = null
    /**
     * Filled by newHttpClient before the client is installed, so the user agent plugin and this
     * getter report the same string.
     */
    private var _userAgentString: String = ""
    override val userAgentString: String get() = _userAgentString

    init {
        setHttpClient(newHttpClient(networkManager, context.applicationContext))
    }

    @Synchronized
    private fun setHttpClient(client: HttpClient) {
        mHttpClient = client
    }

    private fun newHttpClient(networkManager: NetworkManager, context: Context): HttpClient {
        // Parts are appended in order: the fixed prefix, the resource extra, "-devopts" when
        // developer options are on, a space and the billing method when there is one, then the
        // package name.
        _userAgentString = with(StringBuilder()) {
            append("219/6.13.5 Android")
            append(context.getString(R.string.user_agent_extra))
            append(if (UserSharedPreferences.get().areDeveloperOptionsEnabled()) "-devopts" else "")
            if (BillingFactory.getBillingMethod(context) != null)
                append(" ${BillingFactory.getBillingMethod(context)}")
            append(" com.garsavex")
            this
        }.toString()

        // Resource values are seconds and the divider uses integer division: 15 / 2 gives 7, which
        // becomes 7000 ms in the engine.
        val conTimeout = context.resources.getInteger(R.integer.network_connection_timeout) /
                networkManager.timeoutDivider
        // The override applies only when positive; the divider applies in both branches.
        val readTimeout = (if (networkManager.socketTimeoutOverride > 0) {
            networkManager.socketTimeoutOverride
        } else {
            context.resources.getInteger(R.integer.network_socket_timeout)
        }) / networkManager.timeoutDivider

        return HttpClient(Android) {
            install(HttpRedirect)
            install(UserAgentOverride) {
                userAgent = _userAgentString
            }
            install(HttpCookies) {
                storage = cookiesStorage
            }
            engine {
                connectTimeout = conTimeout * 1000
                socketTimeout = readTimeout * 1000
            }
        }
    }

    override suspend fun <T : Response, U : Request<T>> execute(
            request: U,
            listener: ConnectionListener<T>?,
            flags: Int): T? {
        // Incremented on every call, including calls that end up cancelled.
        request.retryCount += 1
        listener?.onStart(request)

        // A cancelled request returns null after onCancel; onFinish is not called.
        if (request.isCancelled) {
            listener?.onCancel(request)
            return null
        }

        var url: String? = null
        var error: Exception? = null
        var call: HttpClientCall? = null
        // Exceptions from building the URL or sending the request are not rethrown; they go to
        // buildResponse as the error.
        try {
            val requestBuilder = request.requestBuilder()
            url = request.buildUrl()

            TwLog.d(
                    javaClass,
                    "Sending request to: $url${
                        if (request.headers.isNotEmpty())
                            "\nHeaders: ${request.headers.entries.joinToString { "${it.key} = ${it.value}" }}" else ""
                    }${if (request.requestBody != EmptyBody)
                        "\nRequest body: ${request.requestBody}" else ""
                    }")
            call = mHttpClient!!.execute(requestBuilder)
        } catch (e: Exception) {
            TwLog.e(javaClass, "Request failed: $url", e)
            error = e
        }
        // A cancellation during the call throws away even a successful result.
        if (request.isCancelled) {
            listener?.onCancel(request)
            return null
        }

        val httpResponse = call?.response
        // Content type is reduced to type/subtype with no parameters; a missing type gives "" and
        // a missing length gives 0.
        val ktorResponse: KtorHttpResponse? =
            if (call != null && httpResponse != null) KtorHttpResponse(
                    httpResponse.content,
                    httpResponse.status,
                    (httpResponse as HttpMessage).contentType()?.let { ct -> "${ct.contentType}/${ct.contentSubtype}" } ?: "",
                    httpResponse.contentLength() ?: 0,
                    httpResponse.headers.toMap()
            )
            else null

        val response = request.buildResponse(ktorResponse, error)
        response.parse()

        if (listener != null) {
            // onError runs before onFinish, and only when parsing left an exception on the
            // response.
            response.exception?.let { listener.onError(request, it) }
            listener.onFinish(request, response)
        }

        TwLog.i(javaClass, "Received response from $url:\n$response")
        return response
    }

    override fun clearSession() {
        // Fire-and-forget on IO, so cookies may still exist when this method returns.
        GlobalScope.launch(Dispatchers.IO) {
            cookiesStorage.clear()
        }
    }
}

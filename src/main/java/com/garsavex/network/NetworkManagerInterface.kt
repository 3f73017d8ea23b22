/*
 * Declares the manager's contract: blocking, listener-based and Future-based request execution,
 * cancellation, session clearing, a two-state connectivity status with listeners, and the user
 * agent query.
 */
package com.garsavex.network

import java.util.concurrent.Future

interface NetworkManagerInterface {

    fun <T : Response> execute(request: Request<T>): T?
    fun <T : Response> executeAsync(request: Request<T>, listener: ConnectionListener<T>?): Int
    fun <T : Response> executeAsyncWithFuture(request: Request<T>, listener: ConnectionListener<T>): Future<T?>
    fun <T : Response> cancel(request: Request<T>)
    fun clearSession()
    fun getStatus(): Status
    fun addStatusListener(listener: NetworkStatusListener)
    fun removeStatusListener(listener: NetworkStatusListener)
    fun isActiveNetworkConnected(): Boolean
    fun getUserAgentString(): String
    enum class Status {CONNECTED, DISCONNECTED}
}

/*
 * Declares a handler that runs a request and returns its typed response, possibly null.
 */
package com.garsavex.network

interface RequestHandler {

    val userAgentString: String

    suspend fun <T : Response, U:Request<T>> execute(request: U, listener: ConnectionListener<T>?, flags: Int): T?

    fun clearSession()

}

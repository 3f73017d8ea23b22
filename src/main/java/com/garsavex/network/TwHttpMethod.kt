/*
 * Provides the GET and POST method names as compile-time string constants.
 */
package com.garsavex.network

object TwHttpMethod
{
    const val GET = "GET"
    const val POST = "POST"
}

package com.garsavex.network

/**
 * This represents the body of a [Request].
 */
sealed class RequestBody

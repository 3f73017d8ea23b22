package com.garsavex.network

/**
 * Empty request body.
 */
object EmptyBody : RequestBody()

package com.garsavex.network

import java.io.File

/**
 * Wraps files passed as request body.
 */
data class FileBody @JvmOverloads constructor(val file: File, val contentType: String = "") : RequestBody()

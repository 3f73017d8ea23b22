package com.garsavex.helpers

/**
 * Dummy marker object.
 */
internal object UninitializedValue

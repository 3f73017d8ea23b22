package com.garsavex.helpers

/**
 * Dummy marker object.
 */
private object UninitializedValue

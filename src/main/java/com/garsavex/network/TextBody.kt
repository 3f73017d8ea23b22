/*
 * Describes a text request body with its content type and charset, and builds URL-encoded form
 * bodies from key-value maps.
 */
package com.garsavex.network

import java.net.URLEncoder
import java.nio.charset.Charset
import kotlin.text.Charsets

data class TextBody(val value: String, val contentType: String = "", val charset: Charset = Charsets.UTF_8) : RequestBody() {

    companion object {

        @JvmOverloads
        @JvmStatic
        fun formBody(values: Map<String, Any?>, charset: Charset = Charsets.UTF_8): TextBody {
            // Entries with null values are skipped, and only values are encoded while keys are
            // used as is; {a: "x y", b: null} gives a=x+y.
            val serialized = values.asSequence().mapNotNull { entry ->
                entry.value?.let { entry.key + "=" + URLEncoder.encode(it.toString(), charset.name()) }
            }.joinToString(separator = "&")

            return TextBody(serialized, "application/x-www-form-urlencoded", charset)
        }

    }

}

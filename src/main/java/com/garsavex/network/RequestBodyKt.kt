/*
 * Wraps TextBody.formBody in two FormBody functions, with UTF-8 as the default charset.
 */
@file:JvmName("RequestBodyKt")

package com.garsavex.network

import java.nio.charset.Charset

fun FormBody(values: Map<String, Any>, charset: Charset = Charsets.UTF_8): TextBody {
    return TextBody.formBody(values, charset)
}

/**
 * The pairs are put into a map with mapOf, so a repeated key keeps only its last value.
 */
fun FormBody(vararg values: Pair<String, Any>, charset: Charset = Charsets.UTF_8): TextBody {
    return TextBody.formBody(mapOf(*values), charset)
}

/*
 * A Ktor client feature that forces one fixed User-Agent on every request of the client it is
 * installed in. prepare runs the install block on a fresh Config and builds the feature from it.
 * install then adds an interceptor in the State phase that sets the header, replacing any value
 * set before that phase.
 */
package com.garsavex.network.ktor

import io.ktor.client.HttpClient
import io.ktor.client.features.HttpClientFeature
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.http.HttpHeaders
import io.ktor.util.AttributeKey

class UserAgentOverride(val userAgent: String) {

    companion object : HttpClientFeature<Config, UserAgentOverride> {
        override val key = AttributeKey<UserAgentOverride>("UserAgentOverride")

        override fun prepare(block: Config.() -> Unit): UserAgentOverride {
            val config = Config()
            block(config)
            return UserAgentOverride(config.userAgent)
        }

        override fun install(feature: UserAgentOverride, scope: HttpClient) {
            scope.requestPipeline.intercept(HttpRequestPipeline.State) {
                context.headers[HttpHeaders.UserAgent] = feature.userAgent
            }
        }
    }

    class Config {
        /**
         * Keeps this default unless the install block assigns a value.
         */
        var userAgent: String = ""
    }
}

/*
 * Keeps Ktor client cookies in memory, grouped by domain, and mirrors each group into one
 * SharedPreferences entry whose key is a prefix plus the domain and whose value is a comma-joined
 * list of Base64 strings of Java-serialized TwCookie objects. The constructor loads every stored
 * group, drops expired cookies and rewrites the stored strings. addCookie updates both the
 * in-memory set and the stored string. get reads only from memory, matched by a two-label domain
 * derived from the request host, and clear wipes both.
 */
package com.garsavex.network

import android.annotation.SuppressLint
import android.content.Context
import com.garsavex.helpers.Base64
import com.garsavex.helpers.TwLog
import io.ktor.client.features.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.util.date.GMTDate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Collections

/**
 * Stores cookies grouped by domain. Each domain is stored in separated `SharedPreferences`
 * item.
 */
class SharedPrefsCookiesStorage(context: Context): CookiesStorage {

    companion object {
        /**
         * Only preference keys starting with this prefix are read at startup; the rest of the key
         * is the cookie domain with any leading dot removed.
         */
        private const val COOKIES_PREFIX = "COOKIES_"
    }

    private val prefs = context.getSharedPreferences(SharedPrefsCookiesStorage::class.java.name, Context.MODE_PRIVATE)
    /**
     * Maps a domain to a synchronized set of cookies; the map itself is a plain, unsynchronized
     * mutable map.
     */
    private val cookies = mutableMapOf<String, MutableSet<TwCookie>>()

    init {
        // Read all cookies from storage and create objects from them for in-memory storage
        // "Outdated" cookies are being removed.
        val start = System.currentTimeMillis()
        prefs.all.asSequence()
            .filter { it.key.startsWith(COOKIES_PREFIX) }
            .forEach {
                // An expires of 0 means no known expiry and keeps the cookie; with start = 1000, a
                // cookie expiring at 900 is dropped, while ones at 1500 or 0 are kept.
                val cookieList = (it.value as String).split(",")
                    .map { cookieBase64 -> TwCookie.fromBase64(cookieBase64) }
                    .filterNot { cookie ->
                        // Excluding cookies with known expiration date in the past
                        cookie.expires?.takeIf { expires ->
                            expires != 0L
                        }?.let {expires ->
                            expires <= start
                        } ?: false
                    }
                if (cookieList.isNotEmpty()) {
                    // All cookies grouped by domain are serialized into single string
                    val domain = cookieList.first().domain ?: ""
                    // HashSet keeps the first of several equal elements it receives, so reversing
                    // the list lets later-appended (newer) entries win over older ones in the
                    // stored string.
                    val cookieSet = Collections.synchronizedSet(HashSet<TwCookie>(cookieList.asReversed()))
                    cookies[domain] = cookieSet
                }
            }

        // Apply changes right away by updating storage
        for ((domain, cookieSet) in cookies) {
            // Rewrites each group without its expired or duplicate entries; apply() writes
            // asynchronously.
            prefs.edit().putString(
                COOKIES_PREFIX + domain,
                cookieSet.joinToString(",") { it.toBase64() }
            ).apply()
        }

        TwLog.i(SharedPrefsCookiesStorage::class.java, "Cookies deserialized from storage and outdated removed in " +
                "${System.currentTimeMillis() - start}ms: ${cookies.entries.joinToString("\n")}")
    }

    @SuppressLint("ApplySharedPref")
    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        val twCookie = cookie.toTwCookie()
        val domain = twCookie.domain ?: ""
        cookies.getOrPut(domain) {
            Collections.synchronizedSet(HashSet())
        }.let {
            // Removing first is needed because HashSet.add leaves an existing equal element in
            // place; this makes the new cookie replace it.
            it.remove(twCookie)
            it.add(twCookie)
        }

        // commit() is used instead of apply(), blocking the thread.
        prefs.edit().putString(
            COOKIES_PREFIX + domain,
            prefs.getString(COOKIES_PREFIX + domain, "")!!.let {
                // The stored string is only ever appended to, so it can keep old equal entries
                // until the constructor's reversed set collapses them on the next load.
                if (it.isBlank()) {
                    twCookie.toBase64()
                } else {
                    it + "," + twCookie.toBase64()
                }
            }
        ).commit()
    }

    override suspend fun get(requestUrl: Url): List<Cookie> {
        val now = System.currentTimeMillis()
        // Lookup uses the exact map key, so a cookie is returned only if its stored domain equals
        // the derived two-label form.
        return cookies[requestUrl.getDomain()].orEmpty()
            .filterNot { cookie -> cookie.expires?.let { it != 0L && it <= now } ?: false }
            .map { it.toKtorCookie() }
    }

    private fun Url.getDomain() = host.removePrefix("www").split(".").takeLast(2).joinToString(".")

    @SuppressLint("ApplySharedPref")
    fun clear() {
        // clear() on the editor removes every key in this preferences file, not only the cookie
        // entries.
        cookies.clear()
        // commit() is used instead of apply(), blocking the thread.
        prefs.edit().clear().commit()
    }

    /**
     * A missing expiry is stored as 0, which the expiry filters treat as never expiring; the
     * leading dot is stripped so the domain matches the map keys.
     */
    private fun Cookie.toTwCookie() = TwCookie(
        name = name,
        value = value,
        expires = expires?.timestamp ?: 0,
        domain = domain?.removePrefix("."),
        path = path,
        secure = secure
    )

    private fun TwCookie.toKtorCookie() = Cookie(
        name = name,
        value = value,
        expires = GMTDate(expires),
        domain = domain,
        path = path,
        secure = secure
    )

    /**
     * Uses Java serialization, encoded as Base64 so it fits in a preference string; fromBase64
     * below reverses it.
     */
    private fun TwCookie.toBase64(): String {
        val byteArrayOutputStream= ByteArrayOutputStream()
        ObjectOutputStream(byteArrayOutputStream).use {
            it.writeObject(this)
        }
        return Base64.encode(byteArrayOutputStream.toByteArray())
    }

    private fun TwCookie.Companion.fromBase64(base64String: String): TwCookie {
        val bytes = Base64.decode(base64String)
        return ObjectInputStream(ByteArrayInputStream(bytes)).use {
            it.readObject()
        } as TwCookie
    }

}

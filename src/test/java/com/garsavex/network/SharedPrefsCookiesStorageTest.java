/*
 * Checks SharedPrefsCookiesStorage as the HTTP client uses it. Cookies are added for a sign-in URL
 * and read back for another path on the same host. In the first test the read goes through a new
 * storage over the same shared preferences, and in the second through the same storage. The Kotlin
 * suspend functions are called from Java by passing the continuation that runBlocking provides.
 */
package com.garsavex.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import io.ktor.http.Cookie;
import io.ktor.http.CookieEncoding;
import io.ktor.http.Url;
import io.ktor.http.URLUtilsKt;
import io.ktor.util.date.GMTDate;
import io.ktor.util.date.DateJvmKt;

import java.util.Collections;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedPrefsCookiesStorageTest {

    /**
     * Builds a cookie called name with the value name-value, max-age passed as 0, path /, not
     * secure and not HttpOnly; with expires null it is a session cookie.
     */
    private static Cookie cookie(String name, String domain, GMTDate expires) {
        return new Cookie(name, name + "-value", CookieEncoding.URI_ENCODING, 0, expires, domain, "/", false, false,
                Collections.emptyMap());
    }

    @Test
    public void sessionCookieOutlivesARestartAndAnExpiredOneIsDropped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Url signIn = URLUtilsKt.Url("http://localhost:8080/en/user_mgmt_sign_in");
        SharedPrefsCookiesStorage storage = new SharedPrefsCookiesStorage(context);
        // Both cookies come from the same sign-in response; the lambda returns the last addCookie
        // result as the value of the block.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            storage.addCookie(signIn, cookie("SID", ".localhost", null), continuation);
            // GMTDate(1000L) is one second after the epoch, long past, so OLD must not come back.
            return storage.addCookie(signIn, cookie("OLD", "localhost", DateJvmKt.GMTDate(1000L)), continuation);
        });

        // a new storage reads what the app kept before it was restarted
        Url checkSession = URLUtilsKt.Url("http://localhost:8080/en/user_mgmt_check_session");
        // A new storage over the same context has to load SID from shared preferences, so the
        // cookies cannot be held only in memory.
        List<Cookie> cookies = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> new SharedPrefsCookiesStorage(context).get(checkSession, continuation));

        // Exactly one cookie comes back: SID, whose domain .localhost still matches the host
        // localhost, and not the expired OLD.
        assertEquals(1, cookies.size());
        assertEquals("SID", cookies.get(0).getName());
        assertEquals("SID-value", cookies.get(0).getValue());
    }

    @Test
    public void aCookieTheServerExpiresIsNoLongerSent() throws Exception {
        Url signIn = URLUtilsKt.Url("http://localhost:8080/en/user_mgmt_sign_in");
        SharedPrefsCookiesStorage storage = new SharedPrefsCookiesStorage(RuntimeEnvironment.getApplication());
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            storage.addCookie(signIn, cookie("SID", "localhost", null), continuation);
            // signing out, the server deletes the cookie by sending it with an expiry in the past
            return storage.addCookie(signIn, cookie("SID", "localhost", DateJvmKt.GMTDate(1000L)), continuation);
        });

        Url checkSession = URLUtilsKt.Url("http://localhost:8080/en/user_mgmt_check_session");
        List<Cookie> cookies = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> storage.get(checkSession, continuation));

        // Zero shows the expired SID replaced the session SID with the same name, domain and path,
        // instead of sitting beside it.
        assertEquals(0, cookies.size());
    }
}

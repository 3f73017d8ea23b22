/*
 * Checks that sign-in through the Google-backed authenticator fails with a single
 * AuthenticationFailedEvent that is not marked canceled when Play services are missing. Events
 * reach failures through the default bus, and the test pumps the main looper until one arrives.
 */
package com.garsavex.account.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.Authenticator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthenticatorTest {

    private final List<AuthenticationFailedEvent> failures = new ArrayList<>();

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(AuthenticationFailedEvent event) {
        failures.add(event);
    }

    @Test
    public void signInWithoutGooglePlayServicesFails() throws InterruptedException {
        Authenticator authenticator = new GoogleIdentityProvider("token").newAuthenticator();

        authenticator.authenticateForSignIn(Robolectric.buildActivity(Activity.class).setup().get());
        // Play services answer the connection on their own thread.
        for (int i = 0; i < 100 && failures.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(1, failures.size());
        assertFalse(failures.get(0).isCanceled());
    }
}

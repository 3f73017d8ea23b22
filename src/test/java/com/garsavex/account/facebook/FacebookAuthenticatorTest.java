/*
 * Checks that the Facebook-backed authenticator reports failure as an AuthenticationFailedEvent on
 * the default bus. It does so once when the user cancels the SDK's login screen, and once when a
 * silent sign-in finds no Facebook session. The test registers for these events in setUp and
 * collects them in failures. Each case then asserts that exactly one event arrived and checks its
 * canceled flag.
 */
package com.garsavex.account.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookAuthenticatorTest {

    /**
     * A plain list read right after the calls, so these failures are expected to be posted
     * synchronously on the test thread.
     */
    private final List<AuthenticationFailedEvent> failures = new ArrayList<>();
    private Authenticator authenticator;

    @Before
    public void setUp() {
        // Android creates the SDK's init provider before the app starts; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.garsavex.FacebookInitProvider");
        EventBus.getDefault().register(this);
        // A new authenticator for each test, built from a provider that holds only the token
        // string.
        authenticator = new FacebookIdentityProvider("token").newAuthenticator();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(AuthenticationFailedEvent event) {
        failures.add(event);
    }

    @Test
    public void signInOpensFacebooksLoginAndACancelFailsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        authenticator.authenticateForSignIn(activity);
        // The login is started for a result, and its request code is what must be passed back to
        // onActivityResult.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // A canceled result with no data is expected to end as a single failure marked canceled.
        authenticator.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);

        assertEquals(1, failures.size());
        assertTrue(failures.get(0).isCanceled());
    }

    @Test
    public void silentSignInWithoutAFacebookSessionFails() {
        // Only the application context is passed, with no activity, so no login screen can be
        // shown.
        authenticator.authenticateForSignInSilently(RuntimeEnvironment.getApplication());

        assertEquals(1, failures.size());
        assertFalse(failures.get(0).isCanceled());
    }
}

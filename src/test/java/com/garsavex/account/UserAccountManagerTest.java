/*
 * Exercises the account manager's asynchronous sign-up, sign-in, sign-out, data refresh and
 * session extension against a local backend. A fresh backend starts for each test on a free port,
 * and the API client is pointed at its URL. Every result arrives as an event on the default bus:
 * the test registers itself, onEvent queues each event, and await drains that queue until an event
 * of the wanted type turns up. Restarting the backend keeps its port but drops its sessions, which
 * is how the expiry paths are reached. The manager is a shared singleton, so initialize is used to
 * check what its state keeps across a reload.
 */
package com.garsavex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.api.ApiManager;
import com.garsavex.models.Language;
import com.garsavex.stubs.backend.BackendServer;

import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

/**
 * The account calls of the app (started through its Application, AppState) against the stand-in
 * backend on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountManagerTest {
	/**
	 * An account the tests sign in with without signing up first, so the backend must know it from
	 * its start; refreshing its data is expected to return the username "demo".
	 */
	private static final String DEMO_EMAIL = "demo@example.com";
	private static final String DEMO_PASSWORD = "demo1234";

	/**
	 * Thread-safe, so events posted from whichever thread the async calls finish on can be queued
	 * while await polls on the test thread.
	 */
	private final LinkedBlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
	private BackendServer mBackend;
	private UserAccountManager mManager;
	private Context mContext;

	/**
	 * Receives every event posted on the default bus.
	 */
	public void onEvent(Object event) {
		// Only await removes events, so an event left from an earlier step can still satisfy a
		// later await of the same type.
		mEvents.add(event);
	}

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// Port 0 lets the backend take any free port; its resulting URL is handed to the API
		// singleton before the manager makes any call.
		mBackend = BackendServer.start(0);
		ApiManager.getInstance().setApiRequestServerUrl(new URL(mBackend.url()));
		mManager = UserAccountManager.getInstance();
		// Registered last and unregistered in tearDown, so this instance only collects events from
		// its own test.
		EventBus.getDefault().register(this);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
		mBackend.stop();
	}

	/**
	 * Polls in 100 ms steps for up to 20 seconds, and drops events of other types rather than
	 * putting them back. For example, with a failure event queued before a success, awaiting the
	 * success returns it and the failure is lost. A timed-out poll yields null, which isInstance
	 * rejects, so the loop simply goes on until the deadline and then throws.
	 */
	private <T> T await(Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object event = mEvents.poll(100, TimeUnit.MILLISECONDS);
			if (type.isInstance(event)) {
				return type.cast(event);
			}
		}
		throw new AssertionError("No " + type.getSimpleName() + " posted");
	}

	/**
	 * A restarted backend knows no session, so it answers the old cookie with "session expired".
	 */
	private void restartBackend() throws Exception {
		// The same port is reused because the API client still holds the old URL.
		int port = mBackend.port();
		mBackend.stop();
		mBackend = BackendServer.start(port);
	}

	private User signInDemo() throws InterruptedException {
		mManager.signInAsync(new GarsavexIdentityProvider(DEMO_PASSWORD), DEMO_EMAIL, null, null, true, false, null,
				Language.en);
		// Blocks until sign-in succeeds, so callers continue as a signed-in user.
		return await(SignInSuccessfulEvent.class).getUser();
	}

	@Test
	public void signUpWithCodeThenSignInKeepsTheUserAcrossInitialize() throws Exception {
		String email = "new@example.com";
		mManager.sendSignupEmailAsync(email, null, null, Language.en, null);
		await(SendSignUpEmailSuccessfulEvent.class);
		// The code is read from the backend's record for this email, as a user would read it from
		// the mail.
		String code = mBackend.verificationCode(email);

		mManager.verifyCodeAsync(code, null, Language.en);
		long userId = await(VerifyCodeSuccessfulEvent.class).getResponse().getUserId();
		mManager.signUpAsync(userId, code, new GarsavexIdentityProvider("secret1"), "newbie", null, null,
				Language.en);
		assertEquals(userId, await(SignInSuccessfulEvent.class).getUser().getId());

		mManager.signInAsync(new GarsavexIdentityProvider("secret1"), email, null, null, true, false, null,
				Language.en);
		User user = await(SignInSuccessfulEvent.class).getUser();
		assertEquals(userId, user.getId());
		assertEquals("newbie", user.getUsername());

		// The signed-in user and last email must still be there after initialize with the
		// application context, so they cannot have been held only in memory.
		mManager.initialize(mContext);
		assertEquals(userId, mManager.getSignedInUserId());
		assertEquals(email, mManager.getSignedInUser().getEmail());
		assertEquals(email, mManager.getLastSignedInUserEmail());
	}

	@Test
	public void wrongPasswordPostsTheServersCode() throws Exception {
		mManager.signInAsync(new GarsavexIdentityProvider("wrong1"), DEMO_EMAIL, null, null, true, false, null,
				Language.en);
		SignInFailedEvent event = await(SignInFailedEvent.class);
		// The test expects a wrong password to yield the server's code 1005 on the failure event,
		// together with a message.
		assertEquals(1005, event.getErrorCode());
		assertNotNull(event.getErrorMessage());
		assertFalse(mManager.isSignedIn());
	}

	@Test
	public void signOutClearsTheUser() throws Exception {
		signInDemo();
		mManager.signOutAsync();
		// An explicit sign-out is expected to be reported as interactive.
		assertTrue(await(SignOutSuccessfulEvent.class).isInteractive());
		assertNull(mManager.getSignedInUser());
		mManager.initialize(mContext);
		// After sign-out, initialize is expected to yield 0 as the signed-in user id.
		assertEquals(0L, mManager.getSignedInUserId());
	}

	@Test
	public void expiredSessionAnswerInvalidatesTheSession() throws Exception {
		signInDemo();
		restartBackend();
		// The restarted backend no longer knows the session, so the refresh is expected to fail
		// with 1001, and the manager to drop its user.
		mManager.refreshUserDataAsync(Language.en);
		assertEquals(1001, await(RefreshUserDataFailedEvent.class).getErrorCode());
		assertNull(mManager.getSignedInUser());
	}

	@Test
	public void forcedSessionExtensionSignsInAgainSilently() throws Exception {
		User user = signInDemo();
		restartBackend();
		// With the session gone, extendSession with these flags is expected to sign in again on
		// its own and post a success for the same user; the refresh that follows then succeeds.
		mManager.extendSession(true, true, true, Language.en);
		assertEquals(user.getId(), await(SignInSuccessfulEvent.class).getUser().getId());
		mManager.refreshUserDataAsync(Language.en);
		assertEquals("demo", await(RefreshUserDataSuccessfulEvent.class).getUser().getUsername());
	}
}

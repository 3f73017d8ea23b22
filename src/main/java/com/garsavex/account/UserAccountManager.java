/*
 * Keeps the signed-in User of the app and runs every account request synchronously through
 * NetworkManager, turning each answer into a Successful or Failed event on the default EventBus;
 * the *Async methods only wrap those calls in Asyncer. Every success that changes the user builds
 * a new User and passes it through setSignedInUser, which serializes it into shared preferences
 * and starts OnUserChangedTask when the user id changes. Keeping the session alive loops through
 * other threads: extendSession records a pending silent sign-in and asks the provider's
 * authenticator. The Authentication event that comes back is finished here with signIn or
 * invalidateSession. initialize must run first, because the context and preferences are null until
 * then.
 */
package com.garsavex.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;

import com.garsavex.AppState;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.TextBody;
import com.garsavex.network.api.ApiResponse;
import com.garsavex.network.api.CheckSessionRequest;
import com.garsavex.network.api.CheckSessionResponse;
import com.garsavex.network.api.CheckUserInputRequest;
import com.garsavex.network.api.CheckUserInputResponse;
import com.garsavex.network.api.DeactivateDeviceRequest;
import com.garsavex.network.api.DeactivateDeviceResponse;
import com.garsavex.network.api.GetUserDataRequest;
import com.garsavex.network.api.GetUserDataResponse;
import com.garsavex.network.api.GetUserDevicesRequest;
import com.garsavex.network.api.GetUserDevicesResponse;
import com.garsavex.network.api.SendResetPasswordEmailRequest;
import com.garsavex.network.api.SendResetPasswordEmailResponse;
import com.garsavex.network.api.SendSignUpEmailRequest;
import com.garsavex.network.api.SendSignUpEmailResponse;
import com.garsavex.network.api.SignInRequest;
import com.garsavex.network.api.SignInResponse;
import com.garsavex.network.api.SignOutRequest;
import com.garsavex.network.api.SignOutResponse;
import com.garsavex.network.api.SignUpRequest;
import com.garsavex.network.api.SignUpResponse;
import com.garsavex.network.api.UpdateUserDataRequest;
import com.garsavex.network.api.UpdateUserDataResponse;
import com.garsavex.network.api.VerifyCodeRequest;
import com.garsavex.network.api.VerifyCodeResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import de.greenrobot.event.EventBus;

/**
 * Holds the signed-in {@link User} and runs every account call against the server. Each call
 * posts its Successful/Failed event on the default EventBus; the *Async variants run the call on a
 * background thread. The signed-in user is kept in this manager's shared preferences, so it
 * survives a restart of the app.
 */
public final class UserAccountManager {
	/**
	 * Preference file and keys of the stored user. Renaming any of them leaves the user saved
	 * under the old name unread, so the app starts signed out.
	 */
	private static final String USER_ACCOUNT_MANAGER_SHARED_PREFERENCES_FILE_NAME = "U_A_M_S_P";
	private static final String SIGNED_IN_USER = "S_I_U";
	private static final String LAST_SIGNED_IN_USER_EMAIL = "L_S_I_U_E";
	/**
	 * The server's answer code for an expired session.
	 */
	private static final int SESSION_EXPIRED = 1001;

	private Context mApplicationContext;
	private SharedPreferences mPreferences;
	/**
	 * Volatile, so background requests and the main thread see the latest user without locking;
	 * after initialize, writes happen only inside setSignedInUser under the manager's lock.
	 */
	private volatile User mSignedInUser;
	private volatile String mLastSignedInUserEmail;
	/**
	 * Time in milliseconds of the last confirmed session. Because it is 0 after initialize, the
	 * first non-forced extendSession always asks the server.
	 */
	private volatile long mLastCheckedSessionTime;
	/**
	 * The silent sign-in that extendSession started and no Authentication event has answered yet;
	 * it is read and cleared only under the manager's lock.
	 */
	private PendingIdentityProviderSilentSignIn mPendingSilentSignIn;

	public static UserAccountManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Must be called before any other method. Reads the signed-in user back from the preferences.
	 */
	public void initialize(Context context) {
		// Keeps the application context, not the one given, so this singleton holds no activity in
		// memory.
		mApplicationContext = context.getApplicationContext();
		mPreferences = mApplicationContext.getSharedPreferences(
				USER_ACCOUNT_MANAGER_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// A missing or unreadable stored user gives null, which counts as signed out.
		mSignedInUser = readUser(mPreferences.getString(SIGNED_IN_USER, null));
		mLastSignedInUserEmail = mPreferences.getString(LAST_SIGNED_IN_USER_EMAIL, null);
		mLastCheckedSessionTime = 0;
		// Silent sign-ins started by extendSession report back through the authentication events.
		if (!EventBus.getDefault().isRegistered(this)) {
			// The isRegistered check lets initialize run more than once, since EventBus refuses a
			// second registration of the same subscriber.
			EventBus.getDefault().register(this);
		}
	}

	public User getSignedInUser() {
		return mSignedInUser;
	}

	/**
	 * @return the id of the signed-in user, 0 when nobody is signed in.
	 */
	public long getSignedInUserId() {
		// Reads the volatile field once, so the null check and getId act on the same user.
		User user = mSignedInUser;
		return user != null ? user.getId() : 0L;
	}

	public boolean isSignedIn() {
		return mSignedInUser != null;
	}

	/**
	 * The e-mail address of the user who signed in last; kept after signing out.
	 */
	public String getLastSignedInUserEmail() {
		return mLastSignedInUserEmail;
	}

	// ---------------------------------------------------------------- sign-in, sign-up, sign-out

	public void signInAsync(final IdentityProvider provider, final String email, final Location location,
							final String countryIso, final boolean interactive, final boolean noCreate,
							final Boolean newsletter, final Language language) {
		// The returned response is dropped here; callers learn the outcome only from the posted
		// events.
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				signIn(provider, email, location, countryIso, interactive, noCreate, newsletter, language);
			}
		});
	}

	/**
	 * Sends two requests in order: the sign-in request creates the session, then the user data
	 * request loads the profile. It returns the sign-in response in every case, also when the
	 * later user data request failed.
	 */
	private SignInResponse signIn(IdentityProvider provider, String email, Location location, String countryIso,
								  boolean interactive, boolean noCreate, Boolean newsletter, Language language) {
		SignInResponse response = NetworkManager.getInstance().execute(new SignInRequest(provider, email, location,
				countryIso, interactive, noCreate, newsletter, language, mApplicationContext));
		// A null response gives error code -1 and a null message through the helpers. The user id,
		// code, devices and device limit are still passed on, since signUp and deactivateDevice
		// take such a user id and code back from a failed sign-in.
		if (response == null || !response.isApiStatusOK()) {
			EventBus.getDefault().post(new SignInFailedEvent(getErrorMessage(response), getErrorCode(response),
					response != null ? response.getUserId() : 0L,
					response != null ? response.getCode() : null,
					response != null ? response.getDevices() : null,
					response != null ? response.getActiveDeviceLimit() : 0));
			return response;
		}
		// The session cookie is set now; the profile comes from the user data call.
		GetUserDataResponse userDataResponse = NetworkManager.getInstance().execute(
				new GetUserDataRequest(mApplicationContext, language));
		// Here the server session exists but no user is stored; the event carries the sign-in's
		// user id and code, but no device list and a limit of 0.
		if (userDataResponse == null || !userDataResponse.isApiStatusOK()) {
			EventBus.getDefault().post(new SignInFailedEvent(getErrorMessage(userDataResponse),
					getErrorCode(userDataResponse), response.getUserId(), response.getCode(), null, 0));
			return response;
		}
		User user = new User(provider, response.getUserId(), userDataResponse.getUserData(),
				response.getDevices(), response.getActiveDeviceLimit());
		// Marks the session as just checked, so the hold-off in extendSession starts counting now.
		mLastCheckedSessionTime = System.currentTimeMillis();
		// The user is stored before the event is posted, so subscribers to SignInSuccessfulEvent
		// already see isSignedIn() as true.
		setSignedInUser(user, language);
		EventBus.getDefault().post(new SignInSuccessfulEvent(user));
		return response;
	}

	/**
	 * Completes a sign-up that a sign-in answered with "sign-up not completed" or that a sign-up
	 * e-mail started. The server signs the new user in, so success posts a SignInSuccessfulEvent.
	 */
	public void signUpAsync(final long userId, final String code, final IdentityProvider provider,
							final String username, final Location location, final String countryIso,
							final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				signUp(userId, code, provider, username, location, countryIso, language);
			}
		});
	}

	private void signUp(long userId, String code, IdentityProvider provider, String username, Location location,
						String countryIso, Language language) {
		SignUpRequest.Builder builder = new SignUpRequest.Builder(mApplicationContext, language);
		builder.setUserId(userId);
		builder.setCode(code);
		builder.setProvider(provider);
		builder.setUsername(username);
		builder.setLocation(location);
		builder.setCountryIso(countryIso);
		SignUpResponse response = NetworkManager.getInstance().execute(builder.build());
		if (response == null || !response.isApiStatusOK()) {
			EventBus.getDefault().post(new SignUpFailedEvent(userId, getErrorMessage(response),
					getErrorCode(response)));
			return;
		}
		// The server has signed the new user in; the device list is loaded when it is shown.
		GetUserDataResponse userDataResponse = NetworkManager.getInstance().execute(
				new GetUserDataRequest(mApplicationContext, language));
		if (userDataResponse == null || !userDataResponse.isApiStatusOK()) {
			EventBus.getDefault().post(new SignUpFailedEvent(userId, getErrorMessage(userDataResponse),
					getErrorCode(userDataResponse)));
			return;
		}
		// Unlike signIn, the User is built without a device list or device limit.
		User user = new User(provider, userId, userDataResponse.getUserData());
		mLastCheckedSessionTime = System.currentTimeMillis();
		setSignedInUser(user, language);
		EventBus.getDefault().post(new SignInSuccessfulEvent(user));
	}

	public void signOutAsync() {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				signOut();
			}
		});
	}

	private void signOut() {
		SignOutResponse response = NetworkManager.getInstance().execute(new SignOutRequest(mApplicationContext));
		// An expired session is signed out already.
		if (response == null || !(response.isApiStatusOK() || response.getApiResponseCode() == SESSION_EXPIRED)) {
			EventBus.getDefault().post(new SignOutFailedEvent(getErrorMessage(response), getErrorCode(response)));
			return;
		}
		// Passing true marks the SignOutSuccessfulEvent as one the user asked for, unlike
		// invalidateSession.
		endSession(true);
	}

	/**
	 * Ends the session of the signed-in user on this device without asking the server, e.g. after
	 * the server answered that the session has expired. Posts a non-interactive
	 * SignOutSuccessfulEvent when a user was signed in.
	 */
	public void invalidateSession() {
		endSession(false);
	}

	private void endSession(boolean interactive) {
		User user = mSignedInUser;
		// With nobody signed in, a NullIdentityProvider's authenticator still gets the
		// invalidateSession call. Only a real user is cleared and reported below, so ending twice
		// posts the event once.
		IdentityProvider provider = user != null ? user.getIdentityProvider() : new NullIdentityProvider();
		provider.newAuthenticator().invalidateSession(mApplicationContext);
		if (user == null) {
			return;
		}
		// Uses the app language from LanguageManager for the user-change task, since endSession is
		// given none.
		setSignedInUser(null, LanguageManager.getInstance().getAppLanguage());
		EventBus.getDefault().post(new SignOutSuccessfulEvent(interactive, provider));
	}

	// ---------------------------------------------------------------- session

	public void extendSessionAsync(final boolean forceSign, final boolean isInForeground, final boolean isConnected,
								   final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				extendSession(forceSign, isInForeground, isConnected, language);
			}
		});
	}

	/**
	 * Keeps the session of the signed-in user alive. Unless forced, the session is checked at most
	 * once per the server config's hold-off time; an expired session, or a forced call, signs the
	 * user in again silently through the user's identity provider. When that fails the session is
	 * invalidated.
	 *
	 * @param forceSign      sign in silently now, without hold-off and without checking first
	 * @param isInForeground whether the app is in the foreground
	 * @param isConnected    whether a network is connected; nothing happens without one
	 */
	public void extendSession(boolean forceSign, boolean isInForeground, boolean isConnected, Language language) {
		// The user is read once; the silent sign-in below uses this user's provider even if
		// another sign-in replaces the user meanwhile.
		User user = mSignedInUser;
		if (user == null || !isConnected) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!forceSign) {
			// Example: a hold-off of 300 s gives 300000 ms, so a check confirmed 120000 ms ago
			// returns here without a request.
			long holdoffMillis = 1000L * AppState.getInstance().getServerConfig().getSessionCheckHoldoffSeconds();
			if (now - mLastCheckedSessionTime < holdoffMillis) {
				return;
			}
			CheckSessionResponse response = NetworkManager.getInstance().execute(
					new CheckSessionRequest(mApplicationContext, language));
			// No answer leaves both the session and the hold-off untouched, so the next call asks
			// again.
			if (response == null) {
				return;
			}
			// Only an OK answer restarts the hold-off.
			if (response.isApiStatusOK()) {
				mLastCheckedSessionTime = now;
				return;
			}
			// Any other error code is ignored; only an expired session goes on to the silent
			// sign-in.
			if (response.getApiResponseCode() != SESSION_EXPIRED) {
				return;
			}
		}
		// The record is stored before the authenticator is asked, so even an answer that arrives
		// at once finds it. A newer call replaces any record not yet answered.
		synchronized (this) {
			mPendingSilentSignIn = new PendingIdentityProviderSilentSignIn(forceSign, isInForeground, now, language);
		}
		// The authenticator answers with an AuthenticationSuccessfulEvent or AuthenticationFailedEvent.
		user.getIdentityProvider().newAuthenticator().authenticateForSignInSilently(mApplicationContext);
	}

	/**
	 * Takes the record and clears it in one locked step, so of two answers only the first acts and
	 * any later one sees null.
	 */
	private synchronized PendingIdentityProviderSilentSignIn takePendingSilentSignIn() {
		PendingIdentityProviderSilentSignIn pending = mPendingSilentSignIn;
		mPendingSilentSignIn = null;
		return pending;
	}

	/**
	 * Finishes a silent sign-in started by extendSession; other authentications are left to the
	 * screens that started them.
	 */
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(AuthenticationSuccessfulEvent event) {
		// Authentications that other screens started find no pending record and are ignored, and
		// so is an answer that arrives after sign-out.
		PendingIdentityProviderSilentSignIn pending = takePendingSilentSignIn();
		User user = mSignedInUser;
		if (pending == null || user == null) {
			return;
		}
		// Signs in again with interactive false and noCreate true, with no location, country or
		// newsletter choice, using the stored user's e-mail and the provider the event brings.
		// signIn posts its own Successful or Failed event.
		SignInResponse response = signIn(event.getProvider(), user.getEmail(), null, null, false, true, null,
				pending.getLanguage());
		if (response != null && response.isApiStatusOK()) {
			// Overwrites the time that signIn just set with the one kept in the pending record.
			mLastCheckedSessionTime = pending.getNewLastCheckedSessionTime();
		} else if (response != null) {
			invalidateSession();
		}
	}

	@SuppressWarnings("unused")
	public void onEventBackgroundThread(AuthenticationFailedEvent event) {
		// A failed silent sign-in ends the session only on this device, posting a non-interactive
		// SignOutSuccessfulEvent.
		if (takePendingSilentSignIn() != null) {
			invalidateSession();
		}
	}

	// ---------------------------------------------------------------- sign-up helpers

	public void verifyCodeAsync(final String code, final String countryIso, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				VerifyCodeResponse response = NetworkManager.getInstance().execute(
						new VerifyCodeRequest(code, countryIso, language, mApplicationContext));
				if (response == null || !response.isApiStatusOK()) {
					EventBus.getDefault().post(new VerifyCodeFailedEvent(getErrorMessage(response),
							getErrorCode(response)));
				} else {
					// The success event carries the whole response for the subscriber to read.
					EventBus.getDefault().post(new VerifyCodeSuccessfulEvent(response));
				}
			}
		});
	}

	public void checkUserInputAsync(final long userId, final String username, final String password,
									final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				CheckUserInputResponse response = NetworkManager.getInstance().execute(
						new CheckUserInputRequest(userId, username, password, language, mApplicationContext));
				if (response == null || !response.isApiStatusOK()) {
					EventBus.getDefault().post(new CheckUserInputFailedEvent(getErrorMessage(response),
							getErrorCode(response), userId, username, password));
				} else {
					EventBus.getDefault().post(new CheckUserInputSuccessfulEvent(userId, username, password));
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread and blocks until NetworkManager answers; sendSignupEmailAsync is
	 * the background variant.
	 */
	public void sendSignupEmail(String email, Location location, String countryIso, Language language,
								Boolean newsletter) {
		SendSignUpEmailResponse response = NetworkManager.getInstance().execute(new SendSignUpEmailRequest(email,
				location, countryIso, language, newsletter, mApplicationContext));
		if (response == null || !response.isApiStatusOK()) {
			EventBus.getDefault().post(new SendSignUpEmailFailedEvent(getErrorMessage(response),
					getErrorCode(response)));
		} else {
			EventBus.getDefault().post(new SendSignUpEmailSuccessfulEvent());
		}
	}

	public void sendSignupEmailAsync(final String email, final Location location, final String countryIso,
									 final Language language, final Boolean newsletter) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				sendSignupEmail(email, location, countryIso, language, newsletter);
			}
		});
	}

	// ---------------------------------------------------------------- user data and passwords

	public GetUserDataResponse refreshUserData(Language language) {
		GetUserDataResponse response = NetworkManager.getInstance().execute(
				new GetUserDataRequest(mApplicationContext, language));
		User user = mSignedInUser;
		if (user == null || response == null || !response.isApiStatusOK()) {
			// onFailure runs first, so an expired session is ended, and its SignOutSuccessfulEvent
			// posted, before RefreshUserDataFailedEvent.
			onFailure(response);
			EventBus.getDefault().post(new RefreshUserDataFailedEvent(getErrorMessage(response),
					getErrorCode(response)));
			return response;
		}
		// Builds a new User from the current one and the fresh data; the stored User is replaced
		// rather than changed in place.
		user = new User(user, response.getUserData());
		setSignedInUser(user, language);
		EventBus.getDefault().post(new RefreshUserDataSuccessfulEvent(user));
		return response;
	}

	public void refreshUserDataAsync(final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				refreshUserData(language);
			}
		});
	}

	public GetUserDevicesResponse refreshDeviceList(Language language) {
		GetUserDevicesResponse response = NetworkManager.getInstance().execute(
				new GetUserDevicesRequest(mApplicationContext, language));
		User user = mSignedInUser;
		if (user == null || response == null || !response.isApiStatusOK()) {
			onFailure(response);
			EventBus.getDefault().post(new RefreshDeviceListFailedEvent(getErrorMessage(response),
					getErrorCode(response)));
			return response;
		}
		// Only the device list and device limit come from this answer.
		user = new User(user, response.getDevices(), response.getActiveDeviceLimit());
		setSignedInUser(user, language);
		EventBus.getDefault().post(new RefreshDeviceListSuccessfulEvent(user));
		return response;
	}

	public void refreshDeviceListAsync(final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				refreshDeviceList(language);
			}
		});
	}

	/**
	 * Sends the request and, when the server accepts it, keeps the fields that it sent, with their
	 * values from the new user data, for the signed-in user. The request code is handed back in the
	 * event.
	 */
	public void updateUserDataAsync(final UserData newUserData, final UpdateUserDataRequest request,
									final String requestCode) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				UpdateUserDataResponse response = NetworkManager.getInstance().execute(request);
				// The lock covers reading the user, merging and storing, so two update answers
				// handled at the same time cannot drop each other's fields. setSignedInUser takes
				// the same lock again, which Java allows because monitors are reentrant.
				synchronized (UserAccountManager.this) {
					User user = mSignedInUser;
					if (user == null || response == null || !response.isApiStatusOK()) {
						onFailure(response);
						EventBus.getDefault().post(new UpdateUserDataFailedEvent(newUserData, requestCode,
								getErrorMessage(response), getErrorCode(response)));
						return;
					}
					// The new user data is a copy taken when the save was scheduled: its other fields
					// may be older than those that saves answered since have kept.
					String sent = "&" + ((TextBody) request.getRequestBody()).getValue();
					// Starts from the stored data, so fields the request did not send keep their
					// current values.
					UserData.Builder data = new UserData.Builder(user.getUserData());
					if (sent.contains("&username=")) data.setUsername(newUserData.getUsername());
					if (sent.contains("&firstname=")) data.setFirstName(newUserData.getFirstName());
					if (sent.contains("&lastname=")) data.setLastName(newUserData.getLastName());
					if (sent.contains("&date_of_birth=")) data.setDateOfBirth(newUserData.getDateOfBirth());
					user = new User(user, data.build());
					// The language is taken from the request itself.
					setSignedInUser(user, request.getLanguage());
					EventBus.getDefault().post(new UpdateUserDataSuccessfulEvent(user, requestCode));
				}
			}
		});
	}

	public void changePasswordAsync(final String oldPassword, final String newPassword, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				// Both the old and the new password go to the server; the new one reaches the
				// local user only after an OK answer.
				UpdateUserDataRequest.Builder builder = new UpdateUserDataRequest.Builder(mApplicationContext, language);
				builder.setOldPassword(oldPassword);
				builder.setPassword(newPassword);
				UpdateUserDataResponse response = NetworkManager.getInstance().execute(builder.build());
				User user = mSignedInUser;
				if (user == null || response == null || !response.isApiStatusOK()) {
					onFailure(response);
					EventBus.getDefault().post(new ChangePasswordFailedEvent(getErrorMessage(response),
							getErrorCode(response)));
					return;
				}
				user = withPassword(user, newPassword);
				setSignedInUser(user, language);
				EventBus.getDefault().post(new ChangePasswordSuccessfulEvent(user));
			}
		});
	}

	/**
	 * Gives a password to a user who signed up through another identity provider.
	 */
	public void setPasswordAsync(final String password, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				UpdateUserDataRequest.Builder builder = new UpdateUserDataRequest.Builder(mApplicationContext, language);
				builder.setPassword(password);
				UpdateUserDataResponse response = NetworkManager.getInstance().execute(builder.build());
				User user = mSignedInUser;
				if (user == null || response == null || !response.isApiStatusOK()) {
					onFailure(response);
					EventBus.getDefault().post(new SetPasswordFailedEvent(getErrorMessage(response),
							getErrorCode(response)));
					return;
				}
				user = withPassword(user, password);
				setSignedInUser(user, language);
				EventBus.getDefault().post(new SetPasswordSuccessfulEvent(user));
			}
		});
	}

	/**
	 * Sets a new password with the code of a reset-password e-mail; needs no session.
	 */
	public void resetPasswordAsync(final long userId, final String code, final String newPassword,
								   final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				UpdateUserDataRequest.Builder builder = new UpdateUserDataRequest.Builder(mApplicationContext, language);
				// The user id and the e-mailed code take the place of a session here. Neither
				// answer calls onFailure or touches the local user, so an expired-session code
				// ends nothing.
				builder.setUserId(userId);
				builder.setCode(code);
				builder.setPassword(newPassword);
				UpdateUserDataResponse response = NetworkManager.getInstance().execute(builder.build());
				if (response == null || !response.isApiStatusOK()) {
					EventBus.getDefault().post(new ResetPasswordFailedEvent(userId, getErrorMessage(response),
							getErrorCode(response)));
				} else {
					EventBus.getDefault().post(new ResetPasswordSuccessfulEvent());
				}
			}
		});
	}

	public void sendResetPasswordEmailAsync(final String email, final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				SendResetPasswordEmailResponse response = NetworkManager.getInstance().execute(
						new SendResetPasswordEmailRequest(email, language, mApplicationContext));
				if (response == null || !response.isApiStatusOK()) {
					EventBus.getDefault().post(new SendResetPasswordEmailFailedEvent(getErrorMessage(response),
							getErrorCode(response)));
				} else {
					EventBus.getDefault().post(new SendResetPasswordEmailSuccessfulEvent());
				}
			}
		});
	}

	/**
	 * The user after a password change: it has a password now, and a garsavex sign-in keeps the
	 * new one for later silent sign-ins.
	 */
	private static User withPassword(User user, String password) {
		IdentityProvider provider = user.getIdentityProvider() instanceof GarsavexIdentityProvider
				? new GarsavexIdentityProvider(password) : user.getIdentityProvider();
		UserData userData = new UserData.Builder(user.getUserData()).setHasPassword(true).build();
		// The device list and device limit carry over from the old user.
		return new User(provider, user.getId(), userData, user.getImmutableDeviceList(),
				user.getActiveDeviceLimit());
	}

	// ---------------------------------------------------------------- devices

	/**
	 * @param password the user's password or the code of a sign-in that reached the device limit;
	 *                 null when the user is signed in
	 */
	public DeactivateDeviceResponse deactivateDevice(long userId, String password, UserDevice device,
													 Language language) {
		// Returns the response to synchronous callers; the event is posted either way.
		DeactivateDeviceResponse response = NetworkManager.getInstance().execute(
				new DeactivateDeviceRequest(userId, password, device, mApplicationContext, language));
		if (response == null || !response.isApiStatusOK()) {
			onFailure(response);
			EventBus.getDefault().post(new DeactivateDeviceFailedEvent(getErrorMessage(response),
					getErrorCode(response)));
		} else {
			EventBus.getDefault().post(new DeactivateDeviceSuccessfulEvent());
		}
		return response;
	}

	public void deactivateDeviceAsync(final long userId, final String password, final UserDevice device,
									  final Language language) {
		Asyncer.doAsync(new Runnable() {
			@Override
			public void run() {
				deactivateDevice(userId, password, device, language);
			}
		});
	}

	// ---------------------------------------------------------------- state

	/**
	 * A call that needs the session and is answered with "session expired" ends the session here too.
	 */
	private void onFailure(ApiResponse response) {
		// A null response never ends the session.
		if (response != null && response.getApiResponseCode() == SESSION_EXPIRED) {
			invalidateSession();
		}
	}

	/**
	 * Holds the lock while it swaps the user and writes the preferences, so the copy in memory and
	 * the stored copy change together; apply writes to disk in the background.
	 */
	private void setSignedInUser(User user, Language language) {
		long previousUserId;
		synchronized (this) {
			previousUserId = getSignedInUserId();
			mSignedInUser = user;
			SharedPreferences.Editor editor = mPreferences.edit();
			// A null string, from sign-out or a failed serialization, removes the stored user,
			// since SharedPreferences treats putString with null as a remove.
			editor.putString(SIGNED_IN_USER, writeUser(user));
			// A null user or e-mail leaves the last e-mail as it was.
			if (user != null && user.getEmail() != null) {
				mLastSignedInUserEmail = user.getEmail();
				editor.putString(LAST_SIGNED_IN_USER_EMAIL, mLastSignedInUserEmail);
			}
			editor.apply();
		}
		// Example: signing out user 42 moves the id from 42 to 0 and starts OnUserChangedTask with
		// 0, while a profile refresh keeps 42 and starts nothing. The task runs on the shared
		// AsyncTask pool, off the caller's thread.
		long userId = getSignedInUserId();
		if (userId != previousUserId) {
			new OnUserChangedTask(userId, language, mApplicationContext)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Java serialization of the whole User object graph, then Base64 without line breaks so it
	 * fits one preference string.
	 */
	private static String writeUser(User user) {
		if (user == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(user);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			TwLog.e(UserAccountManager.class, "Could not store the signed-in user!", e);
			return null;
		}
	}

	/**
	 * Reverses writeUser. Any failure, such as bytes that no longer match the User class, is
	 * logged and read as signed out.
	 */
	private static User readUser(String stored) {
		if (stored == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
			try {
				return (User) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			TwLog.e(UserAccountManager.class, "Could not read the signed-in user!", e);
			return null;
		}
	}

	/**
	 * -1 stands for a missing response.
	 */
	private static int getErrorCode(ApiResponse response) {
		return response != null ? response.getApiResponseCode() : -1;
	}

	private static String getErrorMessage(ApiResponse response) {
		return response != null ? response.getUserMessage() : null;
	}

	/**
	 * The instance is created on the first getInstance call, and the JVM's class initialization
	 * makes that creation happen once across threads.
	 */
	private static final class LazyHolder {
		private static final UserAccountManager INSTANCE = new UserAccountManager();
	}
}

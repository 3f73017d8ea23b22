package com.garsavex.account.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link Authenticator} which defines how the garsavex app can authenticate and invalidate user
 * session.
 */
public final class FacebookAuthenticator implements FacebookCallback<LoginResult>, Authenticator {

    // These are the read permissions the app requires for accessing the Facebook data. Add to these permissions when
    // adding new feature which requires additional Facebook data read permission.
    private static final List<String> READ_PERMISSIONS = Arrays.asList(
            "public_profile",
            "user_friends",
            "email");

    // Facebook helper object to facilitate with Facebook SDK API calls.
    private transient CallbackManager mCallbackManager;

    /**
     * Creates the callback manager and registers this authenticator with the Facebook login manager, once.
     */
    private void initialize() {
        // Guarding on the null field keeps the callback from being registered twice, which would
        // deliver each login result to this authenticator more than once.
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager, this);
        }
    }

    @Override
    public void invalidateSession(Context context) {
        initialize();
        // Simply sign out of facebook.
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwLog.i(getClass(), "Received activity result for Facebook authentication.");
        // mCallbackManager is only created by initialize(), so this throws if no sign-in or
        // invalidate call ran on this instance before the result arrived.
        if (!mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            // If the result could not be handled by Facebook SDK, then it cannot handle it either!
            TwLog.w(getClass(), "Activity result could not be handled, authentication failed!");
            // Passing false marks this as a failure rather than a user cancel; only onCancel posts
            // true.
            EventBus.getDefault().post(new AuthenticationFailedEvent(false));
        }
    }

    @Override
    public void authenticateForSignIn(Activity activity) {
        initialize();

        // Reuse a valid access token if there is one, otherwise open the login screen with the read permissions.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The refresh runs asynchronously, so the check below still uses the token read before it,
        // and an expired token is not renewed in time for this call.
        AccessToken.refreshCurrentAccessTokenAsync();
        // A token that exists but has expired is treated like no token and leads to the login
        // screen.
        if (accessToken != null && !accessToken.isExpired()) {
            TwLog.i(getClass(), "Already have a valid token, the user is authenticated.");
            // There is already a valid access token, post the authentication event.
            EventBus.getDefault().post(new AuthenticationSuccessfulEvent(
                    new FacebookIdentityProvider(accessToken.getToken())));
            return;
        }

        // If there is no valid access token then try to obtain the new one.
        TwLog.i(getClass(), "User not authenticated by Facebook. Attempting to authenticate for read " +
                "with permissions: " + READ_PERMISSIONS);
        // The outcome is not posted here; it arrives later through onSuccess, onCancel or onError
        // once onActivityResult hands the result to the callback manager.
        LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
    }

    @Override
    public void authenticateForSignIn(Fragment fragment) {
        initialize();

        // Reuse a valid access token if there is one, otherwise open the login screen with the read permissions.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            TwLog.i(getClass(), "Already have a valid token, the user is authenticated.");
            // There is already a valid access token, post the authentication event.
            EventBus.getDefault().post(new AuthenticationSuccessfulEvent(
                    new FacebookIdentityProvider(accessToken.getToken())));
            return;
        }

        // If there is no valid access token then try to obtain the new one.
        TwLog.i(getClass(), "User not authenticated by Facebook. Attempting to authenticate for read " +
                "with permissions: " + READ_PERMISSIONS);

        // Unlike the Activity variant, this path logs out first, so any stale session is dropped
        // before the new login starts.
        LoginManager loginManager = LoginManager.getInstance();
        // Clear any previous session before logging in again.
        loginManager.logOut();
        // Then log-in with read permissions as usual.
        loginManager.logInWithReadPermissions(fragment, READ_PERMISSIONS);
    }

    @Override
    public void authenticateForSignInSilently(Context context) {
        initialize();

        // Silent sign-in never opens a UI; only a stored token that has not expired is reported as
        // success.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String token = accessToken != null && !accessToken.isExpired() ? accessToken.getToken() : null;
        if (token != null) {
            EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new FacebookIdentityProvider(token)));
        } else {
            EventBus.getDefault().post(new AuthenticationFailedEvent(false));
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        TwLog.i(getClass(), "Successfully authenticated with Facebook!");
        EventBus.getDefault().post(new AuthenticationSuccessfulEvent(
                new FacebookIdentityProvider(loginResult.getAccessToken().getToken())));
    }

    @Override
    public void onCancel() {
        TwLog.i(getClass(), "The User cancelled the authentication!");
        EventBus.getDefault().post(new AuthenticationFailedEvent(true));
    }

    @Override
    public void onError(FacebookException error) {
        TwLog.w(getClass(), "Facebook error while authenticating!", error);
        // Logging out only when a current token exists clears a possibly broken session left by
        // the failed attempt.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        EventBus.getDefault().post(new AuthenticationFailedEvent(false));
    }
}

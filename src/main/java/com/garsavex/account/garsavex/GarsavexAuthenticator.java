/*
 * Reports a password sign-in as successful with no user interaction and no check. Each of the
 * three sign-in entry points posts an AuthenticationSuccessfulEvent to the default EventBus,
 * wrapping a new GarsavexIdentityProvider built from the password given at construction. Ending a
 * session clears the NetworkManager session, and activity results are only logged.
 */
package com.garsavex.account.garsavex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.NetworkManager;

import de.greenrobot.event.EventBus;

public class GarsavexAuthenticator implements Authenticator {

    private final String mPassword;

    public GarsavexAuthenticator(String password) {
        this.mPassword = password;
    }

    @Override
    public void authenticateForSignIn(Activity activity) {
        // The activity argument is unused. The result reaches only the EventBus subscribers
        // registered at the moment of posting, because it is not returned to the caller.
        EventBus.getDefault().post(
                new AuthenticationSuccessfulEvent(
                        new GarsavexIdentityProvider(mPassword)));
    }

    @Override
    public void authenticateForSignIn(Fragment fragment) {
        EventBus.getDefault().post(
                new AuthenticationSuccessfulEvent(
                        new GarsavexIdentityProvider(mPassword)));
    }

    @Override
    public void authenticateForSignInSilently(Context context) {
        EventBus.getDefault().post(
                new AuthenticationSuccessfulEvent(
                        new GarsavexIdentityProvider(mPassword)));
    }

    @Override
    public void invalidateSession(Context context) {
        NetworkManager.getInstance().clearSession();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwLog.i(getClass(), "onActivityResult called.");
    }
}

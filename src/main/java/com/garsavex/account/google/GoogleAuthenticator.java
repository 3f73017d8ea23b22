/*
 * Signs the user in with Google Sign-In through a GoogleApiClient and reports each outcome by
 * posting AuthenticationSuccessfulEvent or AuthenticationFailedEvent on the default EventBus.
 * Every public entry point first calls initialize, which builds the sign-in options and client
 * lazily and starts a connection. If the client is not yet connected, the work is stored as a
 * pending runnable that onConnected runs later. Interactive sign-in signs out first, then launches
 * the sign-in intent with requestCode, and onActivityResult turns the returned intent into an
 * event.
 */
package com.garsavex.account.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.garsavex.AppState;
import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

public class GoogleAuthenticator implements
        Authenticator, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Passed to startActivityForResult and compared in onActivityResult; results carrying any
     * other code are ignored.
     */
    private int requestCode;

    public GoogleAuthenticator() {
        // The no-argument constructor uses REQUEST_CODE_GOOGLE_SIGN_IN, which is 1.
        requestCode = REQUEST_CODE_GOOGLE_SIGN_IN;
    }

    public GoogleAuthenticator(int requestCode) {
        this.requestCode = requestCode;
    }

    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 1;

    private transient GoogleApiClient mApiClient;
    private transient GoogleSignInOptions mSignInOptions;
    /**
     * Holds at most one deferred action while the client is connecting; a second call before
     * onConnected replaces the first, and a connection failure discards it.
     */
    private transient volatile Runnable mPendingRunnable;
    /**
     * Set when a sign-in call begins and decides whether onConnectionFailed posts a failure event;
     * invalidateSession sets it false so a failed connect during sign-out stays silent.
     */
    private transient volatile boolean mIsAuthenticating;

    /**
     * Initializes the authenticator class with application context which is required to access Google SDK API.
     *
     * @param context the activity context.
     */
    private void initialize(Context context) {
        // Read on every call but used only the first time, when the options are built; an empty
        // value falls back to the client id in the string resources.
        String clientIdKey = AppState.getInstance().getServerConfig().getGoogleSignInClientId("com.garsavex");
        if (mSignInOptions == null) {
            mSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientIdKey.isEmpty() ?
                            context.getString(com.garsavex.R.string.google_identity_server_client_id) :
                            clientIdKey)
                    .requestEmail()
                    .build();
        }
        // The client is built once; later calls reconnect only when it is neither connected nor
        // connecting, so repeated calls do not stack connect requests.
        if (mApiClient == null) {
            mApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, mSignInOptions)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mApiClient.connect();
        } else if (!mApiClient.isConnected() && !mApiClient.isConnecting()) {
            mApiClient.connect();
        }
    }

    @Override
    public void authenticateForSignIn(final Activity activity) {
        initialize(activity);
        // Marks the attempt so that a connection failure before onConnected is reported as a
        // failed authentication.
        setAuthenticating(true);

        final ResultCallback<Status> callback = new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                // Runs once the sign-out finishes, whatever its status; the activity must forward
                // its onActivityResult to this authenticator for the result to become an event.
                activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mApiClient), requestCode);
            }
        };
        if (mApiClient.isConnected()) {
            // To make sure the user gets prompted for the account always, we do a sign out here.
            Auth.GoogleSignInApi.signOut(mApiClient).setResultCallback(callback);
        } else {
            // Not connected yet, so the sign-out and launch wait for onConnected.
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    Auth.GoogleSignInApi.signOut(mApiClient).setResultCallback(callback);
                }
            });
        }
    }

    @Override
    public void authenticateForSignIn(final Fragment fragment) {
        // The fragment's activity serves as the context, so the fragment must be attached when
        // this is called.
        initialize(fragment.getActivity());
        setAuthenticating(true);

        final ResultCallback<Status> callback = new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                // Launching from the fragment delivers the result to the fragment's
                // onActivityResult rather than the activity's.
                fragment.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mApiClient), requestCode);
            }
        };
        if (mApiClient.isConnected()) {
            // To make sure the user gets prompted for the account always, we do a sign out here.
            Auth.GoogleSignInApi.signOut(mApiClient).setResultCallback(callback);
        } else {
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    Auth.GoogleSignInApi.signOut(mApiClient).setResultCallback(callback);
                }
            });
        }
    }

    @Override
    public void authenticateForSignInSilently(Context context) {
        initialize(context);
        setAuthenticating(true);

        if (mApiClient.isConnected()) {
            signInSilently();
        } else {
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    signInSilently();
                }
            });
        }
    }

    private void signInSilently() {
        // The result may already be complete or may arrive later; both branches map a present
        // account to success and a missing one to failure.
        OptionalPendingResult<GoogleSignInResult> result = Auth.GoogleSignInApi.silentSignIn(mApiClient);
        if (result.isDone()) {
            GoogleSignInAccount account = result.get().getSignInAccount();
            if (account != null) {
                // The id token is available because the options were built with requestIdToken.
                EventBus.getDefault().post(new AuthenticationSuccessfulEvent(
                        new GoogleIdentityProvider(account.getIdToken())));
            } else {
                EventBus.getDefault().post(new AuthenticationFailedEvent(false));
            }
        } else {
            result.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    GoogleSignInAccount account = googleSignInResult.getSignInAccount();
                    if (account != null) {
                        EventBus.getDefault().post(new AuthenticationSuccessfulEvent(
                                new GoogleIdentityProvider(account.getIdToken())));
                    } else {
                        EventBus.getDefault().post(new AuthenticationFailedEvent(false));
                    }
                }
            });
        }
    }

    @Override
    public void invalidateSession(Context context) {
        initialize(context);
        // Cleared so that a connection failure during sign-out does not post a failure event.
        setAuthenticating(false);

        if (mApiClient.isConnected()) {
            // Simply sign out of google.
            Auth.GoogleSignInApi.signOut(mApiClient);
        } else {
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    // Simply sign out of google.
                    Auth.GoogleSignInApi.signOut(mApiClient);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return;
        }

        // RESULT_CANCELED posts a failure flagged as cancelled; any other non-OK code posts an
        // uncancelled failure.
        if (resultCode != Activity.RESULT_OK) {
            EventBus.getDefault().post(new AuthenticationFailedEvent(resultCode == Activity.RESULT_CANCELED));
            return;
        }

        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // A null result or a result without an account both end in an uncancelled failure event.
        GoogleSignInAccount signInAccount = result != null ? result.getSignInAccount() : null;
        if (signInAccount != null) {
            EventBus.getDefault().post(new AuthenticationSuccessfulEvent(
                    new GoogleIdentityProvider(signInAccount.getIdToken())));
        } else {
            EventBus.getDefault().post(new AuthenticationFailedEvent(false));
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The client will not connect, so the deferred action is dropped; a CANCELED error code is
        // reported as a cancelled failure.
        setPendingRunnable(null);
        if (mIsAuthenticating) {
            setAuthenticating(false);
            EventBus.getDefault().post(new AuthenticationFailedEvent(
                    connectionResult.getErrorCode() == ConnectionResult.CANCELED));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mPendingRunnable != null) {
            // The field is copied and cleared before running, so each deferred action runs once
            // and later connects find nothing to run; the runnable posts its own outcome.
            setAuthenticating(false);
            Runnable localRunnable = mPendingRunnable;
            setPendingRunnable(null);
            localRunnable.run();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; a pending runnable stays stored and runs on the next onConnected.
        TwLog.i(getClass(), "onConnectionSuspended: " + cause);
    }

    /**
     * Writes are synchronized while reads rely on the volatile fields without taking the lock.
     */
    private synchronized void setPendingRunnable(Runnable pendingRunnable) {
        mPendingRunnable = pendingRunnable;
    }

    private synchronized void setAuthenticating(boolean isAuthenticating) {
        mIsAuthenticating = isAuthenticating;
    }
}

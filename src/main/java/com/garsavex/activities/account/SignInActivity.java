/*
 * Hosts SignInFragment inside a SingleFragmentActivity and offers three chained Intent factories,
 * each one adding extras on top of the Intent built by the one before it.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.account.Authenticator;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class SignInActivity extends SingleFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.sign_in_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SignInFragment.class;
    }

    public static Intent newIntent(Activity activity) {
        // With FLAG_ACTIVITY_CLEAR_TOP, if a SignInActivity is already in the task, the activities
        // above it are closed instead of a second copy being stacked. Every overload keeps this
        // flag because the other two build on this one.
        Intent sIntent = new Intent(activity, SignInActivity.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return sIntent;
    }

    /**
     * For pre-filling the email in the sign-in form.
     */
    public static Intent newIntent(String userEmail, Activity activity) {
        Intent sIntent = newIntent(activity);
        // "USER_EMAIL" is the same string as ResetPasswordFragment.KEY_USER_EMAIL.
        sIntent.putExtra("USER_EMAIL", userEmail);
        return sIntent;
    }

    /**
     * For starting SignInActivity with an identity provider, optionally signing in automatically.
     */
    public static Intent newIntent(Authenticator identityProvider,
                                   String userEmail,
                                   boolean signInAutomatically,
                                   Activity activity) {
        Intent sIntent = newIntent(userEmail, activity);
        // The provider and the auto sign-in flag are stored under their own keys on top of the
        // email extra. The flag is a plain boolean, so false is stored explicitly rather than left
        // absent.
        sIntent.putExtra("USER_IDENTITY_PROVIDER", identityProvider);
        sIntent.putExtra("KEY_INITIATE_SIGN_IN_AUTOMATICALLY", signInAutomatically);
        return sIntent;
    }
}

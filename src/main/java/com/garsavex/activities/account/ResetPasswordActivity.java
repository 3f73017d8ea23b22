/*
 * Hosts ResetPasswordFragment in a single-fragment activity titled for password reset. The second
 * factory also passes an email under the USER_EMAIL extra, which the first factory leaves out.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class ResetPasswordActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.reset_password_activity_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return ResetPasswordFragment.class;
    }

    public static Intent newIntent(Activity parent) {
        return new Intent(parent, ResetPasswordActivity.class);
    }

    public static Intent newIntent(String resetEmail, Activity parent) {
        Intent reset = newIntent(parent);
        reset.putExtra("USER_EMAIL", resetEmail);
        return reset;
    }

}

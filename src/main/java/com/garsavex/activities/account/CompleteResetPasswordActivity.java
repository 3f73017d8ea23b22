/*
 * Single-fragment activity that hosts CompleteResetPasswordFragment, the class returned by
 * getFragmentClass, and sets the reset-password title after the base onCreate has run.
 */
package com.garsavex.activities.account;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * 重置密码的 Activity.
 */
public class CompleteResetPasswordActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.complete_reset_password_activity_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return CompleteResetPasswordFragment.class;
    }
}

/*
 * Hosts SetPasswordFragment as the single fragment of a SingleFragmentActivity and titles the
 * screen from the set-password string resource.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class SetPasswordActivity extends SingleFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.set_password_activity_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SetPasswordFragment.class;
    }

    /**
     * Builds a plain explicit Intent that carries no extras or flags.
     */
    public static Intent newIntent(Activity activity) {
        return new Intent(activity, SetPasswordActivity.class);
    }
}

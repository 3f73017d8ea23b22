/*
 * Screen that shows ChangePasswordFragment under the change-password title. The base
 * SingleFragmentActivity hosts whichever fragment class getFragmentClass returns, and newIntent is
 * how other screens open it.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class ChangePasswordActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is set after super.onCreate, once the base activity has finished its own
        // setup.
        setTitle(R.string.change_password_activity_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return ChangePasswordFragment.class;
    }

    /**
     * The intent carries no extras, so the fragment gets no prefilled passwords from it.
     */
    public static Intent newIntent(final Activity context) {
        return new Intent(context, ChangePasswordActivity.class);
    }

}

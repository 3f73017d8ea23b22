package com.garsavex.activities.account;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * The activity containing the self-registration (sign up) form fragment {@link SignUpFragment} for the user account.
 */
public class SignUpActivity extends SingleFragmentActivity {

    /**
     * The title is set after super.onCreate so that it is applied once the activity has been
     * created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Let the framework do it's magic.
        super.onCreate(savedInstanceState);

        // We just need a "Sign up" title.
        setTitle(R.string.common_account_join_garsavex);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        // SingleFragmentActivity hosts exactly this fragment class.
        return SignUpFragment.class;
    }
}

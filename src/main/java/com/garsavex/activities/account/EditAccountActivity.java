/*
 * Shows EditAccountFragment inside a single-fragment activity with the edit-account title.
 * newIntent builds the explicit intent that opens it.
 */
package com.garsavex.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class EditAccountActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.edit_account_activity_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return EditAccountFragment.class;
    }

    public static Intent newIntent(Context context)
    {
        return new Intent(context, EditAccountActivity.class);
    }
}

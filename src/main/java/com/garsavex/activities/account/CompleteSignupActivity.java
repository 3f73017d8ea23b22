/*
 * Single-fragment activity that hosts CompleteSignupFragment under the join title; newIntent
 * builds the intent that launches it with an identity provider and token.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * 完成注册的 Activity.
 */
public class CompleteSignupActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.common_account_join_garsavex);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return CompleteSignupFragment.class;
    }

    /**
     * 创建一个 {@link Intent}.用于启动 Activity.
     */
    public static Intent newIntent(IdentityProvider identityProvider, String token, Activity activity) {
        // The token is stored under "CODE" and the provider under "IDENTITY_PROVIDER", so whatever
        // reads these extras must use the same keys; putExtra only accepts the provider if its
        // type is Serializable or Parcelable.
        Intent intent = new Intent(activity, CompleteSignupActivity.class);
        intent.putExtra("IDENTITY_PROVIDER", identityProvider);
        intent.putExtra("CODE", token);
        return intent;
    }
}

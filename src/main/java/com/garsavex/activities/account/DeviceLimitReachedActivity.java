/*
 * Hosts one fragment that receives the launching intent's extras; newIntent builds those extras
 * from the user id, verification code, identity provider, email, device list and device limit.
 * Navigating up or back closes the activity with a slide-down transition.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceLimitReachedActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_fragment_container_layout);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final String fragmentTag = DeviceLimitReachedFragment.class.getSimpleName();

        // Fragment not showing?
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            try {
                // Built by reflection; both exceptions below are only logged, which leaves the
                // container empty.
                Fragment fragment = DeviceLimitReachedFragment.class.newInstance();

                fragment.setArguments(getIntent().getExtras());

                FragmentTransaction fragmentTransaction;

                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.FragmentActivity_FragmentContainer, fragment, fragmentTag);
                fragmentTransaction.commit();
                // Runs the add right away instead of on a later main-thread pass.
                fragmentManager.executePendingTransactions();
            }

            catch (InstantiationException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            }

            catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem which) {
        if (which.getItemId() == android.R.id.home) {
            finish();
            ActivityHelper.transitionSlideDown(this);

            return true;
        }

        // Every item is reported as handled, though only home has an effect.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.transitionSlideDown(this);
    }

    public static Intent newIntent(long userId,
                                   String verificationCode,
                                   IdentityProvider identityProvider,
                                   String email,
                                   List<UserDevice> userDevices,
                                   int deviceLimit,
                                   Activity activity) {

        Intent creatorIntent = new Intent(activity, DeviceLimitReachedActivity.class);

        creatorIntent.putExtra("USER_ID", userId);
        creatorIntent.putExtra("VERIFICATION_CODE", verificationCode);
        creatorIntent.putExtra("USER_IDENTITY_PROVIDER", identityProvider);
        creatorIntent.putExtra("USER_EMAIL", email);
        // Copied into an ArrayList so the extra is Serializable; userDevices must not be null, or
        // the copy throws.
        creatorIntent.putExtra("USER_DEVICES", new ArrayList<>(userDevices));
        creatorIntent.putExtra("ACTIVE_DEVICE_LIMIT", deviceLimit);

        return creatorIntent;
    }

}

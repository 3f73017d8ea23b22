package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;

/**
 * This is the screen presented to the user after signing up to GarsaVex, requesting to reset their password, when they
 * have received a new voucher, or when they have changed their email address.
 *
 */
public class CheckEmailActivity extends AbstractFragmentActivity {

    /**
     * The chosen value is put in the intent as the "ACTION" extra and handed to CheckEmailFragment
     * through the activity's extras.
     */
    public enum Action {

        /**
         * The user has just signed up.
         */
        SIGNUP,

        /**
         * The user has requested to reset their password.
         */
        RESET_PASSWORD,

        /**
         * Present this value as action if the screen is shown after a new voucher was received, i.e. a new email was
         * sent to the user's inbox.
         */
        VOUCHER,

        /**
         * The user changed their email address, the screen is then showing a confirmation message.
         */
        CHANGE_EMAIL
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_fragment_container_layout);

        FragmentManager fragmentManager = getSupportFragmentManager();
        String fragmentTag = CheckEmailFragment.class.getSimpleName();
        // The fragment is looked up by tag so recreation after rotation reuses the restored
        // fragment instead of adding a second one.
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            try {
                Fragment fragment = CheckEmailFragment.class.newInstance();
                fragment.setArguments(getIntent().getExtras());

                fragmentManager.beginTransaction()
                    .add(R.id.FragmentActivity_FragmentContainer, fragment, fragmentTag).commit();
                // Runs the add at once so the fragment is attached before onCreate returns.
                fragmentManager.executePendingTransactions();

            } catch (InstantiationException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home item closes the screen, yet true is returned for every item, so no other
        // handler sees the selection.
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The slide-down transition is applied after finish so this screen leaves with the
            // animation that matches how it is shown.
            ActivityHelper.transitionSlideDown(this);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.transitionSlideDown(this);
    }

    public static Intent newIntent(final Action action, final String userEmail, final Activity caller) {
        final Intent intent = new Intent(caller, CheckEmailActivity.class);
        intent.putExtra("ACTION", action);
        intent.putExtra("USER_EMAIL", userEmail);
        return intent;
    }
}

/*
 * Shows a screen telling the user to check their mailbox after an account action, with a message
 * chosen by that action and filled in with the address. The action and address come from the
 * fragment arguments under KEY_ACTION and KEY_EMAIL, and they are checked before any view work.
 * Each time the fragment starts, a button opens an e-mail client chooser if one can be built, and
 * is made inert otherwise. The fragment listens on the default EventBus from view creation to view
 * destruction and closes itself on a verification result or a sign-in.
 */
package com.garsavex.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.garsavex.R;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;

import de.greenrobot.event.EventBus;

/**
 * 提示用户检查邮件的UI
 */
public class CheckEmailFragment extends AbstractFragment {
    /**
     * Callers must store a CheckEmailActivity.Action under KEY_ACTION and a non-blank address
     * under KEY_EMAIL, or parseArguments throws.
     */
    static final String KEY_EMAIL = "USER_EMAIL";
    static final String KEY_ACTION = "ACTION";

    private CheckEmailActivity.Action mAction;
    private String mEmail;
    /**
     * Rebuilt in every onStart and cleared in onDestroyView; onClick can only run while it is
     * non-null, because the click listener is attached only in that case.
     */
    private Intent mEmailChooserIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Runs before the message text is built, so getMessage receives a checked, non-null action
        // and e-mail.
        parseArguments(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.check_email_fragment_fake_app_bar);
        AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }
        activity.setTitle(R.string.check_email_activity_title);

        TextView description = (TextView) findViewById(R.id.check_email_fragment_description);
        description.setText(getMessage(mEmail, mAction));

        // Paired with the unregister in onDestroyView, so the three onEventMainThread handlers
        // only fire while the view exists.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        if (savedInstanceState == null) {
            bundle = getArguments();
        }

        // Values are read from getArguments() whichever bundle was picked above; a blank address
        // such as "   " fails the trim check and throws just as null does.
        mAction = (CheckEmailActivity.Action) getArguments().getSerializable(KEY_ACTION);
        mEmail = getArguments().getString(KEY_EMAIL);

        if (mAction == null) {
            throw new IllegalArgumentException("Action must not be null!");
        }
        if (mEmail == null || mEmail.trim().isEmpty()) {
            throw new IllegalArgumentException("E-mail must not be empty or null! Got: " + mEmail);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mEmailChooserIntent = ActivityHelper.newEmailClientChooserIntent(getActivity());
        View checkEmailButton = findViewById(R.id.check_email_fragment_check_email_button);
        View checkEmailButtonShadow = findViewById(R.id.check_email_fragment_check_email_button_shadow);

        // With no chooser, the shadow is hidden and the button loses its listener and
        // clickability, so a tap cannot reach startActivity.
        if (mEmailChooserIntent == null) {
            checkEmailButtonShadow.setVisibility(View.GONE);

            checkEmailButton.setOnClickListener(null);
            checkEmailButton.setClickable(false);
        } else {
            checkEmailButtonShadow.setVisibility(View.VISIBLE);

            checkEmailButton.setOnClickListener(this);
            checkEmailButton.setClickable(true);
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        mEmailChooserIntent = null;

        super.onDestroyView();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_check_email;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_email_fragment_check_email_button:
                startActivity(mEmailChooserIntent);
                break;
        }
    }

    private Spanned getMessage(String email, CheckEmailActivity.Action action) {
        // Stays R.string.empty if the action matches none of the four cases below.
        int resourceId = R.string.empty;

        switch (action) {
            case SIGNUP:
                resourceId = R.string.check_email_fragment_description_signup;
                break;

            case RESET_PASSWORD:
                resourceId = R.string.check_email_fragment_description_reset_password;
                break;

            case VOUCHER:
                resourceId = R.string.check_email_fragment_description_voucher;
                break;

            case CHANGE_EMAIL:
                resourceId = R.string.check_email_fragment_description_email_change;
                break;
        }

        // The e-mail is passed as the format argument of the chosen string, and the result is
        // parsed as HTML in legacy mode, so markup in the resource shows as styled text.
        return HtmlCompat.fromHtml(getString(resourceId, email), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Each of these three events closes the screen through finish() and none of them reads the
     * event's content.
     */
    public void onEventMainThread(VerifyCodeFailedEvent event) {
        finish();
    }

    public void onEventMainThread(VerifyCodeSuccessfulEvent event) {
        finish();
    }

    public void onEventMainThread(SignInSuccessfulEvent event) {
        finish();
    }
}

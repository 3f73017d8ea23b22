/*
 * Runs the screen where a user asks for a password-reset email. The email field is prefilled from
 * saved state or arguments, and each edit checks it against the platform email pattern to enable
 * or disable the send button and to clear any shown error. Sending, by button or the keyboard Done
 * action, locks orientation, shows a waiting dialog and starts an asynchronous request on
 * UserAccountManager. The result comes back as an EventBus event handled on the main thread.
 * Success opens the check-email screen and finishes the host activity, while failure shows an
 * error on the field or as a toast.
 */
package com.garsavex.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.garsavex.R;
import com.garsavex.account.SendResetPasswordEmailFailedEvent;
import com.garsavex.account.SendResetPasswordEmailSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;

import de.greenrobot.event.EventBus;

public class ResetPasswordFragment extends AbstractFragment implements View.OnFocusChangeListener,
        TextWatcher, TextView.OnEditorActionListener {
    /**
     * Bundle key for the email, used both for the fragment arguments and for the saved instance
     * state, so a recreated fragment reads back what onSaveInstanceState wrote.
     */
    static final String KEY_USER_EMAIL = "USER_EMAIL";

    /**
     * Filled by parseArguments before the views exist and used only to seed the input field once;
     * every later read of the email goes to the field itself.
     */
    private String mEmail;

    private ScrollView mScrollView;
    private TextInputLayout mEmailInputLayout;
    private EditText mEmailInput;
    private Button mSendButton;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_reset_password;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Can run before inflation because it only fills mEmail, which is applied to the field
        // once the views are found below.
        parseArguments(savedInstanceState);

        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.reset_password_fragment_scroll_view);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.reset_password_fragment_text_input_layout_email);
        mEmailInput = (EditText) findViewById(R.id.reset_password_fragment_input_email);
        mSendButton = (Button) findViewById(R.id.reset_password_fragment_button_send);

        // The text is set before the watcher is attached, so the initial button state comes from
        // the explicit updateSendButtonState call below rather than from onTextChanged.
        if (mEmail != null) {
            mEmailInput.setText(mEmail);
        }

        // View event listeners
        mSendButton.setOnClickListener(this);
        mEmailInput.setOnFocusChangeListener(this);
        mEmailInput.addTextChangedListener(this);
        mEmailInput.setOnEditorActionListener(this);

        // Initialize UI
        updateSendButtonState();
        showSoftTouchKeyboard(mEmailInput);

        // Registered here and unregistered in onDestroyView, so result events reach this fragment
        // only while its views exist.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments, so after recreation the field shows
        // what the user had typed. When there is no saved state the arguments Bundle is read
        // unconditionally, so the fragment must be created with arguments.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        mEmail = bundle.getString(KEY_USER_EMAIL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_USER_EMAIL, mEmailInput.getText().toString().trim());
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        // The views are released here; the delayed scroll runnable checks isViewDestroyed before
        // touching them.
        mScrollView = null;
        mEmailInputLayout = null;
        mEmailInput = null;
        mSendButton = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_password_fragment_button_send:
                sendResetPasswordEmail(mEmailInput.getText().toString().trim());
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is handled. The send is guarded by the same hasEmail check that
        // enables the button, so an invalid address just closes the keyboard. Both branches return
        // false, leaving the action unconsumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();

            if (hasEmail()) {
                sendResetPasswordEmail(mEmailInput.getText().toString().trim());
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mEmailInput && hasFocus) {
            smoothScrollToEmailInput();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSendButtonState();
        // Any edit clears an error left on the field by a failed request, such as the one set for
        // error code 1010.
        mEmailInputLayout.setError("");
    }

    // Two ancestor methods are not used
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* intentionally empty */ }
    @Override public void afterTextChanged(Editable s) { /* intentionally empty */ }

    private boolean hasEmail() {
        String email = mEmailInput.getText().toString().trim();
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void updateSendButtonState() {
        mSendButton.setEnabled(hasEmail());
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mEmailInput.clearFocus();
        // Requesting focus on the main container gives focus a definite new owner after clearFocus
        // on the field.
        findViewById(R.id.reset_password_fragment_main_container).requestFocus();
    }

    private void smoothScrollToEmailInput() {
        if (isViewDestroyed()) { return; }

        mScrollView.removeCallbacks(null);
        // The scroll runs after a 1000 ms delay and checks isViewDestroyed again, since the view
        // may be gone by then. It scrolls so that the top of the email input layout reaches the
        // top of the scroll view.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) { return; }

                int emailInputTop = findViewById(R.id.reset_password_fragment_text_input_layout_email).getTop();
                mScrollView.smoothScrollTo(0, emailInputTop);
            }
        }, 1000);
    }

    private void sendResetPasswordEmail(String email) {
        // Orientation stays locked from here until a result event arrives; each result handler
        // unlocks it on every one of its paths.
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        UserAccountManager.getInstance().sendResetPasswordEmailAsync(email, getLanguage());
    }

    public void onEventMainThread(SendResetPasswordEmailSuccessfulEvent event) {
        getDialogManager().dismissDialog();

        FragmentActivity activity = getActivity();
        ActivityHelper.unlockOrientation(activity);

        // Passes the trimmed text in the field at the moment of success, not mEmail, to the
        // check-email screen.
        Intent checkEmailActivityIntent = CheckEmailActivity.newIntent(
                CheckEmailActivity.Action.RESET_PASSWORD, mEmailInput.getText().toString().trim(), activity);
        startActivity(checkEmailActivityIntent);
        ActivityHelper.transitionSlideUp(activity);
        // Finishing the host activity after starting the next screen removes the reset screen, so
        // going back does not return to it.
        getActivity().finish();
    }

    public void onEventMainThread(SendResetPasswordEmailFailedEvent event) {
        getDialogManager().dismissDialog();

        String errorMessage = event.getErrorMessage();
        // A null message sends any failure to the generic toast, whatever its error code.
        if (errorMessage == null) {
            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();
            return;
        }

        // Only code 1010 keeps the user on the field, with the returned message shown in it and
        // the keyboard reopened; every other code gets the generic toast.
        switch (event.getErrorCode()) {

            // If email is invalid then inform the user through the input text field
            case 1010:
                mEmailInputLayout.setError(errorMessage);
                showSoftTouchKeyboard(mEmailInput);
                ActivityHelper.unlockOrientation(getActivity());
                break;

            default:
                ActivityHelper.unlockOrientation(getActivity());
                showGenericErrorToast();
        }
    }
}

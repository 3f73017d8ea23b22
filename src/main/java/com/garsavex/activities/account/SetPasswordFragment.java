/*
 * Runs the screen where a signed-in user who has no password yet chooses one. onCreate checks that
 * precondition through UserAccountManager and leaves the screen if it fails. onCreateView restores
 * any typed text, shows the user's password hint on the input layout and keeps the save button
 * enabled only while the trimmed text is non-empty. Saving, by button or the keyboard Done action,
 * locks orientation, shows a waiting dialog and calls setPasswordAsync, and the outcome arrives as
 * an EventBus event on the main thread. Failure shows an error on the field or a toast, and
 * success shows an info dialog whose dismissal closes the screen.
 */
package com.garsavex.activities.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.google.android.material.textfield.TextInputLayout;
import com.garsavex.R;
import com.garsavex.account.SetPasswordFailedEvent;
import com.garsavex.account.SetPasswordSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

public class SetPasswordFragment extends AbstractFragment implements TextWatcher, View.OnFocusChangeListener,
        TextView.OnEditorActionListener {
    /**
     * Key for the typed password in both the arguments and the saved instance state.
     */
    private static final String KEY_PASSWORD = "PASSWORD";

    private String mPassword;

    private ScrollView mScrollView;
    private TextInputLayout mPasswordInputLayout;
    private EditText mPasswordInput;
    private Button mSaveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User signedInUser = UserAccountManager.getInstance().getSignedInUser();
        // The screen applies only to a signed-in user whose account has no password yet. A null
        // user, or one who already has a password, is logged, then the screen is closed.
        if (signedInUser == null || signedInUser.hasPassword()) {
            TwLog.e(getClass(), "User must be signed in and must not have a password set. "
                    + "Currently signed in user: " + signedInUser);

            // Let the user know something went wrong before leaving the activity
            showGenericErrorToast();
            finish();
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_set_password;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Arguments are parsed after inflation here, which is fine because mPassword is first used
        // only once the views are found.
        parseArguments(savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.set_password_fragment_scroll_view);
        mPasswordInputLayout = (TextInputLayout) findViewById(R.id.set_password_fragment_text_input_layout_password);
        mPasswordInput = (EditText) findViewById(R.id.set_password_fragment_input_password);
        mSaveButton = (Button) findViewById(R.id.set_password_fragment_button_save);

        // The hint is set on the TextInputLayout rather than on the EditText
        User signedInUser = UserAccountManager.getInstance().getSignedInUser();
        // The hint comes from the signed-in user's account and is null when no user is signed in.
        String passwordHint = signedInUser != null ? signedInUser.getPasswordHint() : null;
        mPasswordInputLayout.setHint(passwordHint);

        mPasswordInput.addTextChangedListener(this);
        mPasswordInput.setOnEditorActionListener(this);
        // The watcher is already attached, so restoring the text also runs onTextChanged, which
        // updates the button and clears any error.
        mPasswordInput.setText(mPassword);

        mSaveButton.setOnClickListener(this);

        updateSaveButtonState();

        EventBus.getDefault().register(this);

        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        // Saved state takes precedence over the arguments, and without saved state an arguments
        // Bundle must be present. A missing key gives null, and setText then leaves the field
        // empty.
        mPassword = bundle.getString(KEY_PASSWORD, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The trimmed text is saved so that a recreated fragment restores it through
        // parseArguments.
        outState.putString(KEY_PASSWORD, mPasswordInput.getText().toString().trim());
    }

    @Override
    public void onDestroyView() {
        // Unregistering matches the registration in onCreateView, so result events are not
        // delivered after the views are released.
        EventBus.getDefault().unregister(this);

        mScrollView = null;
        mPasswordInputLayout = null;
        mPasswordInput = null;
        mSaveButton = null;

        super.onDestroyView();
    }

    private void updateSaveButtonState() {
        // Enabled as soon as anything but whitespace is typed: "  " disables the button and " ab "
        // enables it. No other rule is checked here, and the save request can still fail with an
        // error shown on the field.
        mSaveButton.setEnabled(!mPasswordInput.getText().toString().trim().isEmpty());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSaveButtonState();
        // Any edit clears an error left by a failed request, such as the one set for code 1004.
        mPasswordInputLayout.setError("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_password_fragment_button_save:
                setPasswordAsync(mPasswordInput.getText().toString().trim());
                break;
        }
    }

    private void setPasswordAsync(String password) {
        // Orientation stays locked until a result event arrives. The failure handler unlocks it at
        // once, while the success handler unlocks it only when its info dialog is dismissed.
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        UserAccountManager.getInstance().setPasswordAsync(password, getLanguage());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mPasswordInput && hasFocus) {
            smoothScrollToPasswordInput();
        }
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mPasswordInput.clearFocus();
        // Requesting focus on the main container gives focus a definite new owner after clearFocus
        // on the field.
        findViewById(R.id.set_password_fragment_main_container).requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is handled, and the save is sent only for non-empty trimmed text,
        // the same rule that enables the button. Both branches return false, leaving the action
        // unconsumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();

            if (!mPasswordInput.getText().toString().trim().isEmpty()) {
                setPasswordAsync(mPasswordInput.getText().toString().trim());
            }
        } else {
            return false;
        }

        return false;
    }

    private void smoothScrollToPasswordInput() {
        if (isViewDestroyed()) { return; }

        mScrollView.removeCallbacks(null);
        // The scroll runs after a 1000 ms delay and checks isViewDestroyed again, since the view
        // may be gone by then. It scrolls so that the top of the password input layout reaches the
        // top of the scroll view.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) { return; }

                int passwordInputTop = findViewById(R.id.set_password_fragment_text_input_layout_password).getTop();
                mScrollView.smoothScrollTo(0, passwordInputTop);
            }
        }, 1000);
    }

    public void onEventMainThread(SetPasswordFailedEvent event) {
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());

        // Code 1004 puts the returned message on the password field and reopens the keyboard; any
        // other code falls back to the generic toast.
        if (event.getErrorCode() == 1004) {
            mPasswordInputLayout.setError(event.getErrorMessage());
            showSoftTouchKeyboard(mPasswordInput);
        } else {
            showGenericErrorToast();
        }
    }

    public void onEventMainThread(SetPasswordSuccessfulEvent event) {
        dismissWaitingDialog();

        // The screen stays open, with orientation still locked, until the user dismisses the info
        // dialog.
        getDialogManager().showInfo(getString(R.string.set_password_fragment_success_message))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityHelper.unlockOrientation(getActivity());
                        finish();
                    }
                });
    }

    // Two ancestor methods are not used
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* intentionally empty */ }
    @Override public void afterTextChanged(Editable s) { /* intentionally empty */ }
}

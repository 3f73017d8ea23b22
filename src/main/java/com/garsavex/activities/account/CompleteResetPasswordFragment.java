/*
 * Completes a password reset from a verification code: the code is first checked with the server,
 * then the user types a new password and saves it. The code comes from saved state, the fragment
 * arguments, or the "code" query parameter of the activity's intent URI. Each request goes through
 * UserAccountManager asynchronously and is answered by events on the default EventBus, which the
 * onEventMainThread handlers turn into the next step. While a request runs, a waiting dialog is
 * shown and orientation is locked. A successful reset first signs out any signed-in user, then
 * shows a message and returns to the account intro screen.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import com.garsavex.account.ResetPasswordFailedEvent;
import com.garsavex.account.ResetPasswordSuccessfulEvent;
import com.garsavex.account.SignOutFailedEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.api.VerifyCodeResponse;

import de.greenrobot.event.EventBus;

/**
 * 重置密码片段的主 UI.
 */
public class CompleteResetPasswordFragment extends AbstractFragment implements TextWatcher,
        View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Query parameter read from the intent URI when neither saved state nor arguments hold a code.
     */
    private static final String URI_PARAMETER_CODE = "code";
    private static final String KEY_USERNAME = "USERNAME";
    /**
     * Bundle keys shared by parseArguments and onSaveInstanceState; both must use the same keys
     * for state to survive recreation.
     */
    private static final String KEY_CODE = "CODE";
    private static final String KEY_CODE_VERIFIED = "CODE_VERIFIED";
    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_PASSWORD_HINT = "PASSWORD_HINT";
    private static final String KEY_PASSWORD = "PASSWORD";
    private ScrollView mScrollView;
    private TextInputLayout mPasswordInputLayout;
    private EditText mPasswordInput;
    private Button mSaveButton;

    private String mUsername;
    private String mCode;
    /**
     * False until VerifyCodeSuccessfulEvent arrives; when restored as true, onCreateView skips the
     * server check and fills the inputs directly.
     */
    private boolean mCodeVerified;
    /**
     * Set from the verification response and compared by the ResetPasswordFailedEvent handler to
     * ignore failures for other users; it is 0 before verification because Bundle.getLong defaults
     * to 0.
     */
    private long mUserId;
    private String mPassword;
    private String mPasswordHint;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        parseArguments(savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.complete_reset_password_fragment_scroll_view);
        mPasswordInputLayout = (TextInputLayout) findViewById(R.id.complete_reset_password_fragment_text_input_layout_password);
        mPasswordInput = (EditText) findViewById(R.id.complete_reset_password_fragment_input_password);
        mSaveButton = (Button) findViewById(R.id.complete_reset_password_fragment_button_save);

        // Registered before the code is sent for checking, so that its answer finds the screen.
        EventBus.getDefault().register(this);

        // Unverified: orientation is locked and a waiting dialog is shown until a VerifyCode event
        // answers. Verified (restored state): the saved password and hint go straight back into
        // the input.
        if (!mCodeVerified) {
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();

            UserAccountManager.getInstance().verifyCodeAsync(mCode, DeviceInfo.getInstance().getCountryIso(), getLanguage());
        } else {
            populateInputsInternal();
            showSoftTouchKeyboard(mPasswordInput);
        }

        // Runs on both paths; the text listener that keeps this state current is attached only in
        // populateInputsInternal.
        updateSaveButtonState();
        return mContentView;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_complete_reset_password;
    }

    private void parseArguments(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        // Falls back from saved state to arguments, then to Bundle.EMPTY, so the reads below never
        // dereference a null bundle.
        if (bundle == null) {
            bundle = getArguments();
        }
        if (bundle == null) {
            bundle = Bundle.EMPTY;
        }

        // 如果为 null，则代码来自 Intent.
        mCode = bundle.getString(KEY_CODE);
        // Example: with no code in saved state or arguments and an intent URI whose query is
        // code=abc, mCode becomes "abc".
        if (mCode == null) {
            Uri uri = getActivity().getIntent().getData();
            mCode = uri != null ? uri.getQueryParameter(URI_PARAMETER_CODE) : null;
        }

        if (mCode == null) {
            // 这不应该发生
            TwLog.e(getClass(), "No code received to complete the registration!");

            showGenericErrorToast();
            getActivity().finish();
            return;
        }

        TwLog.i(getClass(), "Received verification code");

        mUsername = bundle.getString(KEY_USERNAME);
        // Missing keys give false, 0 and null, so a first launch starts unverified with no user
        // id.
        mCodeVerified = bundle.getBoolean(KEY_CODE_VERIFIED, false);
        mUserId = bundle.getLong(KEY_USER_ID);
        mPassword = bundle.getString(KEY_PASSWORD);
        mPasswordHint = bundle.getString(KEY_PASSWORD_HINT);
    }

    private void populateInputsInternal() {
        mPasswordInput.setText(mPassword);
        mPasswordInputLayout.setHint(mPasswordHint);

        // Listeners are attached only here, so the save button and password field react to the
        // user only after verification succeeds or verified state is restored.
        mSaveButton.setOnClickListener(this);
        mPasswordInput.setOnFocusChangeListener(this);
        mPasswordInput.addTextChangedListener(this);
        mPasswordInput.setOnEditorActionListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_CODE, mCode);
        outState.putBoolean(KEY_CODE_VERIFIED, mCodeVerified);
        outState.putLong(KEY_USER_ID, mUserId);
        outState.putString(KEY_USERNAME, mUsername);
        // The typed password is saved trimmed, and populateInputsInternal puts it back after
        // recreation.
        outState.putString(KEY_PASSWORD, mPasswordInput.getText().toString().trim());
        outState.putString(KEY_PASSWORD_HINT, mPasswordHint);
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view fields are nulled, so no event handler runs against the
        // cleared references.
        EventBus.getDefault().unregister(this);

        mScrollView = null;
        mPasswordInputLayout = null;
        mPasswordInput = null;
        mSaveButton = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complete_reset_password_fragment_button_save:
                // Sends the user id and code obtained from verification together with the trimmed
                // password.
                resetPassword(mUserId, mCode, mPasswordInput.getText().toString().trim());
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                hideKeyboardAndClearFocus();

                // Done closes the keyboard and submits only when the field is not blank; returning
                // false in both cases leaves the action unconsumed.
                if (hasAllData()) {
                    resetPassword(mUserId, mCode, mPasswordInput.getText().toString().trim());
                }
                return false;
        }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mPasswordInput && hasFocus) {
            smoothScrollToPasswordInput();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSaveButtonState();
        // Any edit clears an error left by a failed reset.
        mPasswordInputLayout.setError("");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void updateSaveButtonState() {
        mSaveButton.setEnabled(hasAllData());
    }

    /**
     * 如果用户填写了所有字段，则返回true，否则返回false.
     */
    private boolean hasAllData() {
        // Whitespace-only input counts as empty, matching the trim applied when the password is
        // sent.
        return !mPasswordInput.getText().toString().trim().isEmpty();
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mPasswordInput.clearFocus();

        findViewById(R.id.complete_reset_password_fragment_main_container).requestFocus();
    }

    private void smoothScrollToPasswordInput() {
        if (isViewDestroyed()) {
            return;
        }

        mScrollView.removeCallbacks(null);
        // The scroll waits 1000 ms, and the view is checked again inside the runnable because it
        // may be destroyed during that delay.
        mScrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }

                mScrollView.smoothScrollTo(0, findViewById(R.id.complete_reset_password_fragment_text_input_layout_password).getTop());
            }
        }, 1000);
    }

    /**
     * The orientation lock and waiting dialog set here are released later by the reset, sign-out
     * or error handlers.
     */
    private void resetPassword(long userId, String verificationCode, String newPassword) {
        ActivityHelper.lockOrientation(getActivity());

        showWaitingDialog();
        UserAccountManager.getInstance().resetPasswordAsync(userId, verificationCode, newPassword, getLanguage());
    }

    /**
     * On dismissal nothing happens if the activity is gone or finishing; otherwise orientation is
     * unlocked, the account intro screen is started if requested, and the activity finishes.
     */
    private void showFinalError(String errorMessage, final boolean redirectToAccountScreen) {
        getDialogManager().showError(errorMessage).setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                ActivityHelper.unlockOrientation(activity);

                if (redirectToAccountScreen) {
                    startActivity(AccountActivity.newIntroIntent(getActivity()));
                }
                activity.finish();
            }
        });
    }

    public void onEventMainThread(VerifyCodeSuccessfulEvent event) {
        // Marked verified first, so any state saved from here on skips the server check on
        // recreation.
        mCodeVerified = true;

        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());

        VerifyCodeResponse response = event.getResponse();

        // Example: if the resource reads "Password" and the server hint is "8+ characters", the
        // field hint becomes "Password, 8+ characters".
        mPasswordHint = getString(R.string.common_account_password) + ", " + response.getPasswordHint();
        mUserId = response.getUserId();
        mUsername = response.getUserName();

        populateInputsInternal();
        showSoftTouchKeyboard(mPasswordInput);
    }

    /**
     * Any verification failure ends the flow; an empty server message falls back to the generic
     * error text.
     */
    public void onEventMainThread(VerifyCodeFailedEvent event) {
        String errorMessage = event.getErrorMessage();
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = getString(R.string.common_error);
        }

        showFinalError(errorMessage, true);
    }

    public void onEventMainThread(ResetPasswordFailedEvent event) {
        // Failures carrying another user id are ignored and leave the waiting dialog up.
        if (event.getUserId() != mUserId) {
            return;
        }

        dismissWaitingDialog();

        String errorMessage = event.getErrorMessage();
        if (TextUtils.isEmpty(errorMessage)) {
            // 这真的不应该发生
            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();
            return;
        }

        // Error code 1004 keeps the user here with the message shown on the password field and
        // orientation unlocked; any other code ends the flow through showFinalError.
        final boolean isInputError = event.getErrorCode() == 1004;
        if (!isInputError) {
            // 关掉所有
            showFinalError(errorMessage, true);
        } else {
            mPasswordInputLayout.setError(errorMessage);
            showSoftTouchKeyboard(mPasswordInput);

            ActivityHelper.unlockOrientation(getActivity());
        }
    }

    public void onEventMainThread(ResetPasswordSuccessfulEvent event) {
        UserAccountManager userAccountManager = UserAccountManager.getInstance();

        // When a user is signed in, the waiting dialog stays up and the success message waits for
        // SignOutSuccessfulEvent.
        if (userAccountManager.getSignedInUser() != null) {
            // 这里我们不会在注销后取消锁定屏幕方向。
            userAccountManager.signOutAsync();
        } else {
            dismissWaitingDialog();
            showSuccessMessage();
        }
    }

    /**
     * These sign-out handlers do not check which request caused the event, so any sign-out posted
     * while the view exists triggers them.
     */
    public void onEventMainThread(SignOutSuccessfulEvent event) {
        dismissWaitingDialog();
        showSuccessMessage();
    }

    public void onEventMainThread(SignOutFailedEvent event) {
        // A failed sign-out leaves the user on this screen with a toast, after the password has
        // already been reset.
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    private void showSuccessMessage() {
        getDialogManager().showInfo(getString(R.string.reset_password_fragment_success_message))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Orientation is unlocked here on both success paths, once the user dismisses the
                // message.
                ActivityHelper.unlockOrientation(getActivity());

                startActivity(AccountActivity.newIntroIntent(getActivity()));
                finish();
            }
        });
    }
}

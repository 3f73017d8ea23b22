/*
 * Finishes an account registration from a verification code, which comes from saved state,
 * fragment arguments or the launching intent's "code" query parameter. The code is verified
 * asynchronously, and the server's answer fills the username and password-hint fields. While the
 * screen is resumed, edits, focus loss and the done action trigger server checks of each field.
 * Results arrive as EventBus events on the main thread and update two maps of per-field pending
 * and validity flags. The submit button is enabled only when the fields are filled, no check is
 * pending and every flag is valid. When an identity provider is given, the password field is
 * hidden and counted as valid.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.garsavex.R;
import com.garsavex.account.CheckUserInputFailedEvent;
import com.garsavex.account.CheckUserInputSuccessfulEvent;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.SignUpFailedEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.VerifyCodeFailedEvent;
import com.garsavex.account.VerifyCodeSuccessfulEvent;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.api.VerifyCodeResponse;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class CompleteSignupFragment extends AbstractFragment
    implements ViewTextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener
{

    /**
     * Argument keys visible to the package; both are also written back into saved state, so
     * recreation restores them.
     */
    static final String KEY_CODE = "CODE";
    static final String KEY_IDENTITY_PROVIDER = "IDENTITY_PROVIDER";

    /**
     * Keys used only in saved instance state.
     */
    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_CODE_VERIFIED = "CODE_VERIFIED";

    /**
     * KEY_USERNAME and KEY_PASSWORD serve both as saved-state keys and as the keys of the two flag
     * maps.
     */
    private static final String KEY_USERNAME = "USERNAME";
    private static final String KEY_PASSWORD = "PASSWORD";
    private static final String KEY_PASSWORD_HINT = "PASSWORD_HINT";
    /**
     * Query parameter read from the intent's data URI when neither saved state nor arguments carry
     * a code.
     */
    private static final String URI_PARAMETER_CODE = "code";

    private ScrollView mScrollView;
    private TextInputLayout mUsernameTextInputLayout;
    private EditText mUsernameInput;
    private ProgressBar mUsernameProgress;
    private TextInputLayout mPasswordTextInputLayout;
    private EditText mPasswordInput;
    private ProgressBar mPasswordProgress;
    private Button mCompleteSignupButton;
    private String mCode;

    private IdentityProvider mIdentityProvider;
    /**
     * Set once the server accepts the code and restored from saved state, so a recreated screen
     * skips verification and fills the inputs directly.
     */
    private boolean mCodeVerified;
    /**
     * Server-assigned id from verification; check, sign-in and sign-up events carrying a different
     * id are dropped.
     */
    private long mUserId;
    private String mPasswordHint;
    private String mUsername;
    private String mPassword;

    private ViewTextWatcherProxy mUsernameTextWatcher;
    private ViewTextWatcherProxy mPasswordTextWatcher;

    /**
     * A field counts as usable only when its validity flag is true and its pending flag is false.
     */
    private HashMap<String, Boolean> mInputToValidityMap;
    private HashMap<String, Boolean> mInputToPendingCheckMap;

    /**
     * Milliseconds a field must stay unchanged after an edit before its check is sent.
     */
    private static final long INPUT_CHANGE_CHECK_DELAY = 1000L;
    /**
     * Debounce runnables posted to the inputs, kept so later edits and onDestroyView can cancel
     * them.
     */
    private List<Runnable> mPendingInputChecksForTextChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Created before parseArguments and event registration, since the callbacks and handlers
        // below read them.
        mPendingInputChecksForTextChange = new ArrayList<>();
        mInputToPendingCheckMap = new HashMap<>(2);
        mInputToValidityMap = new HashMap<>(2);

        // May finish the activity when no code is found; view setup still runs to the end.
        parseArguments(savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.complete_signup_fragment_scroll_view);
        mUsernameTextInputLayout = (TextInputLayout) findViewById(
            R.id.complete_signup_fragment_text_input_layout_username);
        mUsernameInput = (EditText) findViewById(R.id.complete_signup_fragment_input_username);
        mUsernameProgress = (ProgressBar) findViewById(R.id.complete_signup_fragment_progress_username);
        mPasswordTextInputLayout = (TextInputLayout) findViewById(
            R.id.complete_signup_fragment_text_input_layout_password);
        mPasswordInput = (EditText) findViewById(R.id.complete_signup_fragment_input_password);
        mPasswordProgress = (ProgressBar) findViewById(R.id.complete_signup_fragment_progress_password);
        mCompleteSignupButton = (Button) findViewById(R.id.complete_signup_fragment_button_complete_signup);

        mUsernameTextWatcher = new ViewTextWatcherProxy(mUsernameInput);

        // Only use password if there is no identity provider, e.g. if user created account normally
        if (mIdentityProvider != null) {
            findViewById(R.id.complete_signup_fragment_container_password).setVisibility(View.GONE);
        }

        else {
            mPasswordTextWatcher = new ViewTextWatcherProxy(mPasswordInput);
        }

        // Registered before the code is sent for checking, so that its answer finds the screen.
        EventBus.getDefault().register(this);

        // On first creation the code is sent for verification with orientation locked and a
        // waiting dialog shown; the verify success or failure handler ends that state.
        if (!mCodeVerified) {
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();

            UserAccountManager.getInstance().verifyCodeAsync(
                mCode,
                DeviceInfo.getInstance().getCountryIso(),
                getLanguage()
            );
        }

        else {
            // Already verified, so the inputs are filled straight away from the restored username,
            // password and hint.
            populateInputsInternal();
        }

        // The fragment is its own click listener; onClick dispatches on the button id.
        mCompleteSignupButton.setOnClickListener(this);

        int color = ContextCompat.getColor(getActivity(), R.color.color_accent);

        mUsernameProgress.getIndeterminateDrawable().setColorFilter(color,
            PorterDuff.Mode.SRC_ATOP);

        mPasswordProgress.getIndeterminateDrawable().setColorFilter(color,
            PorterDuff.Mode.SRC_ATOP);

        // Start state: nothing pending, and the username is invalid until a check or the
        // verification answer confirms it.
        mInputToPendingCheckMap.put(KEY_USERNAME, false);
        mInputToValidityMap.put(KEY_USERNAME, false);

        mInputToPendingCheckMap.put(KEY_PASSWORD, false);

        // Password is always valid when there's an identity provider
        mInputToValidityMap.put(KEY_PASSWORD, mIdentityProvider != null);

        // Check restored inputs again after recreation
        if (savedInstanceState != null) {
            // Both restored values are checked again; a null value makes its call a no-op, and the
            // password call also returns early when an identity provider is set.
            checkInputsAsync(mUsername, null);
            checkInputsAsync(null, mPassword);
        }

        return mContentView;
    }

    /**
     * Starts a server check for one field. A non-null username takes precedence; otherwise a
     * password is checked only when there is no identity provider. The field's spinner is shown
     * and its pending flag set, which keeps the button disabled until a check event for the same
     * text clears it. Example: ("anna", null) marks the username pending and sends "anna" with a
     * null password.
     */
    private void checkInputsAsync(String username, String password) {
        if (username == null && password == null) {
            return;
        }

        if (username != null) {
            mUsernameProgress.setVisibility(View.VISIBLE);
            mInputToPendingCheckMap.put(KEY_USERNAME, true);
        }

        else if (mIdentityProvider == null) {
            mPasswordProgress.setVisibility(View.VISIBLE);
            mInputToPendingCheckMap.put(KEY_PASSWORD, true);
        }

        else {
            return;
        }

        UserAccountManager.getInstance().checkUserInputAsync(
            mUserId,
            username,
            password,
            getLanguage()
        );
    }

    /**
     * Reads saved state first, then the fragment arguments, then an empty bundle, so the getters
     * below always have a bundle; missing keys yield null, false or 0.
     */
    private void parseArguments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState == null) {
            savedInstanceState = Bundle.EMPTY;
        }

        mCode = savedInstanceState.getString(KEY_CODE);

        // Fallback for a launch from a link: take the code from the intent data's query string.
        if (mCode == null) {
            Uri data = getActivity().getIntent().getData();
            mCode = data == null ? null : data.getQueryParameter(URI_PARAMETER_CODE);
        }

        // Without a code nothing can be verified, so a generic error is shown and the activity is
        // closed; the remaining fields keep their defaults.
        if (mCode == null) {
            TwLog.e(getClass(), "No code received to complete the registration!");

            showGenericErrorToast();
            getActivity().finish();

            return;
        }

        TwLog.i(getClass(), "Received verification code");

        mIdentityProvider = (IdentityProvider)savedInstanceState.getSerializable(KEY_IDENTITY_PROVIDER);
        mCodeVerified = savedInstanceState.getBoolean(KEY_CODE_VERIFIED, false);
        mUserId = savedInstanceState.getLong(KEY_USER_ID);
        mUsername = savedInstanceState.getString(KEY_USERNAME);
        mPassword = savedInstanceState.getString(KEY_PASSWORD);
        mPasswordHint = savedInstanceState.getString(KEY_PASSWORD_HINT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same keys parseArguments reads, so recreation restores the code, provider,
        // verified flag and the current trimmed inputs.
        outState.putString(KEY_CODE, mCode);
        outState.putSerializable(KEY_IDENTITY_PROVIDER, mIdentityProvider);
        outState.putBoolean(KEY_CODE_VERIFIED, mCodeVerified);
        outState.putLong(KEY_USER_ID, mUserId);
        outState.putString(KEY_USERNAME, mUsernameInput.getText().toString().trim());
        outState.putString(KEY_PASSWORD, mPasswordInput.getText().toString().trim());
        outState.putString(KEY_PASSWORD_HINT, mPasswordHint);
    }

    /**
     * Attaches this fragment as the focus, editor-action and text listener, and attaches the
     * password listeners only when the password field is used. It is paired with stopCheckingInput
     * in onResume/onPause and around programmatic setText calls.
     */
    private void startCheckingInput() {
        mUsernameInput.setOnFocusChangeListener(this);
        mUsernameInput.setOnEditorActionListener(this);
        mUsernameTextWatcher.setViewTextWatcher(this);

        if (mIdentityProvider == null) {
            mPasswordInput.setOnFocusChangeListener(this);
            mPasswordInput.setOnEditorActionListener(this);
            mPasswordTextWatcher.setViewTextWatcher(this);
        }
    }

    /**
     * Detaches the same listeners, so a paused screen or programmatic text changes start no
     * checks.
     */
    private void stopCheckingInput() {
        mUsernameInput.setOnFocusChangeListener(null);
        mUsernameInput.setOnEditorActionListener(null);
        mUsernameTextWatcher.setViewTextWatcher(null);

        if (mIdentityProvider == null) {
            mPasswordInput.setOnFocusChangeListener(null);
            mPasswordInput.setOnEditorActionListener(null);
            mPasswordTextWatcher.setViewTextWatcher(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        startCheckingInput();
    }

    @Override
    public void onPause() {
        stopCheckingInput();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view fields are nulled, so event handlers that touch those views
        // are no longer delivered.
        EventBus.getDefault().unregister(this);

        // Each runnable is removed from both inputs, since the list does not record which input it
        // was posted to.
        if (mPendingInputChecksForTextChange != null) {
            for (Runnable runnable : mPendingInputChecksForTextChange) {
                mUsernameInput.removeCallbacks(runnable);
                mPasswordInput.removeCallbacks(runnable);
            }

            mPendingInputChecksForTextChange = null;
        }

        mScrollView = null;
        mUsernameTextInputLayout = null;
        mUsernameInput = null;
        mUsernameProgress = null;
        mPasswordTextInputLayout = null;
        mPasswordInput = null;
        mPasswordProgress = null;
        mCompleteSignupButton = null;

        super.onDestroyView();
    }

    /**
     * Fills the inputs from mUsername, mPassword and mPasswordHint with the listeners detached, so
     * setText starts no check, then refreshes the button. It returns early when isViewDestroyed
     * reports true, because a verification event may arrive after teardown.
     */
    private void populateInputsInternal() {
        if (isViewDestroyed()) {
            return;
        }

        stopCheckingInput();

        mUsernameInput.setText(mUsername);

        if (mIdentityProvider == null) {
            mPasswordTextInputLayout.setHint(mPasswordHint);
            mPasswordInput.setText(mPassword);
        }

        else {
            mPasswordInput.setVisibility(View.GONE);
        }

        updateCompleteSignupButtonState();
        startCheckingInput();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_complete_signup;
    }

    /**
     * Called after text changes, check results and population, so the button tracks hasAllData.
     */
    private void updateCompleteSignupButtonState() {
        mCompleteSignupButton.setEnabled(hasAllData());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.complete_signup_fragment_button_complete_signup:
                // Sends the current trimmed text, not the cached mUsername/mPassword values.
                completeSignup(
                    mUserId,
                    mCode,
                    mUsernameInput.getText().toString().trim(),
                    mPasswordInput.getText().toString().trim()
                );

                break;
        }
    }

    /**
     * Debounces checks: queued runnables are cancelled and dropped from the list, then a new one
     * is posted INPUT_CHANGE_CHECK_DELAY later. Example: typing "a", "an", "ann" 300 ms apart
     * leaves one runnable, which fires a second after the last key and reads the text at that
     * moment.
     */
    @Override
    public void onTextChanged(final EditText view, CharSequence s, int start, int before,
                              int count)
    {
        ListIterator<Runnable> iterator = mPendingInputChecksForTextChange.listIterator();

        // Remove current pending input checks
        while (iterator.hasNext()) {
            // Only entries for which removeCallbacks reports success are dropped from the list.
            if (view.removeCallbacks(iterator.next())) {
                iterator.remove();
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The delayed runnable can fire after the view has been torn down.
                if (isViewDestroyed()) {
                    return;
                }

                if (view == mUsernameInput) {
                    checkInputsAsync(mUsernameInput.getText().toString().trim(), null);
                }

                else if (mIdentityProvider == null && view == mPasswordInput) {
                    checkInputsAsync(null, mPasswordInput.getText().toString().trim());
                }
            }
        };

        mPendingInputChecksForTextChange.add(runnable);

        view.postDelayed(runnable, INPUT_CHANGE_CHECK_DELAY);
        // Refreshed at once, so emptying a field disables the button before any check runs.
        updateCompleteSignupButtonState();
    }

    /**
     * Gaining focus scrolls the form; losing focus checks the field that was left immediately,
     * without the debounce delay.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view != mUsernameInput && view != mPasswordInput) {
            return;
        }

        if (hasFocus) {
            smoothScrollToUsernameInput();
        }

        else {
            if (view == mUsernameInput) {
                checkInputsAsync(mUsernameInput.getText().toString().trim(), null);
            }

            else {
                // With an identity provider, checkInputsAsync returns here without sending a
                // request.
                checkInputsAsync(null, mPasswordInput.getText().toString().trim());
            }
        }
    }

    @Override
    public void beforeTextChanged(EditText view, CharSequence s, int start, int count,
                                  int after)
    {

    }

    @Override
    public void afterTextChanged(EditText view, Editable s) {

    }

    /**
     * Posts a one-second-delayed scroll that brings the username container to the top; the
     * runnable checks the view again because it may run after teardown.
     */
    private void smoothScrollToUsernameInput() {
        if (isViewDestroyed()) {
            return;
        }

        mScrollView.removeCallbacks(null);

        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }

                mScrollView.smoothScrollTo(
                    0,
                    findViewById(R.id.complete_signup_fragment_container_username).getTop()
                );
            }
        }, 1000L);
    }

    /**
     * Moves focus to the main container so neither input keeps it; if listeners are attached, the
     * focus loss also runs onFocusChange and checks the field that was left.
     */
    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mPasswordInput.clearFocus();
        mUsernameInput.clearFocus();

        findViewById(R.id.complete_signup_fragment_main_container).requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                // Done submits only when the button would be enabled; otherwise it just hides the
                // keyboard. Returning false leaves the event unconsumed.
                if (hasAllData()) {
                    completeSignup(
                        mUserId,
                        mCode,
                        mUsernameInput.getText().toString().trim(),
                        mPasswordInput.getText().toString().trim()
                    );
                }

                hideKeyboardAndClearFocus();
                return false;
        }

        return false;
    }

    /**
     * Orientation stays locked and the dialog shown until a sign-in success or sign-up failure
     * event arrives for this user id. Without a provider, the trimmed password is wrapped in a
     * GarsavexIdentityProvider; otherwise the password argument goes unused.
     */
    private void completeSignup(long userId, String code, String username, String password) {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();

        UserAccountManager.getInstance().signUpAsync(
            userId,
            code,
            mIdentityProvider == null ? new GarsavexIdentityProvider(password) : mIdentityProvider,
            username,
            LocationManager.getInstance().getLastKnownLocation(),
            DeviceInfo.getInstance().getCountryIso(),
            getLanguage()
        );
    }

    /**
     * True only when the username is non-empty, the password is non-empty or not needed, no check
     * is pending and every validity flag is true.
     */
    private boolean hasAllData() {
        String username = mUsernameInput.getText().toString().trim();
        String password = mPasswordInput.getText().toString().trim();

        return !TextUtils.isEmpty(username) &&
               (mIdentityProvider != null || !TextUtils.isEmpty(password)) &&
               !isInputCheckPending() &&
               isAllInputValid();
    }

    /**
     * An empty map counts as all valid.
     */
    private boolean isAllInputValid() {
        for (boolean valid : mInputToValidityMap.values()) {
            if (!valid) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty map counts as nothing pending.
     */
    private boolean isInputCheckPending() {
        for (boolean checkPending : mInputToPendingCheckMap.values()) {
            if (checkPending) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows an error dialog. On dismissal, if the activity is still alive, it unlocks orientation,
     * optionally opens the account intro screen and closes the activity, which ends the signup
     * flow.
     */
    private void showFinalError(String message, final boolean redirectToAccountScreen) {
        getDialogManager().showError(message).setOnDismissListener(
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Activity activity = getActivity();

                    if (activity != null && !activity.isFinishing()) {
                        ActivityHelper.unlockOrientation(activity);

                        if (redirectToAccountScreen) {
                            startActivity(AccountActivity.newIntroIntent((getActivity())));
                        }

                        activity.finish();
                    }
                }
            }
        );
    }

    /**
     * Dismisses the dialog and stores the user id, username and a hint made of the common password
     * label, a comma and the server's hint. For example, label "Password" and hint "x" give
     * "Password, x".
     */
    public void onEventMainThread(VerifyCodeSuccessfulEvent verifyCodeSuccessfulEvent) {
        mCodeVerified = true;

        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());

        VerifyCodeResponse response = verifyCodeSuccessfulEvent.getResponse();

        mPasswordHint = getString(R.string.common_account_password) + ", " + response.getPasswordHint();
        mUserId = response.getUserId();
        mUsername = response.getUserName();

        // A username delivered by the server counts as valid
        if (!TextUtils.isEmpty(mUsername)) {
            mInputToValidityMap.put(KEY_USERNAME, true);
        }

        populateInputsInternal();
    }

    /**
     * Any verification failure ends the screen and returns to the account intro; an empty message
     * falls back to the generic error string.
     */
    public void onEventMainThread(VerifyCodeFailedEvent verifyCodeFailedEvent) {
        String errorMessage = verifyCodeFailedEvent.getErrorMessage();
        showFinalError(
            TextUtils.isEmpty(errorMessage) ? getString(R.string.common_error)  : errorMessage,
            true
        );
    }

    /**
     * A result applies to a field only when the checked text equals the field's current trimmed
     * text. Answers for text that has since changed are dropped and leave the flag pending.
     * Example: a check sent for "ann" is ignored if the field now reads "anna", and the newer
     * check's answer settles it.
     */
    public void onEventMainThread(CheckUserInputSuccessfulEvent checkSuccessfulEvent) {
        if (checkSuccessfulEvent.getUserId() != mUserId) {
            return;
        }

        boolean ignoreUsername = checkSuccessfulEvent.getUsername() == null ||
                                 !mUsernameInput.getText().toString().trim().equals(
                                     checkSuccessfulEvent.getUsername());

        boolean ignorePassword = checkSuccessfulEvent.getPassword() == null ||
                                 !mPasswordInput.getText().toString().trim().equals(
                                     checkSuccessfulEvent.getPassword());

        if (!ignoreUsername) {
            mInputToPendingCheckMap.put(KEY_USERNAME, false);
            mInputToValidityMap.put(KEY_USERNAME, true);
            mUsernameProgress.setVisibility(View.GONE);
            // An empty error string clears the error shown on the layout.
            mUsernameTextInputLayout.setError("");
        }

        if (!ignorePassword) {
            mInputToPendingCheckMap.put(KEY_PASSWORD, false);
            mInputToValidityMap.put(KEY_PASSWORD, true);
            mPasswordProgress.setVisibility(View.GONE);
            mPasswordTextInputLayout.setError("");
        }

        if (!ignoreUsername || !ignorePassword) {
            updateCompleteSignupButtonState();
        }
    }

    /**
     * When the message is empty, only a toast is shown and the flags stay untouched, so a pending
     * field remains pending. Otherwise the message goes to the matching field, with the username
     * winning when both match.
     */
    public void onEventMainThread(CheckUserInputFailedEvent checkFailedEvent) {
        if (checkFailedEvent.getUserId() != mUserId) {
            return;
        }

        String errorMessage = checkFailedEvent.getErrorMessage();

        if (TextUtils.isEmpty(errorMessage)) {
            showGenericErrorToast();
            return;
        }

        boolean ignoreUsername = checkFailedEvent.getUsername() == null ||
                                 !mUsernameInput.getText().toString().trim().equals(
                                     checkFailedEvent.getUsername());

        boolean ignorePassword = checkFailedEvent.getPassword() == null ||
                                 !mPasswordInput.getText().toString().trim().equals(
                                     checkFailedEvent.getPassword());

        if (!ignoreUsername) {
            mInputToPendingCheckMap.put(KEY_USERNAME, false);
            mInputToValidityMap.put(KEY_USERNAME, false);
            mUsernameProgress.setVisibility(View.GONE);
            mUsernameTextInputLayout.setError(errorMessage);
        }

        else if (!ignorePassword) {
            mInputToPendingCheckMap.put(KEY_PASSWORD, false);
            mInputToValidityMap.put(KEY_PASSWORD, false);
            mPasswordProgress.setVisibility(View.GONE);
            mPasswordTextInputLayout.setError(errorMessage);
        }

        if (!ignoreUsername || !ignorePassword) {
            updateCompleteSignupButtonState();
        }
    }

    /**
     * Successful signup for this user: unlock orientation, dismiss the dialog, open the account
     * screen and finish this one.
     */
    public void onEventMainThread(SignInSuccessfulEvent signInSuccessfulEvent) {
        if (signInSuccessfulEvent.getUser().getId() != mUserId) {
            return;
        }

        FragmentActivity activity = getActivity();

        ActivityHelper.unlockOrientation(activity);
        dismissWaitingDialog();

        startActivity(AccountActivity.newAccountIntent(activity));
        finish();
    }

    /**
     * An empty message only shows a toast and leaves the form editable. Field errors reopen the
     * keyboard on the failing input and keep the screen. Every other code ends the flow.
     */
    public void onEventMainThread(SignUpFailedEvent signUpFailedEvent) {
        if (signUpFailedEvent.getUserId() != mUserId) {
            return;
        }

        dismissWaitingDialog();

        String errorMessage = signUpFailedEvent.getErrorMessage();

        if (TextUtils.isEmpty(errorMessage)) {
            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();

            return;
        }

        switch (signUpFailedEvent.getErrorCode()) {
            // Username errors
            case 1002:
            case 1003:
                mUsernameTextInputLayout.setError(errorMessage);
                mUsernameProgress.setVisibility(View.GONE);
                mInputToPendingCheckMap.put(KEY_USERNAME, false);
                mInputToValidityMap.put(KEY_USERNAME, false);
                showSoftTouchKeyboard(mUsernameInput);
                ActivityHelper.unlockOrientation(getActivity());

                break;

            // Password error
            case 1004:
                mPasswordTextInputLayout.setError(errorMessage);
                mPasswordProgress.setVisibility(View.GONE);
                mInputToPendingCheckMap.put(KEY_PASSWORD, false);
                mInputToValidityMap.put(KEY_PASSWORD, false);
                showSoftTouchKeyboard(mPasswordInput);
                ActivityHelper.unlockOrientation(getActivity());

                break;

            // Orientation stays locked here until the error dialog is dismissed.
            default:
                showFinalError(errorMessage, true);
                break;
        }
    }

}

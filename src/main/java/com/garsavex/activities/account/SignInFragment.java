package com.garsavex.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.SendSignUpEmailFailedEvent;
import com.garsavex.account.SendSignUpEmailSuccessfulEvent;
import com.garsavex.account.SignInFailedEvent;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.facebook.FacebookAuthenticator;
import com.garsavex.account.google.GoogleAuthenticator;
import com.garsavex.account.google.GoogleIdentityProvider;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.ServerConfig;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

/**
 * The fragment containing the input fields and react logic for the user account sign in form.
 */
public class SignInFragment
        extends AbstractFragment
        implements View.OnFocusChangeListener, ViewTextWatcher, TextView.OnEditorActionListener {

    /**
     * The key in the arguments bundle for the user email of the default garsavex identity provider.
     */
    static final String KEY_USER_EMAIL = "USER_EMAIL";

    /**
     * The key in the arguments bundle for the user password of the default garsavex identity provider.
     */
    static final String KEY_USER_PASSWORD = "USER_PASSWORD";

    /**
     * The key in the arguments bundle for the signified {@link Authenticator} which was used to authenticate the user.
     */
    static final String KEY_USER_AUTHENTICATOR = "USER_IDENTITY_PROVIDER";

    /**
     * The key in the arguments bundle for the boolean flag that indicates if automatic sign in should be done using the
     * signified {@link Authenticator}.
     */
    static final String KEY_INITIATE_SIGN_IN_AUTOMATICALLY = "KEY_INITIATE_SIGN_IN_AUTOMATICALLY";

    /**
     * The key for the bundle to save the flag which specifies if the terms are accepted.
     */
    private static final String KEY_TERMS_ACCEPTED = "KEY_TERMS_ACCEPTED";

    /**
     * The key for the bundle to save the flag which specifies if the newsletter is accepted.
     */
    private static final String KEY_NEWSLETTER_ACCEPTED = "KEY_NEWSLETTER_ACCEPTED";

    /**
     * Request code for authentication request code with social identity provider.
     */
    private static final int REQUEST_CODE_SOCIAL_AUTHENTICATOR = 2;

    /**
     * Request code for the terms opt in activity.
     */
    private static final int REQUEST_CODE_TERMS_OPT_IN = 1;

    /**
     * The scroll view that wraps the whole login form.
     */
    private ScrollView mScrollView;

    /**
     * The text input field for the email.
     */
    private EditText mEmailInput;

    /**
     * The text input layout wrapping the email input field.
     */
    private TextInputLayout mEmailInputLayout;

    /**
     * The password input text field.
     */
    private EditText mPasswordInput;

    /**
     * The sign in button.
     */
    private Button mSignInButton;

    /**
     * The button that triggers Facebook authentication.
     */
    private Button mFacebookButton;

    /**
     * The button that triggers Google+ authentication.
     */
    private Button mGooglePlusButton;

    /**
     * The button that triggers the password reset flow.
     */
    private View mResetPasswordButton;

    /**
     * The identity provider used for the latest sign in attempt.
     */
    private IdentityProvider mIdentityProvider;

    /**
     * The authenticator used for the latest authentication.
     */
    private Authenticator mAuthenticator;

    /**
     * The boolean flag to indicate if the terms are accepted.
     */
    private boolean mTermsAccepted;

    /**
     * The flag that stored if the newsletter is accepted.
     */
    private boolean mNewsletterAccepted;

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_sign_in;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view.
        super.onCreateView(inflater, container, savedInstanceState);

        //  Assign views to fields.
        mScrollView = (ScrollView) findViewById(R.id.sign_in_fragment_scroll_view);
        mEmailInput = (EditText) findViewById(R.id.sign_in_fragment_input_email);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.sign_in_fragment_text_input_layout_email);
        mPasswordInput = (EditText) findViewById(R.id.sign_in_fragment_input_password);
        ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        mFacebookButton = (Button) findViewById(R.id.sign_in_fragment_button_facebook);
        mGooglePlusButton = (Button) findViewById(R.id.sign_in_fragment_button_google_plus);
        View socialButtonsDivider = findViewById(R.id.sign_in_fragment_social_buttons_divider);
        if (!serverConfig.isFacebookLoginEnabled() && mFacebookButton != null) {
            mFacebookButton.setVisibility(View.GONE);
            if (socialButtonsDivider != null) {
                socialButtonsDivider.setVisibility(View.GONE);
            }
        }
        if (!serverConfig.isGoogleLoginEnabled() && mGooglePlusButton != null) {
            mGooglePlusButton.setVisibility(View.GONE);
            if (socialButtonsDivider != null) {
                socialButtonsDivider.setVisibility(View.GONE);
            }
        }
        if (!serverConfig.isFacebookLoginEnabled() && !serverConfig.isGoogleLoginEnabled()) {
            View signInProvidedDivider = findViewById(R.id.sign_in_fragment_sign_in_provider_divider);
            if (signInProvidedDivider != null) {
                signInProvidedDivider.setVisibility(View.GONE);
            }
            View socialButtonContainer = findViewById(R.id.sign_in_fragment_social_buttons_container);
            if (socialButtonContainer != null) {
                socialButtonContainer.setVisibility(View.GONE);
            }
        }
        mSignInButton = (Button) findViewById(R.id.sign_in_fragment_button_sign_in);
        mResetPasswordButton = findViewById(R.id.sign_in_fragment_button_reset_password);

        // Set up the input fields.
        mEmailInput.clearFocus();
        new ViewTextWatcherProxy(mEmailInput).setViewTextWatcher(this);
        mEmailInput.setOnFocusChangeListener(this);
        mPasswordInput.clearFocus();
        new ViewTextWatcherProxy(mPasswordInput).setViewTextWatcher(this);
        mPasswordInput.setOnFocusChangeListener(this);
        mPasswordInput.setOnEditorActionListener(this);

        // Attach on-click listeners.
        mFacebookButton.setOnClickListener(this);
        mGooglePlusButton.setOnClickListener(this);
        mSignInButton.setOnClickListener(this);
        mResetPasswordButton.setOnClickListener(this);

        // Set initial values.
        parseArguments(savedInstanceState);
        updateSignInButtonState();

        // Register for comm bus (event bus) events.
        EventBus.getDefault().register(this);

        // Check for intent to trigger sign-in automatically.
        checkForAutomaticSignIn(savedInstanceState);

        return mContentView;
    }

    /**
     * Checks for bundle arguments that indicate the fragment was launched with the intent to initiate a sign-in with a
     * specific identity provider automatically.
     *
     * @param savedInstanceState the saved instance state or <code>null</code>.
     */
    private void checkForAutomaticSignIn(Bundle savedInstanceState) {
        // A recreated fragment already holds its state, so an automatic sign-in here would start a
        // second authentication after every rotation or process restore.
        if (savedInstanceState != null) {
            // This is only meant for the first start of the fragment.
            return;
        }

        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        if (!bundle.getBoolean(KEY_INITIATE_SIGN_IN_AUTOMATICALLY)) {
            return;
        }

        // The value must have been stored as a Serializable Authenticator; any other type makes
        // this cast throw.
        Authenticator selectedAuthenticator = (Authenticator) bundle.getSerializable(KEY_USER_AUTHENTICATOR);
        if (selectedAuthenticator == null) {
            TwLog.w(getClass(), "Received intent for automatic sign-in, but no identity provider was specified!");
            return;
        }

        // Orientation stays locked and the waiting dialog stays up until a sign-in or
        // authentication result event unlocks and dismisses them.
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        signIn(selectedAuthenticator);
    }

    /**
     * Parses the activity arguments.
     *
     * @param savedInstanceState the saved instance state. Set to <code>null</code> to force retrieving parameter values
     *                           from arguments.
     */
    private void parseArguments(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments, so text typed before a rotation wins
        // over the launch values. With neither bundle present, the getString calls throw.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        mEmailInput.setText(bundle.getString(KEY_USER_EMAIL));
        mPasswordInput.setText(bundle.getString(KEY_USER_PASSWORD));

        // Set up the flags.
        mTermsAccepted = savedInstanceState != null && savedInstanceState.getBoolean(KEY_TERMS_ACCEPTED);
        // The terms and newsletter flags never come from the arguments; a fresh fragment always
        // starts with both false, until the opt-in activity returns.
        mNewsletterAccepted = savedInstanceState != null && savedInstanceState.getBoolean(KEY_NEWSLETTER_ACCEPTED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_TERMS_OPT_IN:
                // The user returned from the terms opt in activity.
                if (resultCode != Activity.RESULT_OK) {
                    // Stop here if the user did NOT accept the terms.
                    return;
                }
                // Store result flags and retry sign in.
                mTermsAccepted = true;
                // The retry reuses the provider from the attempt the server rejected with 1028.
                // Since mTermsAccepted is now true, that request no longer asks for terms and may
                // carry the newsletter choice.
                mNewsletterAccepted = SignUpOptInActivity.isNewsletterAccepted(data);
                if (mIdentityProvider != null) {
                    signIn(mIdentityProvider, mIdentityProvider instanceof GarsavexIdentityProvider ?
                            mEmailInput.getText().toString().trim() :
                            null);
                }
                break;
            default:
                // Pass to authenticator.
                if (mAuthenticator != null) {
                    mAuthenticator.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregister for comm bus (event bus) events.
        EventBus.getDefault().unregister(this);

        // Cleanup.
        mScrollView.removeCallbacks(null);
        // The posted scroll runnable and the event handlers must not reach views after this point.
        // Unregistering first stops bus events from arriving while the fields are already null.
        mScrollView = null;

        mFacebookButton = null;
        mGooglePlusButton = null;
        mEmailInput = null;
        mEmailInputLayout = null;
        mPasswordInput = null;
        mSignInButton = null;
        mResetPasswordButton = null;

        // Let the framework do the rest.
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store data for Garsavex identity provider sign in.
        outState.putString(KEY_USER_EMAIL, mEmailInput.getText().toString().trim());
        // Credentials are trimmed before saving, so a restored form never shows leading or
        // trailing spaces the user typed.
        outState.putString(KEY_USER_PASSWORD, mPasswordInput.getText().toString().trim());

        // Store flags.
        outState.putBoolean(KEY_TERMS_ACCEPTED, mTermsAccepted);
        outState.putBoolean(KEY_NEWSLETTER_ACCEPTED, mNewsletterAccepted);
    }

    /**
     * Hides the on-screen (touch keyboard) and removes the focus from the input fields.
     */
    private void hideKeyboardAndClearFocus() {
        // Hide keyboards.
        hideSoftTouchKeyboard(null);

        // Change the focus away from the input fields.
        mPasswordInput.clearFocus();
        mEmailInput.clearFocus();
        // Focus goes to the container so that neither input keeps it and onFocusChange does not
        // queue another scroll.
        findViewById(R.id.sign_in_fragment_main_container).requestFocus();
    }

    @Override
    public void onClick(View view) {
        // Hide keyboard on any button click.
        hideKeyboardAndClearFocus();

        switch (view.getId()) {
            case R.id.sign_in_fragment_button_facebook:
                // Lock orientation.
                ActivityHelper.lockOrientation(getActivity());
                // Start the Facebook authentication.
                showWaitingDialog();
                signIn(new FacebookAuthenticator());
                break;
            case R.id.sign_in_fragment_button_google_plus:
                // A disabled Google provider still records a failed attempt with error code 0, so
                // analytics count the tap even though no authentication starts.
                if (getResources().getBoolean(R.bool.enable_google_identity_provider)) {
                    // Lock orientation.
                    ActivityHelper.lockOrientation(getActivity());
                    // Start the Google authentication.
                    showWaitingDialog();
                    signIn(new GoogleAuthenticator(
                            REQUEST_CODE_SOCIAL_AUTHENTICATOR
                    ));
                } else {
                    AnalyticsManager.getInstance().logSignInAttempted(new GoogleIdentityProvider(""), false, true, 0);
                    getDialogManager().showInfo(getString(R.string.sign_in_fragment_google_not_ready_description));
                }
                break;
            case R.id.sign_in_fragment_button_reset_password:
                // Launch the password reset activity, prepared with the email (if valid).
                final String email = mEmailInput.getText().toString().trim();
                // The reset screen is prefilled only when the trimmed text looks like an email
                // address; otherwise it opens empty.
                final boolean emailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
                Intent intent = emailValid ?
                        ResetPasswordActivity.newIntent(email, getActivity()) :
                        ResetPasswordActivity.newIntent(getActivity());
                startActivity(intent);
                break;
            case R.id.sign_in_fragment_button_sign_in:
                // Just to make sure.
                mIdentityProvider = null;
                // Lock orientation.
                ActivityHelper.lockOrientation(getActivity());
                // Prepare the Garsavex identity provider and sign in with it.
                showWaitingDialog();
                signIn(
                        new GarsavexIdentityProvider(mPasswordInput.getText().toString().trim()),
                        mEmailInput.getText().toString().trim()
                );
                break;
        }
    }

    /**
     * Triggers the sign in with the specified {@link Authenticator}. The {@link Authenticator} used for the sign in is
     * also stored.
     *
     * @param authenticator the {@link Authenticator} to use for sign in.
     */
    private void signIn(Authenticator authenticator) {
        mAuthenticator = authenticator;
        // The authenticator reports back through AuthenticationSuccessfulEvent or
        // AuthenticationFailedEvent, which carry on in the handlers below.
        mAuthenticator.authenticateForSignIn(this);
    }

    /**
     * Smoothly scrolls to the email input layout field after a short delay.
     */
    private void smoothScrollToEmailInput() {
        // This check also covers the delayed run below, because the runnable can fire after
        // onDestroyView has nulled mScrollView.
        if (isViewDestroyed()) {
            return;
        }

        // Cancel any queued smooth scroll operation.
        mScrollView.removeCallbacks(null);
        // Queue a new smooth scroll operation.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }

                // Get the email input field container (wrapped in text input layout).
                View targetView = findViewById(R.id.sign_in_fragment_text_input_layout_email);
                // Smooth scroll scroll view to the email input field.
                mScrollView.smoothScrollTo(0, targetView.getTop());
            }
        }, 1000L);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Check for focused edit text.
        if (hasFocus) {
            smoothScrollToEmailInput();
        }
    }

    /**
     * Checks if the input fields contain enough data for a Garsavex sign in attempt.
     *
     * @return <code>true</code> if the email and password input fields contain enough data, <code>false</code> if not.
     */
    private boolean hasAllDataForGarsavexSignIn() {
        // The TextWatcher can fire after onDestroyView nulls the fields, so null inputs count as
        // incomplete instead of throwing.
        return mEmailInput != null // Paranoia: Check if mEmailInput non-null.
                && mPasswordInput != null // Paranoia: Check if mPasswordInput non-null.
                && !mEmailInput.getText().toString().trim().isEmpty()
                && !mPasswordInput.getText().toString().trim().isEmpty();
    }

    /**
     * Updates the sign in button status (enabled/disabled).
     */
    private void updateSignInButtonState() {
        mSignInButton.setEnabled(hasAllDataForGarsavexSignIn());
    }

    @Override
    public void beforeTextChanged(EditText editText, CharSequence charSequence, int i, int i1, int i2) {
        // Nothing to do.
    }

    @Override
    public void onTextChanged(EditText editText, CharSequence charSequence, int i, int i1, int i2) {
        // Update sign in button state.
        updateSignInButtonState();

        // Remove last set error message.
        if (editText == mEmailInput) {
            // An empty string rather than null is passed to clear the error set by the 1010
            // handler.
            mEmailInputLayout.setError("");
        }
    }

    @Override
    public void afterTextChanged(EditText editText, Editable editable) {
        // Nothing to do.
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }

        // Hide keyboard and clear focus.
        hideKeyboardAndClearFocus();

        // Check if we have enough information to attempt a sign in and if so, go for it.
        if (hasAllDataForGarsavexSignIn()) {
            // Lock orientation.
            ActivityHelper.lockOrientation(getActivity());
            // Prepare the Garsavex identity provider and sign in with it.
            showWaitingDialog();
            signIn(
                    new GarsavexIdentityProvider(mPasswordInput.getText().toString().trim()),
                    mEmailInput.getText().toString().trim()
            );
        }
        // Returning false lets the IME handle DONE as it normally would, even when a sign-in was
        // started.
        return false;
    }

    /**
     * Initiates the user account sign in using the specified {@link IdentityProvider}.
     *
     * @param provider the {@link IdentityProvider} to use for sign in.
     * @param email    the email address for the sign in or <code>null</code>.
     */
    private void signIn(IdentityProvider provider, String email) {
        mIdentityProvider = provider;
        // Terms acceptance is requested only while it is still missing. The newsletter value is
        // sent only for providers other than "garsavex" and only after the terms were accepted;
        // otherwise it is null, meaning no choice.
        UserAccountManager.getInstance().signInAsync(
                mIdentityProvider,
                email,
                LocationManager.getInstance().getLastKnownLocation(),
                DeviceInfo.getInstance().getCountryIso(),
                true,
                !mTermsAccepted,
                !mIdentityProvider.getUniqueProviderName().equals("garsavex") && mTermsAccepted ?
                        mNewsletterAccepted :
                        null,
                getLanguage()
        );
    }

    /**
     * Reacts on sign in successful event.
     *
     * @param signInSuccessfulEvent the event to handle.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(SignInSuccessfulEvent signInSuccessfulEvent) {
        // Log.
        AnalyticsManager.getInstance().logSignInAttempted(mIdentityProvider, true, true, 0);

        // Dismiss the waiting dialog.
        ActivityHelper.unlockOrientation(getActivity());
        getDialogManager().dismissDialog();

        // With the welcome screen enabled, no account activity is started and the sign-in screen
        // simply closes. Otherwise it stays open only when it was launched from AccountActivity.
        if (!WelcomeAccountFragment.USE_WELCOME_ACCOUNT_SCREEN) {
            // Start account activity.
            final Intent intent = AccountActivity.newAccountIntent(getActivity());
            startActivity(intent);
        }
        // Close the sign in activity.
        if (WelcomeAccountFragment.USE_WELCOME_ACCOUNT_SCREEN || !isLaunchedFrom(AccountActivity.class)) {
            finish();
        }
    }

    /**
     * React on sign in failed event.
     *
     * @param signInFailedEvent the event to handle.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(SignInFailedEvent signInFailedEvent) {
        final String errorMessageFromServer = signInFailedEvent.getErrorMessage();
        // A missing server message is treated as a transport or unknown failure: generic toast, no
        // code-specific handling.
        if (errorMessageFromServer == null) {
            dismissWaitingDialog();
            ActivityHelper.unlockOrientation(getActivity());
            AnalyticsManager.getInstance()
                    .logSignInAttempted(mIdentityProvider, false, true, signInFailedEvent.getErrorCode());
            // Show a generic error dialog.
            showGenericErrorToast();
            return;
        }

        // Log sign up (if sign up must be completed) or sign in.
        if (signInFailedEvent.getErrorCode() == 1008) {
            AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, true, 0);
        } else if (!(mIdentityProvider instanceof GarsavexIdentityProvider)) {
            AnalyticsManager.getInstance()
                    .logSignUpAttempted(mIdentityProvider, false, signInFailedEvent.getErrorCode());
        } else {
            AnalyticsManager.getInstance()
                    .logSignInAttempted(mIdentityProvider, false, true, signInFailedEvent.getErrorCode());
        }

        // Check error code received from the server.
        switch (signInFailedEvent.getErrorCode()) {
            case 1005:
            case 1007:
                // Dismiss the waiting dialog.
                dismissWaitingDialog();
                ActivityHelper.unlockOrientation(getActivity());
                // Show the error message from the server.
                getDialogManager().showError(errorMessageFromServer);
                break;
            // Orientation is not unlocked here; it is released later by the dialog's negative
            // path, or after the resend-email result.
            case 1006:
                // Dismiss the waiting dialog.
                dismissWaitingDialog();
                // Show that the email address wasn't confirmed yet.
                showUnconfirmedEmailErrorMessage(errorMessageFromServer);
                break;
            // Orientation stays locked for 1008 and 1028 because a follow-up activity continues
            // the flow. After 1028, onActivityResult retries the sign-in.
            case 1008:
                // Dismiss the waiting dialog and let the user complete the sign up.
                dismissWaitingDialog();
                startActivity(CompleteSignupActivity.newIntent(mIdentityProvider, signInFailedEvent.getCode(),
                        getActivity()));
                break;
            case 1009:
                dismissWaitingDialog();
                ActivityHelper.unlockOrientation(getActivity());
                final Intent intent = DeviceLimitReachedActivity.newIntent(
                        signInFailedEvent.getUserId(),
                        signInFailedEvent.getCode(),
                        mIdentityProvider,
                        mEmailInput.getText().toString().trim(),
                        signInFailedEvent.getImmutableDeviceList(),
                        signInFailedEvent.getActiveDeviceLimit(),
                        getActivity()
                );
                startActivity(intent);
                break;
            case 1028:
                // Dismiss the waiting dialog and ask the user to accept the terms.
                dismissWaitingDialog();
                startActivityForResult(SignUpOptInActivity.newIntent(getActivity()), REQUEST_CODE_TERMS_OPT_IN);
                break;
            default:
                // Dismiss the waiting dialog.
                dismissWaitingDialog();
                // Show a generic error dialog.
                showGenericErrorToast();
                break;
        }
    }

    /**
     * React on send sign up email successful event.
     *
     * @param event the event to handle.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(SendSignUpEmailSuccessfulEvent event) {
        // Dismiss any showing dialog.
        getDialogManager().dismissDialog();

        // Launch the check email activity.
        FragmentActivity activity = getActivity();

        ActivityHelper.unlockOrientation(activity);
        final String email = mEmailInput.getText().toString().trim();
        final String description =
                getString(R.string.check_email_fragment_description_reset_password);
        final Intent intent = new Intent(CheckEmailActivity.newIntent(
                CheckEmailActivity.Action.SIGNUP,
                email,
                activity
        ));
        startActivity(intent);
        ActivityHelper.transitionSlideUp(activity);
        // Closing the host activity ends the sign-in flow once the check-email screen has been
        // shown.
        getActivity().finish();
    }

    /**
     * React on send sign up email failed event.
     *
     * @param event the event to handle.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(SendSignUpEmailFailedEvent event) {
        // Dismiss any showing dialog.
        getDialogManager().dismissDialog();

        final String errorMessage = event.getErrorMessage();
        if (errorMessage == null) {
            ActivityHelper.unlockOrientation(getActivity());
            // Show a generic error dialog.
            showGenericErrorToast();
            return;
        }

        // Check error code received from the server.
        switch (event.getErrorCode()) {
            case 1010:
                // Show the error on the email input field.
                mEmailInputLayout.setError(errorMessage);
                mEmailInput.requestFocus();
                ActivityHelper.unlockOrientation(getActivity());
                break;
            case 1011:
                // An account for the email address already exists.
                showAlreadyRegisteredErrorMessage(errorMessage);
                break;
            default:
                // Show a generic error toast.
                ActivityHelper.unlockOrientation(getActivity());
                showGenericErrorToast();
        }
    }

    /**
     * React on {@link AuthenticationFailedEvent} events.
     *
     * @param event the event to handle.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AuthenticationFailedEvent event) {
        // Dismiss the waiting dialog.
        dismissWaitingDialog();
        ActivityHelper.unlockOrientation(getActivity());
        // Show sorry toast message if authentication has not been canceled.
        if (!event.isCanceled()) {
            showGenericErrorToast();
        }
    }

    /**
     * React on {@link AuthenticationSuccessfulEvent} events.
     *
     * @param event the event to handle.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AuthenticationSuccessfulEvent event) {
        // Initiate the sign in with the received identity provider.
        signIn(event.getProvider(), null);
    }

    /**
     * Shows an error message using the dialog manager to the user, indicating that an account is already
     * registered for the entered e-mail address, offering a link to the {@link SignInActivity}.
     *
     * @param errorMessage the error message to show.
     */
    private void showAlreadyRegisteredErrorMessage(String errorMessage) {
        getDialogManager().showPromptUser(
                getString(R.string.common_info),
                errorMessage,
                null,
                getString(R.string.signed_out_account_fragment_action_sign_in),
                getString(R.string.dialog_ok),
                null
        ).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.unlockOrientation(getActivity());
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = SignInActivity.newIntent(mEmailInput.getText().toString().trim(), getActivity());
                    startActivity(intent);
                    // Close this activity.
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Shows an error message using the dialog manager to the user, indicating that the account's e-mail address
     * is not confirmed yet, offering to resend the account activation mail (only if a valid e-mail was entered).
     *
     * @param errorMessage the error message to show.
     */
    private void showUnconfirmedEmailErrorMessage(String errorMessage) {
        final String email = mEmailInput.getText().toString().trim();
        // Resending is offered only for a syntactically valid email, because the email is taken
        // from the input field as it was when the dialog opened.
        final boolean showResendOption = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing resend keeps the orientation locked; the SendSignUpEmail event handlers
                // release it.
                if (showResendOption && which == DialogInterface.BUTTON_POSITIVE) {
                    UserAccountManager.getInstance().sendSignupEmail(
                            email,
                            LocationManager.getInstance().getLastKnownLocation(),
                            DeviceInfo.getInstance().getCountryIso(),
                            getLanguage(),
                            null
                    );
                } else {
                    ActivityHelper.unlockOrientation(getActivity());
                }
            }
        };
        if (showResendOption) {
            getDialogManager().showPromptUser(
                    getString(R.string.common_info),
                    errorMessage,
                    null,
                    getString(R.string.common_account_resend_link),
                    getString(R.string.dialog_ok),
                    null
            ).setOnClickListener(onClickListener);
        } else {
            // With no resend option there is just one OK button, which reaches the else branch and
            // unlocks the orientation.
            getDialogManager().showPromptUser(
                    getString(R.string.common_info),
                    errorMessage,
                    null,
                    getString(R.string.dialog_ok),
                    null,
                    null
            ).setOnClickListener(onClickListener);
        }
    }
}

/*
 * Runs account sign-up by email or through a Facebook or Google identity, and sends each path
 * through a terms opt-in screen before the server call. For email, a valid address enables the
 * sign-up button, which opens the opt-in if needed and then calls sendSignUpEmail. For social
 * sign-up, an Authenticator posts an authentication event, and signUpWithSocial then starts an
 * async sign-in. Results come back as EventBus events, handled by the onEventMainThread methods,
 * which are registered in onCreateView and unregistered in onDestroyView. mIdentityProvider
 * records which path to resume after the opt-in returns, and the terms and newsletter flags
 * survive recreation through the saved-state bundle.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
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
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.ServerConfig;

import de.greenrobot.event.EventBus;

/**
 * Fragment to allow to the user to register a new account on Garsavex.
 * The user can register through its social accounts (Google+, Facebook), or introducing its data in the form.
 */
public class SignUpFragment extends AbstractFragment implements View.OnFocusChangeListener, TextWatcher,
        TextView.OnEditorActionListener {
    /**
     * Request code for the opt-in screen; onActivityResult handles only this code itself and
     * passes every other code to mAuthenticator.
     */
    private static final int REQUEST_CODE_TERMS_OPT_IN = 1;
    private static final int REQUEST_CODE_SOCIAL_AUTHENTICATOR = 2;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreateView.
     */
    private static final String KEY_USER_EMAIL = "USER_EMAIL";
    private static final String KEY_TERMS_ACCEPTED = "KEY_TERMS_ACCEPTED";
    private static final String KEY_NEWSLETTER_ACCEPTED = "KEY_NEWSLETTER_ACCEPTED";

    private EditText mEmailInput;
    private TextInputLayout mEmailInputLayout;
    private Button mSignUpButton;
    private Button mFacebookButton;
    private Button mGooglePlusButton;
    /**
     * Null means the email path is active; non-null means a social sign-up is in progress and
     * should resume after the opt-in.
     */
    private IdentityProvider mIdentityProvider;
    /**
     * Replaced on each social button tap; it receives forwarded activity results other than the
     * opt-in result.
     */
    private Authenticator mAuthenticator;
    private View mSignInButton;
    private ScrollView mScrollView;
    /**
     * Becomes true only when the opt-in screen returns RESULT_OK, so the opt-in is shown at most
     * once per saved fragment state.
     */
    private boolean mTermsAccepted;
    private boolean mNewsletterAccepted;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.sign_up_fragment_scroll_view);

        mEmailInput = (EditText) findViewById(R.id.sign_up_fragment_input_email);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.sign_up_fragment_text_input_layout_email);

        mFacebookButton = (Button) findViewById(R.id.sign_up_fragment_button_facebook);
        mGooglePlusButton = (Button) findViewById(R.id.sign_up_fragment_button_google_plus);

        ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        View socialButtons = findViewById(R.id.sign_up_fragment_social_buttons_divider);
        // Disabling either provider hides the shared divider, but the container and provider
        // divider below are hidden only when both are disabled; with only Facebook off, the Google
        // button and container stay visible.
        if(!serverConfig.isFacebookLoginEnabled() && mFacebookButton != null) {
            mFacebookButton.setVisibility(View.GONE);
            if(socialButtons != null)
                socialButtons.setVisibility(View.GONE);
        }
        if(!serverConfig.isGoogleLoginEnabled() && mGooglePlusButton != null) {
            mGooglePlusButton.setVisibility(View.GONE);
            if(socialButtons != null)
                socialButtons.setVisibility(View.GONE);
        }
        if(!serverConfig.isFacebookLoginEnabled() && !serverConfig.isGoogleLoginEnabled()) {
            View divider = findViewById(R.id.sign_up_fragment_sign_in_provider_divider);
            if(divider != null)
                divider.setVisibility(View.GONE);
            View socialButtonsContainer = findViewById(R.id.sign_up_fragment_social_buttons_container);
            if(socialButtonsContainer != null)
                socialButtonsContainer.setVisibility(View.GONE);
        }

        mSignUpButton = (Button) findViewById(R.id.sign_up_fragment_button_sign_up);
        mSignInButton = findViewById(R.id.sign_up_fragment_button_sign_in);

        // Set fragment listeners
        mEmailInput.clearFocus();
        mEmailInput.setOnEditorActionListener(this);
        mEmailInput.addTextChangedListener(this);
        mEmailInput.setOnFocusChangeListener(this);
        mFacebookButton.setOnClickListener(this);
        mGooglePlusButton.setOnClickListener(this);
        mSignUpButton.setOnClickListener(this);
        mSignInButton.setOnClickListener(this);

        // Restore state
        if (savedInstanceState != null) {
            // The text watcher is already attached here, so restoring the text also runs
            // onTextChanged and clears any input error.
            mEmailInput.setText(savedInstanceState.getString(KEY_USER_EMAIL));
            mTermsAccepted = savedInstanceState.getBoolean(KEY_TERMS_ACCEPTED);
            mNewsletterAccepted = savedInstanceState.getBoolean(KEY_NEWSLETTER_ACCEPTED);
        }

        // Called explicitly because without saved state no text change fires, and the button must
        // start disabled for an empty field.
        updateRegisterAccountButtonState();

        // Register for events
        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the views are nulled keeps event handlers from running against the
        // released fields below.
        EventBus.getDefault().unregister(this);

        mScrollView.removeCallbacks(null);
        mScrollView = null;

        mFacebookButton = null;
        mGooglePlusButton = null;
        mEmailInput = null;
        mEmailInputLayout = null;
        mSignUpButton = null;
        mSignInButton = null;

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The email is saved trimmed, so restored text has no surrounding spaces.
        outState.putString(KEY_USER_EMAIL, mEmailInput.getText().toString().trim());
        outState.putBoolean(KEY_TERMS_ACCEPTED, mTermsAccepted);
        outState.putBoolean(KEY_NEWSLETTER_ACCEPTED, mNewsletterAccepted);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_TERMS_OPT_IN:
                switch (resultCode) {
                    // A cancelled opt-in leaves mTermsAccepted false, so the next sign-up attempt
                    // opens the opt-in again.
                    case Activity.RESULT_OK:
                        mTermsAccepted = true;
                        mNewsletterAccepted = SignUpOptInActivity.isNewsletterAccepted(data);
                        // Resumes the path that opened the opt-in: a social provider from a 1028
                        // sign-in failure, or the email from the sign-up button.
                        if (mIdentityProvider != null)
                            signUpWithSocial(mIdentityProvider);
                        else
                            sendSignUpEmail(mEmailInput.getText().toString().trim());
                        break;
                    default:
                        break;
                }
                break;
            default:
                // For example, the Google authenticator is built with
                // REQUEST_CODE_SOCIAL_AUTHENTICATOR and gets its result here; nothing is forwarded
                // before any social button is tapped.
                if(mAuthenticator != null)
                    mAuthenticator.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        mEmailInput.clearFocus();
        // Clear focus from EditText by moving focus to the main container
        View mainContainer = findViewById(R.id.sign_up_fragment_main_container);
        mainContainer.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Every click first closes the keyboard and takes focus off the email field.
        hideKeyboardAndClearFocus();
        switch (v.getId()) {
            case R.id.sign_up_fragment_button_facebook:
                // Orientation stays locked while authentication runs, and the authentication or
                // sign-in event handlers unlock it.
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();
                mAuthenticator = new FacebookAuthenticator();
                // The outcome comes back as an AuthenticationSuccessfulEvent or
                // AuthenticationFailedEvent.
                mAuthenticator.authenticateForSignIn(this);
                break;
            case R.id.sign_up_fragment_button_google_plus:
                // Google sign-up can be switched off through the enable_google_identity_provider resource
                if(getResources().getBoolean(R.bool.enable_google_identity_provider)) {
                    ActivityHelper.lockOrientation(getActivity());
                    showWaitingDialog();
                    mAuthenticator = new GoogleAuthenticator(REQUEST_CODE_SOCIAL_AUTHENTICATOR);
                    mAuthenticator.authenticateForSignIn(this);
                }
                else{
                    // With the resource off, the tap is logged as a failed sign-up attempt with
                    // error code 0 and an info dialog is shown instead.
                    AnalyticsManager.getInstance().logSignUpAttempted(new GoogleIdentityProvider(""), false, 0);
                    getDialogManager().showInfo(getString(R.string.sign_up_fragment_google_not_ready_description));
                }
                break;
            case R.id.sign_up_fragment_button_sign_up:
                // Clearing the provider marks the email path, so a later opt-in result sends the
                // sign-up email.
                mIdentityProvider = null;
                if (!mTermsAccepted) {
                    Intent intent = SignUpOptInActivity.newIntent(getActivity());
                    startActivityForResult(intent, REQUEST_CODE_TERMS_OPT_IN);
                } else {
                    sendSignUpEmail(mEmailInput.getText().toString().trim());
                }
                break;
            case R.id.sign_up_fragment_button_sign_in:
                Intent intent;
                // The sign-in screen is prefilled only when the typed email passes the address
                // pattern; otherwise it opens empty.
                if (hasAllDataForAccountRegistration())
                    intent = SignInActivity.newIntent(mEmailInput.getText().toString().trim(), getActivity());
                else
                    intent = SignInActivity.newIntent(getActivity());

                startActivity(intent);
                break;
        }
    }

    private void smoothScrollToEmailInput() {
        if (isViewDestroyed())
            return;
        // Cancels a pending scroll before scheduling a new one, so repeated focus changes do not
        // stack scrolls.
        mScrollView.removeCallbacks(null);
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the view can be destroyed during the one-second delay.
                if (isViewDestroyed())
                    return;
                View emailInputLayout = findViewById(R.id.sign_up_fragment_text_input_layout_email);
                // Scrolls so that the top of the email layout lines up with the top of the scroll
                // view.
                mScrollView.smoothScrollTo(0, emailInputLayout.getTop());
            }
        }, 1000);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus)
            smoothScrollToEmailInput();
    }

    /**
     * Checks if the user has introduced the required form data for account registration.
     */
    private boolean hasAllDataForAccountRegistration() {
        return mEmailInput == null ? false : Patterns.EMAIL_ADDRESS.matcher(mEmailInput.getText().toString().trim()).matches();
    }

    /**
     * Updates the state of the register button depending on the status of the form data.
     */
    private void updateRegisterAccountButtonState() {
        mSignUpButton.setEnabled(hasAllDataForAccountRegistration());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateRegisterAccountButtonState();

        // Reset email input error
        mEmailInputLayout.setError("");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Listen to register account keyboard action (DONE in the email input field).
     * If the action is pressed, invoke the register with email service.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // DONE only acts when the email is valid, and goes through the terms opt-in like the
        // sign-up button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndClearFocus();
            if (hasAllDataForAccountRegistration()) {
                // Routing through onClick applies the same opt-in check and provider reset as a
                // tap on the button.
                onClick(mSignUpButton);
            }
            // Return false so the call is not consumed and the keyboard default behaviour is also performed
            return false;
        }
        // Other editor actions are not handled and fall through to the default behaviour.
        return false;
    }

    private void sendSignUpEmail(String email) {
        ActivityHelper.lockOrientation(getActivity());

        getDialogManager().showProgress(
                getString(R.string.dialog_wait_title),
                getString(R.string.dialog_wait_text), -1, null);

        // The result arrives as a SendSignUpEmailSuccessfulEvent or SendSignUpEmailFailedEvent;
        // the newsletter choice from the opt-in goes along with it.
        UserAccountManager.getInstance().sendSignupEmailAsync(
                email,
                LocationManager.getInstance().getLastKnownLocation(),
                DeviceInfo.getInstance().getCountryIso(),
                getLanguage(),
                mNewsletterAccepted);
    }

    private void signUpWithSocial(IdentityProvider provider) {
        mIdentityProvider = provider;
        // Before the terms are accepted, the second flag is true and the newsletter value is null;
        // after an opt-in with the newsletter chosen, they are false and Boolean.TRUE.
        UserAccountManager.getInstance().signInAsync(
                mIdentityProvider,
                null,
                LocationManager.getInstance().getLastKnownLocation(),
                DeviceInfo.getInstance().getCountryIso(),
                true,
                !mTermsAccepted,
                mTermsAccepted ? Boolean.valueOf(mNewsletterAccepted) : null,
                getLanguage());
    }

    /**
     * On success the user moves to the check-email screen for the trimmed address, and the hosting
     * activity is finished.
     */
    public void onEventMainThread(SendSignUpEmailSuccessfulEvent _event) {
        AnalyticsManager.getInstance().logSignUpAttempted(new GarsavexIdentityProvider(""), true, 0);
        getDialogManager().dismissDialog();
        FragmentActivity activity = getActivity();
        ActivityHelper.unlockOrientation(activity);

        final Intent intent = CheckEmailActivity.newIntent(
                CheckEmailActivity.Action.SIGNUP, mEmailInput.getText().toString().trim(), activity);
        startActivity(intent);
        ActivityHelper.transitionSlideUp(activity);
        getActivity().finish();
    }

    public void onEventMainThread(SendSignUpEmailFailedEvent _event) {
        AnalyticsManager.getInstance().logSignUpAttempted(
                new GarsavexIdentityProvider(""), false, _event.getErrorCode());
        getDialogManager().dismissDialog();

        String message = _event.getErrorMessage();
        // Without a message, no code-specific handling is tried and a generic toast is shown.
        if (message == null) {
            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();
            return;
        }

        switch (_event.getErrorCode()) {
            // For this code, orientation stays locked until the user presses a prompt button,
            // whose listener unlocks it.
            case 1011:
                showAlreadyRegisteredErrorMessage(message);
                break;
            case 1010:
                // Shows the message on the email field and reopens the keyboard; the next edit
                // clears it.
                mEmailInputLayout.setError(message);
                showSoftTouchKeyboard(mEmailInput);
                ActivityHelper.unlockOrientation(getActivity());
                break;

            default:
                ActivityHelper.unlockOrientation(getActivity());
                showGenericErrorToast();
                break;
        }
    }

    /**
     * Opens the account screen without finishing the current activity.
     */
    public void onEventMainThread(SignInSuccessfulEvent _event) {
        ActivityHelper.unlockOrientation(getActivity());
        getDialogManager().dismissDialog();

        startActivity(AccountActivity.newAccountIntent(getActivity()));
    }

    public void onEventMainThread(SignInFailedEvent _event) {
        String message = _event.getErrorMessage();
        // The attempt is logged before the checks below, except for the Garsavex provider; code
        // 1008 counts as a successful sign-up attempt.
        if (message == null) {
            if (!(mIdentityProvider instanceof GarsavexIdentityProvider))
                AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, false,
                        _event.getErrorCode());

            dismissWaitingDialog();

            ActivityHelper.unlockOrientation(getActivity());
            showGenericErrorToast();
            return;
        } else if (_event.getErrorCode() == 1008) {
            AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, true, 0);
        } else if (!(mIdentityProvider instanceof GarsavexIdentityProvider)) {
            AnalyticsManager.getInstance().logSignUpAttempted(mIdentityProvider, false,
                    _event.getErrorCode());
        }

        switch (_event.getErrorCode()) {
            case 1007:
                dismissWaitingDialog();

                ActivityHelper.unlockOrientation(getActivity());
                getDialogManager().showError(message);
                break;
            case 1008:
                dismissWaitingDialog();

                // Passes the provider and the event's code to the screen that completes the
                // sign-up.
                Intent intent = CompleteSignupActivity.newIntent(
                        mIdentityProvider, _event.getCode(), getActivity());
                startActivity(intent);
                break;
            case 1028:
                dismissWaitingDialog();
                // mIdentityProvider is still set here, so a RESULT_OK from this opt-in calls
                // signUpWithSocial again with the same provider.
                intent = SignUpOptInActivity.newIntent(getActivity());
                startActivityForResult(intent, REQUEST_CODE_TERMS_OPT_IN);
                break;
            default:
                dismissWaitingDialog();

                showGenericErrorToast();
                break;
        }
    }

    public void onEventMainThread(AuthenticationFailedEvent _event) {
        dismissWaitingDialog();

        ActivityHelper.unlockOrientation(getActivity());
        // A cancelled authentication only unlocks orientation and shows no error.
        if (!_event.isCanceled())
            showGenericErrorToast();
    }

    public void onEventMainThread(AuthenticationSuccessfulEvent _event) {
        // signUpWithSocial stores the provider, which later failure handling and the opt-in resume
        // both read.
        signUpWithSocial(_event.getProvider());
    }

    /**
     * Shows an alert message for the given message when trying to register with an email that is
     * already registered.
     *
     * @param message        message to show to the user
     */
    private void showAlreadyRegisteredErrorMessage(String message) {
        // Reuses the sign-in label for one of the prompt's buttons, with the message from the
        // failed event as its text.
        getDialogManager()
                .showPromptUser(
                        getString(R.string.common_info),
                        message,
                        null,
                        getString(R.string.signed_out_account_fragment_action_sign_in),
                        getString(R.string.dialog_ok),
                        null
        )
                .setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Any button unlocks orientation; only the positive button opens sign-in prefilled
                // with the trimmed email.
                ActivityHelper.unlockOrientation(getActivity());
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(SignInActivity.newIntent(
                            mEmailInput.getText().toString().trim(), getActivity()));
                }
            }
        });
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_sign_up;
    }
}

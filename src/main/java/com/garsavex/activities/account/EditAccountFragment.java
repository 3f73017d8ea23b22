/*
 * Lets the signed-in user edit their account. Username, first name and last name are saved
 * automatically: after a pause in typing, or at once when the field loses focus. The email,
 * password and privacy rows open other activities, and the date-of-birth row opens a picker. Each
 * save goes through UserAccountManager.updateUserDataAsync with a request code string. Results
 * come back as EventBus events on the main thread, and showResponse uses that code to send each
 * result to the matching progress bar and error text. Orientation is locked while a save, dialog
 * or sign-out is in flight, and the result or dismiss handler unlocks it.
 */
package com.garsavex.activities.account;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.garsavex.R;
import com.garsavex.account.SetPasswordSuccessfulEvent;
import com.garsavex.account.SignOutFailedEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.UpdateUserDataFailedEvent;
import com.garsavex.account.UpdateUserDataSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserData;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.privacy.PrivacySettingsActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.api.UpdateUserDataRequest;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;

public class EditAccountFragment extends AbstractFragment implements DatePickerDialog.OnDateSetListener,
        ViewTextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Delay in milliseconds, used both to debounce text-change saves and to wait before scrolling
     * to a newly focused input.
     */
    private static final long INPUT_CHANGE_CHECK_DELAY = 1000;

    /**
     * Request codes tag each update so that its result event can be matched to the field that sent
     * it.
     */
    private static final String REQUEST_CODE_USERNAME = "USERNAME";

    private static final String REQUEST_CODE_FIRST_NAME = "FIRST_NAME";

    private static final String REQUEST_CODE_LAST_NAME = "LAST_NAME";

    private static final String REQUEST_CODE_DATE_OF_BIRTH = "DATE_OF_BIRTH";

    private static final String REQUEST_CODE_NEWSLETTER_CHECKED = "NEWSLETTER";

    private ScrollView mScrollView;

    private TextInputLayout mUsernameInputLayout;

    private EditText mUsernameInput;

    private ViewTextWatcherProxy mUsernameTextWatcher;

    private ProgressBar mUsernameProgress;

    private TextInputLayout mFirstNameInputLayout;

    private EditText mFirstNameInput;

    private ViewTextWatcherProxy mFirstNameTextWatcher;

    private ProgressBar mFirstNameProgress;

    private TextInputLayout mLastNameInputLayout;

    private EditText mLastNameInput;

    private ViewTextWatcherProxy mLastNameTextWatcher;

    private ProgressBar mLastNameProgress;

    private TextView mPasswordValue;

    private TextView mEmailValue;

    private TextView mDateOfBirthValue;

    private TextView mDateOfBirthError;

    private ProgressBar mDateOfBirthProgress;

    private Button mSignOutButton;

    /**
     * Holds the last picked date. onDateSet writes it, and showResponse compares the returned date
     * of birth against it to drop responses that a newer pick has overtaken.
     */
    private Calendar mCalendar;

    /**
     * Debounced save runnables posted on an input view, kept so that a newer keystroke or view
     * destruction can cancel them before they run.
     */
    private List<Runnable> mPendingInputChecksForTextChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no signed-in user nothing can be shown or saved, so the host is finished and
        // mCalendar stays unset.
        if (UserAccountManager.getInstance().getSignedInUser() == null) {
            TwLog.e(getClass(), "No user is currently signed in!");
            showGenericErrorToast();
            finish();
            return;
        }
        mCalendar = new GregorianCalendar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        mScrollView = (ScrollView)findViewById(R.id.edit_account_fragment_scroll_view);

        mUsernameInputLayout = (TextInputLayout)findViewById(R.id.edit_account_fragment_text_input_layout_username);
        mUsernameInput = (EditText)findViewById(R.id.edit_account_fragment_input_username);
        mUsernameProgress = (ProgressBar)findViewById(R.id.edit_account_fragment_progress_username);

        mFirstNameInputLayout = (TextInputLayout)findViewById(R.id.edit_account_fragment_text_input_layout_first_name);
        mFirstNameInput = (EditText)findViewById(R.id.edit_account_fragment_input_first_name);
        mFirstNameProgress = (ProgressBar)findViewById(R.id.edit_account_fragment_progress_first_name);

        mLastNameInputLayout = (TextInputLayout)findViewById(R.id.edit_account_fragment_text_input_layout_last_name);
        mLastNameInput = (EditText)findViewById(R.id.edit_account_fragment_input_last_name);
        mLastNameProgress = (ProgressBar)findViewById(R.id.edit_account_fragment_progress_last_name);

        mPasswordValue = (TextView)findViewById(R.id.edit_account_fragment_password_value);
        mEmailValue = (TextView)findViewById(R.id.edit_account_fragment_email_value);

        mDateOfBirthValue = (TextView)findViewById(R.id.edit_account_fragment_date_of_birth_value);
        mDateOfBirthError = (TextView)findViewById(R.id.edit_account_fragment_date_of_birth_error);
        mDateOfBirthProgress = (ProgressBar)findViewById(R.id.edit_account_fragment_progress_date_of_birth);

        mSignOutButton = (Button)findViewById(R.id.edit_account_fragment_button_sign_out);

        mPendingInputChecksForTextChange = new ArrayList<>(3);

        // The user is read again here and may be null, in which case the fields are left empty.
        User signedInUser = UserAccountManager.getInstance().getSignedInUser();
        if (signedInUser != null) {
            showData(signedInUser.getUserData());
        }
        // Add the text watchers after showing the data to avoid it being triggered when we
        // set the text.
        mUsernameTextWatcher = new ViewTextWatcherProxy(mUsernameInput);
        mFirstNameTextWatcher = new ViewTextWatcherProxy(mFirstNameInput);
        mLastNameTextWatcher = new ViewTextWatcherProxy(mLastNameInput);

        mUsernameInput.setOnEditorActionListener(this);
        mFirstNameInput.setOnEditorActionListener(this);
        mLastNameInput.setOnEditorActionListener(this);

        // The email, password, date-of-birth and privacy rows and the sign-out button all route to
        // onClick.
        findViewById(R.id.edit_account_fragment_container_email).setOnClickListener(this);
        findViewById(R.id.edit_account_fragment_container_password).setOnClickListener(this);
        findViewById(R.id.edit_account_fragment_container_date_of_birth).setOnClickListener(this);
        findViewById(R.id.edit_account_fragment_container_privacy).setOnClickListener(this);
        mSignOutButton.setOnClickListener(this);

        // Paired with unregister in onDestroyView, so result events are only handled while the
        // views they update exist.
        EventBus.getDefault().register(this);
        return mContentView;
    }

    /**
     * Fills the fields from a snapshot. A null first or last name shows as empty text, and a null
     * date of birth shows the tap-to-set prompt. The password row shows "change" or "set"
     * depending on whether a password exists.
     */
    private void showData(UserData userData) {
        mUsernameInput.setText(userData.getUsername());
        mPasswordValue.setText(userData.hasPassword() ? R.string.common_tap_to_change : R.string.common_tap_to_set);
        mEmailValue.setText(userData.getEmail());

        mFirstNameInput.setText(userData.getFirstName() == null ? "" : userData.getFirstName());
        mLastNameInput.setText(userData.getLastName() == null ? "" : userData.getLastName());
        mDateOfBirthValue.setText(
                userData.getDateOfBirth() != null
                        ? DateFormat.getLongDateFormat(getActivity()).format(userData.getDateOfBirth())
                        : getString(R.string.common_tap_to_set));
    }

    @Override
    public void onPause() {
        // Focus listeners and text watchers are detached while paused and reattached in onResume,
        // so no save can be started while the fragment is paused.
        mUsernameInput.setOnFocusChangeListener(null);
        mFirstNameInput.setOnFocusChangeListener(null);
        mLastNameInput.setOnFocusChangeListener(null);

        mUsernameTextWatcher.setViewTextWatcher(null);
        mFirstNameTextWatcher.setViewTextWatcher(null);
        mLastNameTextWatcher.setViewTextWatcher(null);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUsernameInput.setOnFocusChangeListener(this);
        mFirstNameInput.setOnFocusChangeListener(this);
        mLastNameInput.setOnFocusChangeListener(this);

        mUsernameTextWatcher.setViewTextWatcher(this);
        mFirstNameTextWatcher.setViewTextWatcher(this);
        mLastNameTextWatcher.setViewTextWatcher(this);

        // The email is refreshed on every resume because the email row opens another activity, and
        // the value may differ on return.
        User user = UserAccountManager.getInstance().getSignedInUser();
        if (user != null) {
            mEmailValue.setText(user.getEmail());
        }

    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        // Each queued run is removed from all three inputs, since a runnable does not record which
        // input it was posted on.
        for (Runnable check : mPendingInputChecksForTextChange) {
            mUsernameInput.removeCallbacks(check);
            mFirstNameInput.removeCallbacks(check);
            mLastNameInput.removeCallbacks(check);
            mPendingInputChecksForTextChange = null;
        }
        mPendingInputChecksForTextChange = null;

        mUsernameInputLayout = null;
        mUsernameInput = null;
        mUsernameProgress = null;

        mFirstNameInputLayout = null;
        mFirstNameInput = null;
        mFirstNameProgress = null;

        mLastNameInputLayout = null;
        mLastNameInput = null;
        mLastNameProgress = null;

        mPasswordValue = null;
        mEmailValue = null;
        mDateOfBirthValue = null;
        mSignOutButton = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_account_fragment_container_email:
                startActivity(ChangeEmailActivity.newIntent(getActivity()));
                break;

            case R.id.edit_account_fragment_container_password:
                // Opens the change flow if the signed-in user already has a password, otherwise
                // the set flow.
                startActivity(
                        UserAccountManager.getInstance().getSignedInUser().hasPassword()
                                ? ChangePasswordActivity.newIntent(getActivity())
                                : SetPasswordActivity.newIntent(getActivity()));
                break;

            case R.id.edit_account_fragment_container_date_of_birth:
                showDateOfBirthPicker(UserAccountManager.getInstance().getSignedInUser().getUserData());
                break;

            case R.id.edit_account_fragment_container_privacy:
                startActivity(PrivacySettingsActivity.newIntent(getActivity()));
                break;

            case R.id.edit_account_fragment_button_sign_out:
                // A boolean resource decides whether sign-out asks for confirmation first.
                if (getResources().getBoolean(R.bool.edit_account_show_sign_out_confirmation_message)) {
                    showSignOutConfirmation();
                } else {
                    signOutAsync();
                }
                break;
        }
    }

    /**
     * Locks orientation while the prompt is open. The dismiss listener unlocks it whichever button
     * closed the dialog, and only the positive button starts sign-out.
     */
    private void showSignOutConfirmation() {
        ActivityHelper.lockOrientation(getActivity());
        getDialogManager()
                .showPromptUser(
                        getString(R.string.common_are_you_sure),
                        getString(R.string.edit_account_fragment_sign_out_confirmation_message),
                        null,
                        getString(R.string.dialog_yes),
                        getString(R.string.dialog_cancel),
                        null)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog , int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            signOutAsync();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityHelper.unlockOrientation(getActivity());
                    }
                });
    }

    /**
     * Orientation stays locked and the waiting dialog stays shown until SignOutFailedEvent or
     * SignOutSuccessfulEvent arrives.
     */
    private void signOutAsync() {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        UserAccountManager.getInstance().signOutAsync();
    }

    /**
     * After INPUT_CHANGE_CHECK_DELAY, scrolls to the row that wraps the focused input so the whole
     * component is visible, not just the text field.
     */
    private void smoothScrollToInput(final EditText input) {
        if (isViewDestroyed()) {
            return;
        }

        mScrollView.removeCallbacks(null);
        // Scroll to the container view of the input so that the whole component is shown.
        mScrollView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been destroyed during the delay, so the state is
                        // checked again before touching findViewById or mScrollView.
                        if (isViewDestroyed() || input == null) {
                            return;
                        }

                        // Maps the input to its row by identity. An input that is not one of the
                        // three fields aborts, and a row missing from the layout falls back to the
                        // input itself.
                        View container = null;
                        if (input == mUsernameInput) {
                            container = findViewById(R.id.edit_account_fragment_container_username);
                        } else if (input == mFirstNameInput) {
                            container = findViewById(R.id.edit_account_fragment_container_first_name);
                        } else if (input == mLastNameInput) {
                            container = findViewById(R.id.edit_account_fragment_container_last_name);
                        } else {
                            return;
                        }
                        if (container == null) {
                            container = input;
                        }
                        mScrollView.smoothScrollTo(0, container.getTop());
                    }
                },
                INPUT_CHANGE_CHECK_DELAY);
    }

    /**
     * Opens the picker at the stored date of birth, or at today when none is stored. The Clear
     * button is added only when a date exists, and pressing it saves a null date.
     */
    private void showDateOfBirthPicker(UserData userData) {
        ActivityHelper.lockOrientation(getActivity());
        Date dateOfBirth = userData.getDateOfBirth();
        // set(year, month, day) in onDateSet changes only the date fields, so the hour, minute,
        // second and millisecond of the saved date come from this setTime call.
        mCalendar.setTime(dateOfBirth == null ? new Date(System.currentTimeMillis()) : dateOfBirth);
        DatePickerDialog dialog =
                new DatePickerDialog(
                        getActivity(),
                        this,
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH));
        // The neutral button is only offered when there is a stored date to clear.
        if (dateOfBirth != null) {
            dialog.setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    getString(R.string.common_clear),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog , int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEUTRAL:
                                    updateDateOfBirthAsync(null);
                                    break;
                            }
                        }
                    });
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityHelper.unlockOrientation(getActivity());
            }
        });
        dialog.show();
    }

    /**
     * Shows the new value and a spinner at once, before the server answers. Only the date of birth
     * goes into the request, while the local UserData copy keeps every other field of the
     * signed-in user unchanged. Null clears the date.
     */
    private void updateDateOfBirthAsync(Date dateOfBirth) {
        ActivityHelper.lockOrientation(getActivity());
        // Any earlier error is hidden and the value shown again, because a failed save swaps the
        // value out for the error text.
        mDateOfBirthError.setVisibility(View.GONE);
        mDateOfBirthValue.setVisibility(View.VISIBLE);
        mDateOfBirthValue.setText(
                dateOfBirth != null
                        ? DateFormat.getLongDateFormat(getActivity()).format(dateOfBirth)
                        : getString(R.string.common_tap_to_set));
        mDateOfBirthProgress.setVisibility(View.VISIBLE);

        final UserAccountManager manager = UserAccountManager.getInstance();
        final UpdateUserDataRequest.Builder builder =
                new UpdateUserDataRequest.Builder(getApplicationContext(), getLanguage());
        builder.setDateOfBirth(dateOfBirth);

        final UserData newUserData =
                new UserData.Builder(manager.getSignedInUser().getUserData())
                        .setDateOfBirth(dateOfBirth)
                        .build();
        manager.updateUserDataAsync(newUserData, builder.build(), REQUEST_CODE_DATE_OF_BIRTH);
    }

    /**
     * month is zero-based, as Calendar.MONTH expects, so it can be set directly; the picked date
     * then replaces the last one in mCalendar.
     */
    @Override
    public void onDateSet(DatePicker datePicker , int year , int month , int day) {
        mCalendar.set(year, month, day);
        updateDateOfBirthAsync(mCalendar.getTime());
    }

    @Override
    public void beforeTextChanged(EditText input , CharSequence charSequence , int i , int i1 , int i2) {
        // not used
    }

    /**
     * Every keystroke reschedules a debounced save for that input, so only the text at the end of
     * a typing pause is sent.
     */
    @Override
    public void onTextChanged(final EditText input , CharSequence charSequence , int start , int before , int count) {
        if (isViewDestroyed()) {
            return;
        }

        updateUserDataForInputAsync(input, true);
    }

    @Override
    public void afterTextChanged(EditText input , Editable editable) {
        // not used
    }

    /**
     * Gaining focus scrolls the field into view, while losing focus saves the field at once
     * without debouncing.
     */
    @Override
    public void onFocusChange(View view , boolean hasFocus) {
        if (isViewDestroyed()) {
            return;
        }

        if (view instanceof EditText) {
            EditText input = (EditText)view;
            if (hasFocus) {
                smoothScrollToInput(input);
            } else {
                updateUserDataForInputAsync(input, false);
            }
        }
    }

    /**
     * Builds the request and a local UserData for whichever field changed, using the trimmed text,
     * and clears that field's error first. With throttle the save is posted after the delay,
     * otherwise it starts now. Inputs other than the three name fields return without sending
     * anything.
     */
    private void updateUserDataForInputAsync(final EditText input , boolean throttle) {
        final UpdateUserDataRequest.Builder builder =
                new UpdateUserDataRequest.Builder(getApplicationContext(), getLanguage());
        final ProgressBar progress;
        final UserData newUserData;
        final String requestCode;
        // Trimming means "  Ann " is saved as "Ann". showResponseForInput trims the same way, so
        // its comparison matches.
        final String newValue = input.getText().toString().trim();
        final UserAccountManager accountManager = UserAccountManager.getInstance();
        // The snapshot is taken now, so a debounced run sends the user data captured at keystroke
        // time with only the one field changed.
        final UserData oldUserData = accountManager.getSignedInUser().getUserData();

        if (input == mUsernameInput) {
            progress = mUsernameProgress;
            mUsernameInputLayout.setError("");

            requestCode = REQUEST_CODE_USERNAME;
            newUserData = new UserData.Builder(oldUserData).setUsername(newValue).build();
            builder.setUsername(newValue);

        } else if (input == mFirstNameInput) {
            progress = mFirstNameProgress;
            mFirstNameInputLayout.setError("");

            requestCode = REQUEST_CODE_FIRST_NAME;
            newUserData = new UserData.Builder(oldUserData).setFirstName(newValue).build();
            builder.setFirstName(newValue);

        } else if (input == mLastNameInput) {
            progress = mLastNameProgress;
            mLastNameInputLayout.setError("");

            requestCode = REQUEST_CODE_LAST_NAME;
            newUserData = new UserData.Builder(oldUserData).setLastName(newValue).build();
            builder.setLastName(newValue);

        } else {
            return;
        }

        if (throttle) {
            // Cancels this input's queued runs and drops from the list those whose removeCallbacks
            // reported success. Typing "a" then "b" within a second cancels the "a" run, so only
            // the "ab" save fires, 1000 ms after the last key.
            ListIterator<Runnable> iterator = mPendingInputChecksForTextChange.listIterator();
            while (iterator.hasNext()) {
                if (input.removeCallbacks(iterator.next())) {
                    iterator.remove();
                }
            }

            Runnable check =
                    new Runnable() {
                        @Override
                        public void run() {
                            // The view may be gone by the time the delay expires, and progress
                            // would then refer to a discarded widget.
                            if (isViewDestroyed()) {
                                return;
                            }
                            // The spinner appears and orientation locks only when the request is
                            // actually sent, not on each keystroke.
                            progress.setVisibility(View.VISIBLE);
                            ActivityHelper.lockOrientation(getActivity());
                            accountManager.updateUserDataAsync(newUserData, builder.build(), requestCode);
                        }
                    };
            mPendingInputChecksForTextChange.add(check);
            input.postDelayed(check, INPUT_CHANGE_CHECK_DELAY);

        } else {
            progress.setVisibility(View.VISIBLE);
            ActivityHelper.lockOrientation(getActivity());
            accountManager.updateUserDataAsync(newUserData, builder.build(), requestCode);
        }
    }

    /**
     * Applies a result only if the field's current trimmed text equals the value the response
     * carries, with null treated as empty. A response for "ann" while the field already shows
     * "anna" is ignored, leaving the spinner for the newer save. A null error clears the field's
     * error.
     */
    private void showResponseForInput(String error, UserData userData, String requestCode) {
        String currentValue;
        String newValue;
        TextInputLayout layout;
        ProgressBar progress;

        switch (requestCode) {
            case REQUEST_CODE_USERNAME:
                layout = mUsernameInputLayout;
                progress = mUsernameProgress;
                newValue = mUsernameInput.getText().toString().trim();
                currentValue = userData.getUsername();
                break;

            case REQUEST_CODE_FIRST_NAME:
                layout = mFirstNameInputLayout;
                progress = mFirstNameProgress;
                newValue = mFirstNameInput.getText().toString().trim();
                currentValue = userData.getFirstName();
                break;

            case REQUEST_CODE_LAST_NAME:
                layout = mLastNameInputLayout;
                progress = mLastNameProgress;
                newValue = mLastNameInput.getText().toString().trim();
                currentValue = userData.getLastName();
                break;

            default:
                return;
        }

        if (!newValue.equals(currentValue == null ? "" : currentValue)) {
            return;
        }

        progress.setVisibility(View.GONE);
        layout.setError(error);
    }

    /**
     * Dispatches a result by request code. A null error means success; unknown codes and the
     * newsletter code do nothing here.
     */
    private void showResponse(String requestCode , UserData userData , String error) {
        boolean success = error == null;
        switch (requestCode) {
            case REQUEST_CODE_USERNAME:
            case REQUEST_CODE_FIRST_NAME:
            case REQUEST_CODE_LAST_NAME:
                showResponseForInput(error, userData, requestCode);
                break;

            case REQUEST_CODE_DATE_OF_BIRTH:
                // A null returned date is always applied. Otherwise the result is applied only if
                // it equals the instant last set in mCalendar, down to the millisecond.
                if (userData.getDateOfBirth() == null || mCalendar.getTime().compareTo(userData.getDateOfBirth()) == 0) {
                    mDateOfBirthProgress.setVisibility(View.GONE);
                    mDateOfBirthValue.setVisibility(success ? View.VISIBLE : View.GONE);
                    mDateOfBirthError.setVisibility(success ? View.GONE : View.VISIBLE);
                    mDateOfBirthError.setText(success ? "" : error);
                } // else we ignore this response since the user has requested another change.
                break;

            case REQUEST_CODE_NEWSLETTER_CHECKED:

                break;

            default:
                break;
        }
    }

    // ---------------------------------------------
    // Sign out.
    // ---------------------------------------------

    @SuppressWarnings("unused")
    public void onEventMainThread(SignOutFailedEvent data) {
        // Undoes the lock and waiting dialog from signOutAsync and leaves the user on this screen.
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    /**
     * When visible, restarts at MainActivity in a fresh task and posts a sticky event for the hub
     * page. The fragment is finished either way, and the sign-out is logged with whether it was
     * interactive and which provider was used.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(SignOutSuccessfulEvent data) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        if (isVisibleToUser()) {
            Intent hub = new Intent(getActivity(), MainActivity.class);
            hub.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(hub);
            // Posted sticky so that MainActivity, started just above, still receives it when it
            // registers later.
            EventBus.getDefault()
                    .postSticky(MainActivity.StartScreenPageSelectedEvent.HUB_PAGE_INSTANCE);
        }
        finish();
        AnalyticsManager.getInstance()
                .logSignedOut(data.isInteractive(), data.getProvider());
    }

    // ---------------------------------------------
    // Updates for the various components of the view.
    // ---------------------------------------------

    @SuppressWarnings("unused")
    public void onEventMainThread(UpdateUserDataFailedEvent data) {
        // Unlocks orientation first, since every save locked it before sending.
        ActivityHelper.unlockOrientation(getActivity());
        // Error code 1001 finishes the screen without showing a message. Any other failure shows
        // the event's message, or a generic one, on the matching field.
        if (data.getErrorCode() == 1001) {
            finish();
            return;
        }
        // A fallback message is needed because showResponse treats a null error as success.
        String error = data.getErrorMessage() == null ? getString(R.string.common_general_error) : data.getErrorMessage();
        showResponse(data.getRequestCode(), data.getUpdatedUserData(), error);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(UpdateUserDataSuccessfulEvent data) {
        ActivityHelper.unlockOrientation(getActivity());
        // Success passes a null error, which hides the spinner and clears the error for the
        // matching field.
        showResponse(data.getRequestCode(), data.getUser().getUserData(), null);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SetPasswordSuccessfulEvent data) {
        // The row text switches to "change" once a password has been set from another screen.
        mPasswordValue.setText(R.string.common_tap_to_change);
    }

    // ---------------------------------------------
    // Implement OnEditorActionListener
    // ---------------------------------------------

    @Override
    public boolean onEditorAction(TextView textView , int actionId , KeyEvent keyEvent) {
        // Done hides the keyboard and moves focus to the main container. The resulting focus loss
        // reaches onFocusChange, which saves the field at once. Returning false lets the editor's
        // default handling continue.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideSoftTouchKeyboard(null);
            mFirstNameInput.clearFocus();
            mLastNameInput.clearFocus();
            mUsernameInput.clearFocus();
            findViewById(R.id.edit_account_fragment_main_container).requestFocus();
        }
        return false;
    }

    @Override
    protected int getContentViewResourceId() {
        // Layout inflated by the base class in super.onCreateView; every findViewById lookup above
        // resolves against it.
        return R.layout.fragment_edit_account;
    }

}

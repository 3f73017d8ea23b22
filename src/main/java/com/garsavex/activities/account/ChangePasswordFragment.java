/*
 * Lets a signed-in user who has a password replace it with a new one. Two inputs control whether
 * Save is enabled. Pressing Save, or the keyboard's Done action, sends both trimmed values to
 * UserAccountManager asynchronously while a waiting dialog is up and orientation is locked.
 * Results come back as EventBus events on the main thread: a failure unlocks orientation and shows
 * an error on one field or as a toast, and a success shows an info dialog that unlocks and closes
 * on dismiss. Registration follows the view lifecycle: onCreateView registers and onDestroyView
 * unregisters.
 */
package com.garsavex.activities.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.garsavex.R;
import com.garsavex.account.ChangePasswordFailedEvent;
import com.garsavex.account.ChangePasswordSuccessfulEvent;
import com.garsavex.account.ResetPasswordSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

public class ChangePasswordFragment extends AbstractFragment implements
		ViewTextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

	/**
	 * Used for both the saved-state bundle and the arguments bundle that parseArguments reads.
	 */
	private static final String KEY_OLD_PASSWORD = "OLD_PASSWORD";

	private static final String KEY_NEW_PASSWORD = "NEW_PASSWORD";

	private ScrollView mScrollView;

	private TextInputLayout mOldPasswordInputLayout;
	private EditText mOldPasswordInput;

	private TextInputLayout mNewPasswordInputLayout;
	private EditText mNewPasswordInput;

	private Button mSaveButton;

	/**
	 * Text to put back into the old-password input when the view is built. It may be null, which
	 * leaves the field empty.
	 */
	private String mOldPassword;

	private String mNewPassword;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final User signedInUser = UserAccountManager.getInstance()
				.getSignedInUser();
		// A missing user, or a user without a password, gets an error toast and the host screen is
		// finished.
		if (signedInUser == null || !signedInUser.hasPassword()) {
			TwLog.e(
					getClass(),
					"User must be signed in and must have a password set. Currently signed in user: "
							+ signedInUser);
			showGenericErrorToast();
			finish();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedState) {
		mContentView = super.onCreateView(inflater, container, savedState);

		// Must run before the setText calls below, which put these restored values into the
		// inputs.
		parseArguments(savedState);

		// find views
		mScrollView = (ScrollView) findViewById(R.id.change_password_fragment_scroll_view);

		mOldPasswordInputLayout = (TextInputLayout) findViewById(R.id.change_password_fragment_text_input_layout_old_password);
		mOldPasswordInput = (EditText) findViewById(R.id.change_password_fragment_input_old_password);
		
		mNewPasswordInputLayout = (TextInputLayout) findViewById(R.id.change_password_fragment_text_input_layout_new_password);
		mNewPasswordInput = (EditText) findViewById(R.id.change_password_fragment_input_new_password);
		final User signedInUser = UserAccountManager.getInstance().getSignedInUser();
		if (signedInUser != null) {
			// If getPasswordHint returns "x", the hint reads as the new-password label followed by
			// " (x)".
			mNewPasswordInputLayout.setHint(getString(R.string.common_account_new_password) 
					+ " (" + signedInUser.getPasswordHint() + ")");
		}
		
		mSaveButton = (Button) findViewById(R.id.change_password_fragment_button_save);

		// button-to-listener binding
		findViewById(R.id.change_password_fragment_button_reset_password)
				.setOnClickListener(this);

		// edittext-to-listener binding
		new ViewTextWatcherProxy(mOldPasswordInput).setViewTextWatcher(this);
		// Both inputs share this fragment as focus and editor listener. The handlers tell them
		// apart by object identity.
		mOldPasswordInput.setOnFocusChangeListener(this);
		mOldPasswordInput.setOnEditorActionListener(this);
		
		new ViewTextWatcherProxy(mNewPasswordInput).setViewTextWatcher(this);
		mNewPasswordInput.setOnFocusChangeListener(this);
		mNewPasswordInput.setOnEditorActionListener(this);

		// A null value sets an empty text, so a fresh screen starts with blank inputs.
		mOldPasswordInput.setText(mOldPassword);
		mNewPasswordInput.setText(mNewPassword);

		mSaveButton.setOnClickListener(this);

		// Sets the initial enabled state from the restored text, because the button would
		// otherwise keep its layout default.
		updateSaveButtonState();

		// register event bus subscriber
		EventBus.getDefault().register(this);

		return mContentView;
	}

	private void parseArguments(final Bundle savedState) {
		// Saved state takes priority over arguments, so text typed before a recreation wins over
		// the initial extras.
		Bundle bundle = savedState;
		if (bundle == null) {
			bundle = getArguments();
		}

		mOldPassword = bundle.getString(KEY_OLD_PASSWORD, null);
		mNewPassword = bundle.getString(KEY_NEW_PASSWORD, null);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Values are trimmed before saving, so leading and trailing spaces are lost across
		// recreation.
		outState.putString(KEY_OLD_PASSWORD, mOldPasswordInput.getText()
				.toString().trim());
		outState.putString(KEY_NEW_PASSWORD, mNewPasswordInput.getText()
				.toString().trim());
	}

	@Override
	public void onDestroyView() {
		// unregister event bus subscriber
		EventBus.getDefault().unregister(this);

		// clean up
		mScrollView = null;
		// References are dropped so the destroyed view hierarchy is not kept alive by the
		// fragment.
		mOldPasswordInputLayout = null;
		mOldPasswordInput = null;
		mNewPasswordInputLayout = null;
		mNewPasswordInput = null;
		mSaveButton = null;

		super.onDestroyView();
	}

	@Override
	public void beforeTextChanged(final EditText view, final CharSequence s,
			final int start, final int count, final int after) {
		// no act
	}

	@Override
	public void onTextChanged(final EditText view, final CharSequence s,
			final int start, final int before, final int count) {
		// Re-checked on every change in either input.
		updateSaveButtonState();
		
		// clear old errors
		final TextInputLayout inputLayout = (view == mOldPasswordInput) ? mOldPasswordInputLayout : mNewPasswordInputLayout;
		// Any view other than the old-password input maps to the new-password layout. An empty
		// string removes the previous error text.
		inputLayout.setError("");
	}

	@Override
	public void afterTextChanged(final EditText view, final Editable s) {
		// no act
	}

	private void updateSaveButtonState() {
		// Save is enabled only if both trimmed values are non-empty. For example, "   " in one
		// field keeps it disabled.
		final String oldPasswordInput = mOldPasswordInput.getText().toString()
				.trim();
		final String newPasswordInput = mNewPasswordInput.getText().toString()
				.trim();
		mSaveButton.setEnabled(!oldPasswordInput.isEmpty()
				&& !newPasswordInput.isEmpty());
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_change_password;
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.change_password_fragment_button_reset_password:
			// Opens the reset flow with the user's email. When ResetPasswordSuccessfulEvent
			// arrives, this screen finishes.
			startActivity(ResetPasswordActivity.newIntent(
					UserAccountManager.getInstance().getSignedInUser()
							.getEmail(), getActivity()));
			break;
		case R.id.change_password_fragment_button_save:
			// Uses the same trimmed values that updateSaveButtonState checked.
			changePasswordAsync(mOldPasswordInput.getText().toString().trim(),
					mNewPasswordInput.getText().toString().trim());
			break;
		default:
			// no act
		}
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Only gaining focus triggers a scroll. Losing focus does nothing.
		if (v instanceof EditText && hasFocus) {
			smoothScrollToInput((EditText) v);
		}
	}

	/**
	 * Scrolls the ScrollView to the given input after a delay.
	 * 
	 * @param input
	 *            to scroll to
	 */
	private void smoothScrollToInput(final EditText input) {
		if (isViewDestroyed()) {
			return;
		}

		// Clears pending posts before scheduling a new one.
		mScrollView.removeCallbacks(null);
		// The scroll runs 1000 ms later, and the view may have been destroyed by then, so the
		// runnable checks again.
		mScrollView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isViewDestroyed()) {
					return;
				}

				// Scrolls to the top of the matching TextInputLayout, not the EditText inside it.
				final int scrollY = findViewById(
						input == mOldPasswordInput ? R.id.change_password_fragment_text_input_layout_old_password : R.id.change_password_fragment_text_input_layout_new_password)
						.getTop();
				mScrollView.smoothScrollTo(0, scrollY);
			}
		}, 1000);
	}

	private void hideKeyboardAndClearFocus() {
		// Keyboard is hidden and both inputs lose focus before focus moves to the container.
		hideSoftTouchKeyboard(null);
		mOldPasswordInput.clearFocus();
		mNewPasswordInput.clearFocus();

		// move focus to some non-interactive element
		findViewById(R.id.change_password_fragment_main_container)
				.requestFocus();
	}

	@Override
	public boolean onEditorAction(final TextView view, final int actionId,
			final KeyEvent event) {
		boolean handled = false;
		// Only the Done action is acted on. Other editor actions fall through untouched.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			hideKeyboardAndClearFocus();

			// only submit if both inputs are non-empty
			if (!mOldPasswordInput.getText().toString().trim().isEmpty()
					&& !mNewPasswordInput.getText().toString().trim()
							.isEmpty()) {
				changePasswordAsync(
						mOldPasswordInput.getText().toString().trim(),
						mNewPasswordInput.getText().toString().trim());
			}
		}

		// Returns false in every case, so the editor action is reported as unhandled.
		return handled;
	}

	private void changePasswordAsync(final String oldPassword,
			final String newPassword) {
		// Paired with unlockOrientation in the failure handler and in the success dialog's dismiss
		// listener.
		ActivityHelper.lockOrientation(getActivity());
		showWaitingDialog();
		UserAccountManager.getInstance().changePasswordAsync(oldPassword,
				newPassword, getLanguage());
	}

	// Events

	public void onEventMainThread(final ChangePasswordFailedEvent event) {
		dismissWaitingDialog();
		ActivityHelper.unlockOrientation(getActivity());
		// Codes other than the two listed only show a generic toast, without marking either field.
		switch (event.getErrorCode()) {
		case 1013: // error on the old password
			mOldPasswordInputLayout.setError(event.getErrorMessage());
			showSoftTouchKeyboard(mOldPasswordInput);
			break;
		case 1004: // error on the new password
			mNewPasswordInputLayout.setError(event.getErrorMessage());
			showSoftTouchKeyboard(mNewPasswordInput);
			break;
		default:
			showGenericErrorToast();
			break;
		}
	}

	public void onEventMainThread(
			final ChangePasswordSuccessfulEvent ignored) {
		dismissWaitingDialog();
		// Orientation stays locked until the user dismisses the dialog, and the screen finishes at
		// that point.
		getDialogManager()
				.showInfo(
						getString(R.string.change_password_fragment_success_message))
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(final DialogInterface dialog) {
						ActivityHelper.unlockOrientation(getActivity());
						finish();
					}
				});
		
	}

	/**
	 * Event handler.
	 * 
	 * @param ignored
	 *            the successful event triggered when an account was requested
	 *            to reset password
	 */
	public void onEventMainThread(
			final ResetPasswordSuccessfulEvent ignored) {
		// Closes this screen once the password reset request has succeeded.
		finish();
	}
}

/*
 * Shows a message screen after a failed silent sign-in, with behavior chosen by the API response
 * code in its arguments. Code 1009 (device limit reached) must bring a user ID, verification code,
 * identity provider, non-empty device list and positive device limit; the positive button then
 * opens DeviceLimitReachedActivity with them. Code 1005 needs nothing more, and its positive
 * button opens the account intro. Any other code, or any failed check, is logged and finish is
 * called from onCreate.
 */
package com.garsavex.activities.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;

public class SilentSignInFailedFragment extends AbstractFragment {

	/**
	 * The keys are shared with SilentSignInFailedActivity.newIntent, which writes the extras.
	 */
	static final String KEY_API_RESPONSE_CODE = "API_RESPONSE_CODE";

	static final String KEY_USER_ID = "USER_ID";
	static final String KEY_VERIFICATION_CODE = "VERIFICATION_CODE";
	static final String KEY_USER_IDENTITY_PROVIDER = "USER_IDENTITY_PROVIDER";
	static final String KEY_USER_EMAIL = "USER_EMAIL";
	static final String KEY_ACTIVE_DEVICE_LIMIT = "ACTIVE_DEVICE_LIMIT";
	static final String KEY_DEVICES = "USER_DEVICES";

	/**
	 * 0 when no code was passed, which falls to the default branch.
	 */
	private int mApiResponseCode;

	private long mUserId;
	private String mCode;
	private IdentityProvider mProvider;
	private String mEmail;
	private ArrayList<UserDevice> mDevices;
	private int mActiveDeviceLimit;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_silent_sign_in_failed;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		parseArguments();

		// Set in onCreate, before onCreateView paints the message container with
		// getPrimaryColor().
		setPrimaryColor(ColorManager.mix(
				ContextCompat.getColor(getActivity(), R.color.garsavex_true_blue),
				ContextCompat.getColor(getActivity(), R.color.darker_grey)
		));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = super.onCreateView(inflater, container, savedInstanceState);

		findViewById(R.id.silent_sign_in_failed_fragment_button_positive).setOnClickListener(this);
		findViewById(R.id.silent_sign_in_failed_fragment_button_negative).setOnClickListener(this);
		findViewById(R.id.silent_sign_in_failed_fragment_message_container).setBackgroundColor(getPrimaryColor());

		return mContentView;
	}

	private void parseArguments() {
		Bundle args = getArguments();

		mApiResponseCode = args.getInt(KEY_API_RESPONSE_CODE, 0);

		switch (mApiResponseCode) {
			// Fields are checked in order; the first failed check logs, calls finish and returns,
			// leaving later fields unset. The email is not checked and may be null.
			case 1009: // device limit reached
				mUserId = args.getLong(KEY_USER_ID);
				if (mUserId <= 0) {
					TwLog.e(getClass(), "User ID must be passed and greater than 0! Received: " + mUserId);
					finish();
					return;
				}

				mCode = args.getString(KEY_VERIFICATION_CODE);
				if (TextUtils.isEmpty(mCode)) {
					TwLog.e(getClass(), "Verification code must not be null or empty! Received: " + mCode);
					finish();
					return;
				}

				mEmail = args.getString(KEY_USER_EMAIL);

				mProvider = (IdentityProvider) args.getSerializable(KEY_USER_IDENTITY_PROVIDER);
				if (mProvider == null) {
					TwLog.e(getClass(), "IdentityProvider must not be null!");
					finish();
					return;
				}

				// Matches the ArrayList copy made in SilentSignInFailedActivity.newIntent.
				mDevices = (ArrayList<UserDevice>) args.getSerializable(KEY_DEVICES);
				if (mDevices == null || mDevices.isEmpty()) {
					TwLog.e(getClass(), "Devices list must not be null or empty! Received: " + mDevices);
					finish();
					return;
				}

				mActiveDeviceLimit = args.getInt(KEY_ACTIVE_DEVICE_LIMIT, 0);
				if (mActiveDeviceLimit <= 0) {
					TwLog.e(getClass(), "Active device limit must be greater than 0! Received: " + mActiveDeviceLimit);
					finish();
					return;
				}

				break;
			case 1005: // show account introduction
				// nothing to do
				break;
			// Also covers a missing code, which reads as 0.
			default:
				TwLog.e(getClass(), "Received unexpected ApiResponseCode: " + mApiResponseCode);
				finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Any click not from the positive button is treated as negative.
		if (v.getId() == R.id.silent_sign_in_failed_fragment_button_positive) {
			onPositiveButtonClicked();
		}
		else {
			onNegativeButtonClicked();
		}
	}

	/**
	 * Each known code starts its next screen and then calls finish; any other code does nothing.
	 */
	private void onPositiveButtonClicked() {
		switch (mApiResponseCode) {
			case 1009:
				startActivity(DeviceLimitReachedActivity.newIntent(
						mUserId,
						mCode,
						mProvider,
						mEmail,
						mDevices,
						mActiveDeviceLimit,
						getActivity()
				));
				finish();

				break;
			case 1005:
				startActivity(AccountActivity.newIntroIntent(getActivity()));
				finish();

				break;
		}
	}

	/**
	 * Both known codes only call finish; any other code does nothing.
	 */
	private void onNegativeButtonClicked() {
		switch (mApiResponseCode) {
			case 1009:
			case 1005:
				finish();

				break;
		}
	}

}

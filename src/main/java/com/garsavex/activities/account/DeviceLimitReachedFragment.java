/*
 * Lets the user deactivate one of their other active devices after the device limit is reached,
 * then signs them in again. Arguments are checked in onCreate, filtered to active devices other
 * than the current one, sorted by sync date, and shown as tappable rows. A tap opens a
 * confirmation prompt with orientation locked. Confirming shows a waiting dialog and starts an
 * async deactivation. Results come back as EventBus events, handled only between onCreateView and
 * onDestroyView. Deactivation success triggers sign-in. Either failure returns to the intro
 * screen, and sign-in success opens the account screen.
 */
package com.garsavex.activities.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.account.DeactivateDeviceFailedEvent;
import com.garsavex.account.DeactivateDeviceSuccessfulEvent;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.SignInFailedEvent;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.UserDeviceSyncDatePropertyExtractor;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

public class DeviceLimitReachedFragment extends AbstractFragment {

    /**
     * Keys into the arguments bundle read by parseArguments; only the active device limit key is
     * also written to the saved state.
     */
    static final String KEY_USER_ID = "USER_ID";
    static final String KEY_VERIFICATION_CODE = "VERIFICATION_CODE";
    static final String KEY_USER_EMAIL = "USER_EMAIL";
    static final String KEY_USER_IDENTITY_PROVIDER = "USER_IDENTITY_PROVIDER";
    static final String KEY_DEVICES = "USER_DEVICES";
    static final String KEY_ACTIVE_DEVICE_LIMIT = "ACTIVE_DEVICE_LIMIT";

    private long mUserId;
    private String mCode;
    private String mEmail;
    private IdentityProvider mProvider;
    /**
     * Filtered and sorted in place by formatDeviceList before showDevices renders it.
     */
    private ArrayList<UserDevice> mDevices;
    private int mActiveDeviceLimit;
    /**
     * Created on the first call to formatDeviceList and reused afterwards.
     */
    private Comparator<UserDevice> mDeviceComparator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateView, which reads mActiveDeviceLimit and mDevices; invalid
        // arguments throw here, so the fragment never builds its view without them.
        parseArguments(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout's own toolbar becomes the action bar, and its up button shows a close icon.
        Toolbar appBar = (Toolbar) findViewById(R.id.device_limit_reached_fragment_fake_app_bar);
        AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
        activity.setSupportActionBar(appBar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        activity.setTitle(R.string.device_limit_reached_activity_title);

        TextView description = (TextView) findViewById(R.id.device_limit_reached_fragment_description);
        // The limit fills the format argument, so a limit of 3 puts 3 into the description text.
        description.setText(getString(R.string.device_limit_reached_fragment_description, mActiveDeviceLimit));

        ViewGroup deviceListContainer = (ViewGroup) findViewById(R.id.device_limit_reached_fragment_device_list_container);
        showDevices(mDevices, deviceListContainer);

        // Paired with the unregister in onDestroyView so the onEventMainThread handlers only run
        // while the view exists.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    /**
     * Adds one inflated row per device in list order, so the order set by formatDeviceList is the
     * on-screen order.
     */
    private void showDevices(List<UserDevice> devices, ViewGroup container)
    {
        final int devicesCount = devices.size();
        for (int i = 0; i < devicesCount; i++)
        {
            UserDevice device = devices.get(i);
            UserDeviceListItemModel model = UserAccountDecorationHelper.newUserDeviceListItemModel(device, getActivity());

            View view = getActivity().getLayoutInflater().inflate(R.layout.user_device_list_item, container,
                    false);
            // The tag carries the device to onClick, which reads it back from the clicked view.
            view.setTag(device);
            view.setOnClickListener(this);

            ((ImageView) view.findViewById(R.id.user_device_list_item_icon)).setImageResource(model.getIconResId());
            ((TextView) view.findViewById(R.id.user_device_list_item_title)).setText(model.getTitle());

            // An empty or null subtitle hides its view instead of leaving a blank line in the row.
            if (TextUtils.isEmpty(model.getSubtitle()))
            {
                view.findViewById(R.id.user_device_list_item_subtitle).setVisibility(View.GONE);
            }
            else
            {
                ((TextView) view.findViewById(R.id.user_device_list_item_subtitle)).setText(model.getSubtitle());
            }

            container.addView(view);
        }
    }

    /**
     * Checks run in this order and the first failing one throws IllegalArgumentException; the
     * email is read without any check.
     */
    private void parseArguments(Bundle savedInstanceState) {
        mUserId = getArguments().getLong(KEY_USER_ID);
        if (mUserId <= 0) {
            throw new IllegalArgumentException("User ID must be passed and greater than 0! Received: " + mUserId);
        }

        mCode = getArguments().getString(KEY_VERIFICATION_CODE);
        if (TextUtils.isEmpty(mCode)) {
            throw new IllegalArgumentException("Verification code must not be null or empty! Received: " + mCode);
        }

        mEmail = getArguments().getString(KEY_USER_EMAIL);

        mProvider = (IdentityProvider) getArguments().getSerializable(KEY_USER_IDENTITY_PROVIDER);
        if (mProvider == null)
        {
            throw new IllegalArgumentException("IdentityProvider must not be null!");
        }

        mDevices = (ArrayList<UserDevice>) getArguments().getSerializable(KEY_DEVICES);
        if (mDevices == null || mDevices.isEmpty())
        {
            throw new IllegalArgumentException("Devices list must not be null or empty! Received: " + mDevices);
        }

        // Defaulting to 0 makes a missing key fail the positive check below.
        mActiveDeviceLimit = getArguments().getInt(KEY_ACTIVE_DEVICE_LIMIT, 0);
        if (mActiveDeviceLimit <= 0)
        {
            throw new IllegalArgumentException("Devices list must not be null or empty! Received: " + mDevices);
        }

        // Filtering and sorting happen only on first creation, not when the fragment is recreated
        // from saved state.
        if (savedInstanceState == null)
        {
            formatDeviceList(mDevices);
        }
    }

    /**
     * Keep only the active devices other than the current one, sorted by their synchronization date.
     *
     * @param devices the device list
     */
    private void formatDeviceList(ArrayList<UserDevice> devices) {
        mDeviceComparator = mDeviceComparator == null ?
                ComparatorFactory.newDateComparator(new UserDeviceSyncDatePropertyExtractor(), false)
                : mDeviceComparator;

        // Removing through the iterator avoids ConcurrentModificationException. For example,
        // [current active, other active, other inactive] leaves only the other active device.
        final ListIterator<UserDevice> iterator = devices.listIterator();
        while (iterator.hasNext()) {
            UserDevice device = iterator.next();
            if (device.isActive() && !device.isCurrent()) {
                continue;
            }

            iterator.remove();
        }
        // Sorting runs after filtering, so only the kept devices are ordered.
        Collections.sort(devices, mDeviceComparator);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the device limit is saved; the other values are reread from the arguments in
        // parseArguments.
        outState.putInt(KEY_ACTIVE_DEVICE_LIMIT, mActiveDeviceLimit);
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_device_limit_reached;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            // Only device rows are handled, and a row without a device tag is ignored.
            case R.id.user_device_list_item_root_view:
                UserDevice device = (UserDevice) view.getTag();
                if (device == null) {
                    return;
                }

                showDeactivationConfirmation(device);
                break;
        }
    }

    private void showDeactivationConfirmation(final UserDevice device) {
        // Orientation stays locked while the prompt and the async work are pending. It is unlocked
        // on cancel or in the failure and sign-in result handlers.
        ActivityHelper.lockOrientation(getActivity());
        getDialogManager().showPromptUser(getString(R.string.common_are_you_sure),
                getString(R.string.device_limit_reached_fragment_deactivate_confirmation_message, device.getModel()), null,
                getString(R.string.dialog_yes), getString(R.string.dialog_cancel), null)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one unlocks orientation and stops
                        // without deactivating.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            ActivityHelper.unlockOrientation(getActivity());
                            return;
                        }

                        // The waiting dialog stays up until a failure or sign-in result event
                        // dismisses it.
                        showWaitingDialog();
                        UserAccountManager.getInstance().deactivateDeviceAsync(mUserId,
                                mCode, device, getLanguage());
                    }
                });
    }

    /**
     * {@link UserDevice} could not be deactivated. Return to the {@link AccountActivity}.
     *
     * @param event the event raised
     */
    public void onEventMainThread(DeactivateDeviceFailedEvent event) {
        // Undoes the orientation lock and waiting dialog set up in showDeactivationConfirmation,
        // then leaves for the intro screen.
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();

        startActivity(AccountActivity.newIntroIntent(getActivity()));
        finish();
    }

    /**
     * {@link UserDevice} has been deactivated. Try to sign in.
     *
     * @param event the event raised
     */
    public void onEventMainThread(DeactivateDeviceSuccessfulEvent event) {
        // Signs in again with the stored provider and email plus the last known location and
        // country; the outcome arrives as a sign-in success or failure event.
        UserAccountManager.getInstance().signInAsync(mProvider, mEmail,
                LocationManager.getInstance().getLastKnownLocation(),
                DeviceInfo.getInstance().getCountryIso(), true, false, null, getLanguage());
    }

    /**
     * User could not sign in. Return to the {@link AccountActivity}.
     *
     * @param event the event raised
     */
    public void onEventMainThread(SignInFailedEvent event) {
        // Records a failed attempt together with the error code from the event.
        AnalyticsManager.getInstance().logSignInAttempted(mProvider, false, true, event.getErrorCode());

        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();

        startActivity(AccountActivity.newIntroIntent(getActivity()));
        finish();
    }

    /**
     * User signed in. Open the {@link AccountActivity}.
     *
     * @param event the event raised
     */
    public void onEventMainThread(SignInSuccessfulEvent event) {
        // Records a successful attempt; 0 is passed in the error code position.
        AnalyticsManager.getInstance().logSignInAttempted(mProvider, true, true, 0);

        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();

        startActivity(AccountActivity.newAccountIntent(getActivity()));
        finish();
    }

}

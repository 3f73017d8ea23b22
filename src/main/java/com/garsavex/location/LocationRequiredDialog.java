/*
 * Ensures a usable location exists before a caller proceeds, asking the user to enable location
 * services or showing a wait dialog otherwise. checkLocationAvailability decides the branch;
 * waitForLocation registers an inner listener with the location manager that dismisses its
 * progress dialog and runs the caller's callback once a fitting location arrives. mShowing is
 * shared by both dialogs and their listeners and is cleared when either closes.
 */
package com.garsavex.location;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;

public class LocationRequiredDialog {

  private LocationManager mLocationManager;
  private Runnable mOnCancelRunnable;
  /**
   * True while a settings question or wait dialog shown by this object is open.
   */
  private boolean mShowing;
  private FragmentActivity mActivity;
  private IDialogManager dialogManager;

  public LocationRequiredDialog(LocationManager locationManager, FragmentActivity activity, Runnable onCancelRunnable) {
    mLocationManager = locationManager;
    mOnCancelRunnable = onCancelRunnable;
    mActivity = activity;

    dialogManager = DialogManager.newInstance(mActivity.getSupportFragmentManager(), mActivity);
  }

  /**
   * Returns true only when a last known location exists and, with onlyGps, came from GPS; every
   * other path returns false, and onLocationAvailable runs later only on the waiting path. With
   * displayErrors false and no provider enabled, nothing is shown.
   */
  public boolean checkLocationAvailability(boolean displayErrors, boolean onlyGps, Runnable onLocationAvailable) {
    Location location = mLocationManager.getLastKnownLocation();
    if (location == null || onlyGps && !mLocationManager.isGpsLocation(location)) {

      boolean noLocationProviderAvailable = false;
      // The provider check matches the request: GPS alone when onlyGps, any location service
      // otherwise.
      if (onlyGps && !mLocationManager.isGpsProviderEnabled()) {
        noLocationProviderAvailable = true;
      } else if (!onlyGps && !mLocationManager.areLocationServicesEnabled()) {
        noLocationProviderAvailable = true;
      }

      if (noLocationProviderAvailable && displayErrors) {
        askForLocationServices(R.string.common_location_not_available);
      } else if (!noLocationProviderAvailable) {
        // Location services are enabled, wait for a location to arrive.
        waitForLocation(onLocationAvailable, onlyGps);
      }
      // There is no location available at the moment.
      return false;
    }
    return true;
  }

  private void askForLocationServices(int message) {

    DialogInterface.OnClickListener result = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        mShowing = false;
        // The positive button opens the system location settings without running the cancel
        // callback; any other button runs it.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
          onCancel();
        }
      }
    };

    mShowing = true;
    dialogManager.showQuestion(
        mActivity.getString(R.string.dialog_info_title), mActivity.getString(message),
        mActivity.getString(R.string.nav_drawer_settings), mActivity.getString(R.string.CANCEL))
        .setOnClickListener(result);
  }

  /**
   * Returns without a dialog when a fitting location already exists, so the runnable is not run in
   * that case.
   */
  private void waitForLocation(Runnable onLocationAvailable, boolean onlyGps) {
    Location lastKnownLocation = mLocationManager.getLastKnownLocation();
    if (lastKnownLocation != null && (!onlyGps || mLocationManager.isGpsLocation(lastKnownLocation))) {
      return;
    }
    // The same listener handles the dialog's cancel button and location updates, and keeps the
    // dialog reference so it can later dismiss only that dialog.
    WaitForLocationCancelButtonListener listener = new WaitForLocationCancelButtonListener(onLocationAvailable, onlyGps);
    ProgressDialogFragment dialog = dialogManager.showProgress(
        mActivity.getString(R.string.dialog_wait_title),
        mActivity.getString(R.string.common_waiting_for_location),
        -1,
        mActivity.getString(R.string.CANCEL));
    listener.setDialog(dialog);
    dialog.setOnClickListener(listener);

    mLocationManager.addListener(listener);
    mShowing = true;
  }

  private void onCancel() {
    if (mOnCancelRunnable != null) {
      mOnCancelRunnable.run();
    }
  }

  public boolean isShowing() {
    return mShowing;
  }

  private class WaitForLocationCancelButtonListener implements DialogInterface.OnClickListener,
                                                               BestAvailableLocationListener {

    private Runnable mLocationAvailableRunner;
    private boolean mWaitForGps;
    private ProgressDialogFragment mDialog;

    WaitForLocationCancelButtonListener(Runnable locationAvailableRunner, boolean onlyGps) {
      mLocationAvailableRunner = locationAvailableRunner;
      mWaitForGps = onlyGps;
    }

    /**
     * Cancelling only stops listening and clears the flag; it runs neither the cancel callback nor
     * the waiting callback.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      mLocationManager.removeListener(this);
      mShowing = false;
    }

    @Override
    public void onLocationChanged(Location currentBestLocation) {
      if (currentBestLocation == null) {
        return;
      }
      // Android names the GPS provider "gps", so while waiting for GPS any other fix is ignored
      // and the listener stays registered.
      if (mWaitForGps && !"gps".equals(currentBestLocation.getProvider())) {
        return;
      }
      // Removing itself first makes the callback run at most once per wait.
      mLocationManager.removeListener(this);
      // The dialog is dismissed only if it is still the current one, so a dialog shown since then
      // stays open.
      if (dialogManager.isCurrentDialog(mDialog)) {
        dialogManager.dismissDialog();
      }
      mShowing = false;
      if (mLocationAvailableRunner != null) {
        mLocationAvailableRunner.run();
      }
    }

    public void setDialog(ProgressDialogFragment dialog) {
      mDialog = dialog;
    }
  }
}

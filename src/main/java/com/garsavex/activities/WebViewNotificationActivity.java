/*
 * Opens a web page notification either as a dialog over the calling activity or as this
 * full-screen activity hosting WebViewNotificationFragment. show() makes the choice: a
 * "fullscreen=1" query parameter forces the activity, and otherwise a dialog is used when the
 * screen is tall enough. Both paths build the same extras with
 * WebViewNotificationFragment.newIntent, so the fragment reads its arguments the same way in
 * either mode.
 */
package com.garsavex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ContainerDialogFragment;
import com.garsavex.helpers.ActivityHelper;

public class WebViewNotificationActivity extends SingleFragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Zeroing the container margins and hiding the app bar shadow lets the page fill the window
    // edge to edge.
    View fragmentContainer = findViewById(R.id.SingleFragmentActivity_FragmentContainer);
    if (fragmentContainer != null) {
      ((ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
    }

    View appBarShadow = findViewById(R.id.SingleFragmentActivity_AppBarShadow);
    if (appBarShadow != null) {
      appBarShadow.setVisibility(View.GONE);
    }
  }

  @Override
  protected Class<? extends AbstractFragment> getFragmentClass() {
    return WebViewNotificationFragment.class;
  }

  public static void show(String url, AbstractFragmentActivity activity) {
    boolean isFullscreen = false;

    if (url != null) {
      Uri uri = Uri.parse(url);
      isFullscreen = "1".equals(uri.getQueryParameter("fullscreen"));
    }

    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    boolean isDialog = false;
    if (!isFullscreen) {
      // For example, a 400 px dialog content height needs a screen at least 500 px tall; a shorter
      // screen falls back to the full-screen activity.
      isDialog = metrics.heightPixels >= (1.25d * activity.getResources().getDimensionPixelSize(R.dimen.promo_dialog_content_height));
    }

    Intent intent = WebViewNotificationFragment.newIntent(url, isDialog, activity, WebViewNotificationActivity.class);

    if (isDialog) {
      ContainerDialogFragment dialog = new ContainerDialogFragment();
      // The intent extras become the nested fragment's arguments, so the dialog needs no activity
      // of its own.
      dialog.setNestedFragmentType(WebViewNotificationFragment.class, intent.getExtras());

      IDialogManager dialogManager = activity.getDialogManager();
      // Only one dialog is shown at a time, so any open one is dismissed first.
      if (dialogManager.isShowingDialog()) {
        dialogManager.dismissDialog();
      }

      activity.getDialogManager().show(dialog);
    } else {
      activity.startActivity(intent);
      ActivityHelper.transitionSlideUp(activity);
    }
  }

  /**
   * Returning false reports the item as unhandled here; the fragment's own handler closes the
   * screen.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Do nothing
    return false;
  }
}

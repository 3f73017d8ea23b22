/*
 * Shows a remote HTML page in a WebView, then pulls a button label, button target URL, accent
 * color and background color out of that page through a JavaScript bridge. onCreate reads the URL
 * and dialog flag and locks orientation, and onCreateView sets up hidden views, installs the
 * client and bridge, and starts the load. On the first page finish a script feeds the four values
 * back through WebViewNotificationJavascriptInterface, which hops to the UI thread, and 500 ms
 * later showContent fades everything in. Links tapped inside the page go to external apps, while
 * the primary button routes its loaded URL and then closes the screen or dialog.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ContainerDialogFragment;
import com.garsavex.deeplink.IntentRouter;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.List;

public class WebViewNotificationFragment extends AbstractFragment {
  /**
   * Argument keys written by newIntent and read by parseArguments.
   */
  private static final String KEY_PAGE_URL = "KEY_PAGE_URL";
  private static final String KEY_DIALOG = "KEY_DIALOG";

  /**
   * Keys under which onSaveInstanceState stores the values delivered by the page.
   */
  private static final String KEY_BUTTON_TEXT = "KEY_BUTTON_TEXT";
  private static final String KEY_BUTTON_URL = "KEY_BUTTON_URL";

  private String mPageUrl;
  private boolean mDialog;
  /**
   * Set on the first onPageFinished; after that, further page start and finish callbacks return
   * early, so the values script and padding run once.
   */
  private boolean mPageLoaded;

  /**
   * Filled asynchronously by the bridge; null until the page has delivered them.
   */
  private String mButtonText;
  private String mButtonUrl;

  private WebView mWebView;
  private Button mPrimaryAction;
  private ProgressBar mLoadingIndicator;
  private ImageView mCloseAction;

  @Override
  protected int getContentViewResourceId() {
    // Depends on mDialog, so parseArguments in onCreate must run before the view is inflated.
    return mDialog ? R.layout.fragment_webview_notification_dialog : R.layout.fragment_webview_notification;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    parseArguments();

    // Set fragment options
    setHasOptionsMenu(true);

    // Lock orientation; outside of a dialog force portrait first
    Activity activity = getActivity();

    // A dialog keeps its current orientation locked; full-screen mode requests portrait first and
    // locks only once the configuration is already portrait.
    if (mDialog) {
      ActivityHelper.lockOrientation(activity);
    } else {
      if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        ActivityHelper.lockOrientation(activity);
      }
    }
  }

  private void parseArguments() {
    mPageUrl = getArguments().getString(KEY_PAGE_URL);

    // A null or empty URL fails here, so every caller must pass a page URL.
    if (TextUtils.isEmpty(mPageUrl)) {
      throw new IllegalArgumentException("Must pass a page URL!");
    }

    // A missing flag reads as false, meaning full-screen mode.
    mDialog = getArguments().getBoolean(KEY_DIALOG);
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Only full-screen mode has an action bar to style; it starts with a white close icon until
    // the page's background color arrives.
    if (!mDialog) {
      AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
      ActionBar actionBar = appCompatActivity.getSupportActionBar();
      if (actionBar != null) {
        actionBar.setHomeAsUpIndicator(getCloseButtonResId(Color.WHITE));
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.empty));
      }
    }

    // Load button
    mPrimaryAction = (Button) findViewById(R.id.webview_notification_primary_action);
    // Disabled as well as transparent, so it cannot be tapped before showContent.
    mPrimaryAction.setAlpha(0f); // Invisible, but reserves space
    mPrimaryAction.setEnabled(false);
    mPrimaryAction.setOnClickListener(this);

    mCloseAction = (ImageView) findViewById(R.id.webview_notification_close_action);
    if (mCloseAction != null) {
      mCloseAction.setImageResource(getCloseButtonResId(Color.WHITE));
      mCloseAction.setOnClickListener(this);
      // The in-layout close icon is only used in dialog mode; full-screen mode closes through the
      // action bar's up indicator.
      mCloseAction.setVisibility(mDialog ? View.VISIBLE : View.GONE);
      mCloseAction.setAlpha(0f);
    }

    // Set up webview
    mWebView = (WebView) findViewById(R.id.webview_notification_webview);

    // Caching is turned off and cleared so each showing fetches the page afresh.
    mWebView.getSettings().setAppCacheEnabled(false);
    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    mWebView.clearCache(true);

    mWebView.getSettings().setJavaScriptEnabled(true);
    // The name must match the object used in JAVASCRIPT_LOAD_VALUES_FROM_PAGE; the bridge holds
    // the fragment only weakly.
    mWebView.addJavascriptInterface(new WebViewNotificationJavascriptInterface(this), "TwWebviewNotification");

    // Starting at the smallest scale with overview mode and a wide viewport fits the page's width
    // to the view.
    mWebView.setInitialScale(1);
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);
    mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    // Kept invisible until showContent fades it in.
    mWebView.setAlpha(0f);

    // Setup loading indicator
    mLoadingIndicator = (ProgressBar) findViewById(R.id.webview_notification_loading_indicator);
    mLoadingIndicator.setAlpha(0f);

    // Applies a label already delivered by the bridge if this view is created again while the
    // fragment instance survives.
    if (!TextUtils.isEmpty(mButtonText)) {
      mPrimaryAction.setText(mButtonText);
    }

    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (isViewDestroyed() || mPageLoaded) {
          return;
        }

        // Fade in loading indicator
        mLoadingIndicator.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (isViewDestroyed() || mPageLoaded) {
          return;
        }

        // Set before the script loads below, so any page callbacks they cause return early.
        mPageLoaded = true;

        // Load required javascript values
        mWebView.loadUrl(JAVASCRIPT_LOAD_VALUES_FROM_PAGE);

        // Apply page padding, then wait half a second before showing the content
        mWebView.loadUrl("javascript:document.body.style.padding = '" + getPaddingTop() + "px " + getPaddingRight() + "px " + getPaddingBottom() + "px " + getPaddingLeft() + "px'; void 0");
        // The delay gives the values and padding time to apply before the content fades in; the
        // view may be gone by then, so it is checked again.
        mWebView.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (isViewDestroyed()) {
              return;
            }

            showContent();
          }
        }, 500);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With the view destroyed, returning false lets the WebView load the URL itself.
        if (isViewDestroyed()) {
          return false;
        }

        // Open external links in external web browser
        Intent intent = ActivityHelper.createExternalUrlIntent(url);
        if (!ActivityHelper.resolveIntent(getActivity(), intent).isEmpty()) {
          startActivity(intent);
        }

        return true;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (isViewDestroyed()) {
          return false;
        }

        // The framework calls this request overload only on newer platforms; on older ones the
        // String overload above handles navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          // Open external links in external web browser
          String url = request.getUrl().toString();
          Intent intent = ActivityHelper.createExternalUrlIntent(url);
          if (!ActivityHelper.resolveIntent(getActivity(), intent).isEmpty()) {
            startActivity(intent);
          }

          return true;
        } else {
          return super.shouldOverrideUrlLoading(view, request);
        }
      }
    });

    // Load page after web view client and java script interface have been setup
    mWebView.loadUrl(mPageUrl);

    return mContentView;
  }

  private static int getCloseButtonResId(int backgroundColor) {
    // Picks the black or white icon that contrasts with the given background.
    return ColorManager.shouldUseDarkText(backgroundColor) ? R.drawable.ic_close_black_24dp : R.drawable.ic_close_white_24dp;
  }

  private float getPaddingTop() {
    Resources resources = getResources();

    // Dialog mode uses a fixed 24; full-screen mode converts the app bar height from pixels to
    // density-independent units so content starts below the bar.
    return mDialog ? 24 : (resources.getDimensionPixelSize(R.dimen.app_bar_height) / resources.getDisplayMetrics().density);
  }

  private float getPaddingBottom() {
    return 0;
  }

  private float getPaddingRight() {
    Resources resources = getResources();

    // Horizontal padding is 10 in a dialog, otherwise the regular padding dimension converted the
    // same way as the top.
    return mDialog ? 10 : (resources.getDimensionPixelSize(R.dimen.padding_regular) / resources.getDisplayMetrics().density);
  }

  private float getPaddingLeft() {
    Resources resources = getResources();

    return mDialog ? 10 : (resources.getDimensionPixelSize(R.dimen.padding_regular) / resources.getDisplayMetrics().density);
  }

  private void showContent() {
    // The button becomes usable only now, together with its fade-in.
    mPrimaryAction.setEnabled(true);
    mPrimaryAction.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
    if (mCloseAction != null) {
      mCloseAction.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
    }
    if (!mDialog) {
      // Full-screen mode raises the content container above the navigation layer.
      ViewCompat.setElevation(findViewById(R.id.webview_notification_content_container), getResources().getDimension(R.dimen.elevation_navigation_layer));
    }
    mWebView.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();

    // Fade out loading indicator
    mLoadingIndicator.animate().alpha(0f).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
    // Waits 350 ms, just past the 300 ms fade, before removing the indicator from layout.
    mLoadingIndicator.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (isViewDestroyed()) {
          return;
        }

        mLoadingIndicator.setVisibility(View.GONE);
      }
    }, 350);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item, including home/up, closes the screen.
    switch (item.getItemId()) {
      default:
        close();
        return true;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.webview_notification_primary_action:
        // Without a loaded URL the button only closes.
        if (!TextUtils.isEmpty(mButtonUrl)) {
          try {
            IntentRouter router = new UriPathIntentRouter();
            Intent intent = Intent.parseUri(mButtonUrl, 0);
            // Marking the intent browsable and clearing component and selector means the parsed
            // URI cannot name its target directly; the router's result decides.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            List<Intent> intents = router.routeIntent(intent, getApplicationContext());

            // The first routed intent decides: IntentRouter.NO_ACTION means the router handled it,
            // an empty list opens the URL externally, and otherwise all routed intents start as
            // one stack.
            Intent targetIntent = null;
            if (!intents.isEmpty()) {
              targetIntent = intents.get(0);
            }

            // Only proceed if intent broker did not finish the activity
            if (targetIntent != IntentRouter.NO_ACTION) {
              if (targetIntent == null) {
                getActivity().startActivity(ActivityHelper.createExternalUrlIntent(mButtonUrl));
              } else {
                getActivity().startActivities(CollectionUtils.toArray(intents, Intent.class));
              }
            }
          } catch (URISyntaxException e) {
            // A malformed URI is only logged; the screen still closes below.
            TwLog.e(getClass(), "Could not determine push notification intent from URI!");
          }
        }

        close();
        break;
      case R.id.webview_notification_close_action:
        close();
        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Allow saving a button target URL and label as data is loaded asynchronously
    outState.putString(KEY_BUTTON_URL, mButtonUrl);
    outState.putString(KEY_BUTTON_TEXT, mButtonText);
  }

  @Override
  public void onDestroyView() {
    // Views are dropped here; callbacks and delayed runnables check isViewDestroyed before
    // touching them.
    mWebView = null;
    mPrimaryAction = null;
    mLoadingIndicator = null;
    mCloseAction = null;

    super.onDestroyView();
  }

  @Override
  public boolean onBackPressed() {
    close();
    return true;
  }

  private void close() {
    // Full-screen mode finishes the activity; dialog mode unlocks orientation and dismisses the
    // parent ContainerDialogFragment, and does nothing if the parent is anything else.
    if (!mDialog) {
      finish();
    } else {
      Fragment fragment = getParentFragment();
      if (fragment != null && fragment instanceof ContainerDialogFragment) {
        ActivityHelper.unlockOrientation(getActivity());
        ((ContainerDialogFragment) fragment).dismiss();
      }
    }
  }

  @Override
  public void finish() {
    super.finish();

    // The slide-down transition pairs with the slide-up that show() starts.
    if (!mDialog) {
      ActivityHelper.transitionSlideDown(getActivity());
    }
  }

  /**
   * Creates the intent carrying the page URL and the dialog flag.
   */
  public static Intent newIntent(String pageUrl, boolean asDialog, Context context, Class<? extends Activity> activityClass) {
    // Used for both modes: show() starts this intent directly or hands its extras to the dialog as
    // fragment arguments.
    Intent intent = new Intent(context, activityClass);
    intent.putExtra(KEY_PAGE_URL, pageUrl);
    intent.putExtra(KEY_DIALOG, asDialog);

    return intent;
  }

  @SuppressWarnings("unused")
  private void onButtonTextLoaded(String buttonText) {
    if (isViewDestroyed()) {
      return;
    }

    mButtonText = buttonText;
    mPrimaryAction.setText(buttonText);
  }

  @SuppressWarnings("unused")
  private void onButtonUrlLoaded(String buttonUrl) {
    // Only stores a field, so it needs no view check; onClick reads it later.
    mButtonUrl = buttonUrl;
  }

  @SuppressWarnings("unused")
  private void onAccentColorLoaded(@ColorInt int color) {
    if (isViewDestroyed()) {
      return;
    }

    // The page's accent color tints the primary button's background.
    ViewHelper.setSelectorBackgroundColor(mPrimaryAction, color);
  }

  @SuppressWarnings("unused")
  private void onBackgroundColorLoaded(@ColorInt int color) {
    // Full-screen mode takes the page background as the primary color and picks a contrasting up
    // indicator; dialog mode only recolors its close icon.
    if (!mDialog) {
      setPrimaryColor(color);

      AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
      ActionBar actionBar = appCompatActivity != null ? appCompatActivity.getSupportActionBar() : null;
      if (actionBar != null) {
        actionBar.setHomeAsUpIndicator(getCloseButtonResId(color));
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.empty));
      }
    } else {
      if (mCloseAction != null) {
        mCloseAction.setImageResource(getCloseButtonResId(color));
      }
    }
  }

  /**
   * Reads the innerText of four elements by id and passes each to the bridge method of the same
   * name; the two color strings are parsed with Color.parseColor in the bridge.
   */
  private static final String JAVASCRIPT_LOAD_VALUES_FROM_PAGE = "javascript:TwWebviewNotification.onButtonTextLoaded(document.getElementById('tw_button_text').innerText); TwWebviewNotification.onButtonUrlLoaded(document.getElementById('tw_button_url').innerText); TwWebviewNotification.onAccentColorLoaded(document.getElementById('tw_button_color').innerText); TwWebviewNotification.onBackgroundColorLoaded(document.getElementById('tw_background_color').innerText); void 0";
  /**
   * Methods here are called by the WebView off the UI thread; each one skips the call if the
   * fragment has been collected or is no longer added, and otherwise posts the work to the UI
   * thread.
   */
  private static final class WebViewNotificationJavascriptInterface {
    private final WeakReference<WebViewNotificationFragment> fragment;

    private WebViewNotificationJavascriptInterface(WebViewNotificationFragment fragment) {
      this.fragment = new WeakReference<>(fragment);
    }

    @JavascriptInterface
    public void onButtonTextLoaded(String buttonText) {
      final WebViewNotificationFragment fragment = this.fragment.get();

      if (fragment != null && fragment.isAdded()) {
        fragment.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            fragment.onButtonTextLoaded(buttonText);
          }
        });
      }
    }

    @JavascriptInterface
    public void onButtonUrlLoaded(String buttonUrl) {
      final WebViewNotificationFragment fragment = this.fragment.get();

      if (fragment != null && fragment.isAdded()) {
        fragment.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            fragment.onButtonUrlLoaded(buttonUrl);
          }
        });
      }
    }

    @JavascriptInterface
    public void onAccentColorLoaded(String accentColor) {
      // Parsed before posting, so the fragment receives a ready color int; e.g. "#FF8800" becomes
      // an opaque orange.
      final int color = Color.parseColor(accentColor);
      final WebViewNotificationFragment fragment = this.fragment.get();

      if (fragment != null && fragment.isAdded()) {
        fragment.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            fragment.onAccentColorLoaded(color);
          }
        });
      }
    }

    @JavascriptInterface
    public void onBackgroundColorLoaded(String backgroundColor) {
      final int color = Color.parseColor(backgroundColor);
      final WebViewNotificationFragment fragment = this.fragment.get();

      if (fragment != null && fragment.isAdded()) {
        fragment.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            fragment.onBackgroundColorLoaded(color);
          }
        });
      }
    }
  }
}

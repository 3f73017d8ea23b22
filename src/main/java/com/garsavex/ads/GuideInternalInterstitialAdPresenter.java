package com.garsavex.ads;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.DataController;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

import java.lang.ref.WeakReference;

/**
 * Displays an Interstitial ad when navigating between the chapters of a Guide,
 * once every {@link #getActionCountTrigger()} actions.
 */
public final class GuideInternalInterstitialAdPresenter implements AdListener {

  /** The number of chapter view actions which trigger an Interstitial. */
  private static final int ACTION_COUNT_TRIGGER = 10;

  private WeakReference<Activity> mActivity;

  private Ad mInterstitial;
  private Guide mGuide;

  private Intent mTargetIntent;

  private boolean mIsLoadingAd;

  public GuideInternalInterstitialAdPresenter(Guide guide, Activity activity) {
    if (guide == null || activity == null) {
      throw new IllegalArgumentException("Must pass at minimum a Guide and Activity!");
    }

    mGuide = guide;
    mActivity = new WeakReference<Activity>(activity);
  }

  // region Loading

  /**
   * Requests a Guide-internal Interstitial via {@link AdRequest#execute()} if
   * the next action reaches the trigger count. The loaded ad is delivered to
   * {@link #onAdLoaded(Ad)}.
   */
  private void loadAd() {
    // Clears any previous ad first, so a skipped or failed request leaves showAd() seeing no ad at
    // the trigger action rather than reusing one already shown.
    mInterstitial = null;

    // Checks the count the next showAd() will reach. With a stored count of 8, (8 + 1) % 10 = 9,
    // so no request is made until the count is 9, where (9 + 1) % 10 = 0.
    final long nextActionTriggerMisses = (getActionCount() + 1) % ACTION_COUNT_TRIGGER;
    if (nextActionTriggerMisses != 0) {
      TwLog.i(getClass(),
              "Guide-internal Interstitial trigger count cannot be"
              + " reached with the next action. Need "
              + (ACTION_COUNT_TRIGGER - nextActionTriggerMisses) + " more actions. Skipping"
              + " request loading...");
      return;
    }

    Activity activity = mActivity.get();
    if (activity == null) {
      TwLog.w(getClass(), "Activity has been garbage collected.");
      return;
    }

    // Set before the request so showAd() does not start a second load while this one is pending;
    // only onAdLoaded() and onAdFailedToLoad() clear it.
    mIsLoadingAd = true;
    TwLog.i(getClass(), "Guide-internal Interstitial loading started.");
    new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_NAVIGATION, mGuide, this, activity).execute();
  }

  // endregion

  // region Displaying

  public boolean showAd(Intent intent) {
    return showAd(null, intent);
  }

  public boolean showAd() {
    return showAd(null, null);
  }

  /**
   * Increments the action counter by 1 and displays the loaded Interstitial
   * ad if one exists and the trigger count has been reached.
   *
   * @param targetIntent
   *     The Intent to start once the Interstitial has been closed.
   *
   * @return {@code true} if the ad was actually shown, {@code false}
   *     otherwise.
   */
  public boolean showAd(ServerSideChapter chapter, Intent targetIntent) {
    // A still-visible ad counts as no action, so the counter does not advance while the
    // Interstitial covers the screen.
    if (mInterstitial != null && mInterstitial.isShown()) {
      TwLog.w(getClass(), "Guide-internal Interstitial already shown.");
      return false;
    }

    // Chapters that are or sit inside a guided-tours chapter neither count as actions nor show
    // ads.
    if (chapter != null && (chapter.isGuidedToursChapter() || chapter.isInGuidedToursChapter())) {
      TwLog.i(getClass(), "Guide-internal Interstitial disabled for chapter: " + chapter);
      return false;
    }

    // Computed before the increment, so it describes the action being recorded now; 0 means this
    // action is the tenth.
    final long nextActionTriggerMisses = (getActionCount() + 1) % ACTION_COUNT_TRIGGER;
    // At the trigger with no ad, the counter is left unchanged, so every later call retries the
    // trigger action until an ad has loaded.
    if (nextActionTriggerMisses == 0 && mInterstitial == null) {
      if (!mIsLoadingAd) {
        loadAd();
      }
      TwLog.i(getClass(), "Guide-internal Interstitial not loaded.");
      return false;
    }

    addAndGetActionCount(1);

    if (nextActionTriggerMisses != 0) {
      TwLog.i(getClass(), "Guide-internal Interstitial trigger action count"
                          + " not yet reached, need "
                          + (ACTION_COUNT_TRIGGER - nextActionTriggerMisses) + " more chapter"
                          + " openings.");

      // Also fetch the next one.
      loadAd();

      return false;
    }

    TwLog.i(getClass(), "Showing Guide-internal Interstitial.");
    // Kept for onAdClosed(); starting the Intent is deferred until the user closes the ad.
    mTargetIntent = targetIntent;
    mInterstitial.show();

    // Fetching the next one is safe here since ACTION_COUNT_TRIGGER > 1.
    loadAd();

    return true;
  }

  // endregion

  // region Callbacks

  @Override
  public void onAdClosed() {
    // The Activity may have been collected or released through clear(); the target Intent is then
    // dropped.
    final Activity activity = mActivity.get();
    if (activity != null && mTargetIntent != null) {
      activity.startActivity(mTargetIntent);
    }
  }

  @Override
  public void onAdFailedToLoad(String errorCode) {
    mIsLoadingAd = false;
    TwLog.w(getClass(), "Could not load ");
  }

  @Override
  public void onAdLoaded(Ad ad) {
    // Only onAdLoaded() sets the ad, so mIsLoadingAd and mInterstitial change together when
    // loading succeeds.
    mInterstitial = ad;
    mIsLoadingAd = false;
  }

  @Override
  public void onAdOpened() {
    // Do nothing.
  }

  // endregion

  // region Helpers

  /**
   * Increments the counter of recorded user actions by {@code delta} and
   * returns the new value.
   */
  public static long addAndGetActionCount(long delta) {
    // Read-modify-write on the stored preference with no locking; the counter persists across
    // presenter instances.
    UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
    long actionCount = prefs.getGuideInternalIntersitialActionCount();
    actionCount += delta;
    prefs.setGuideInternalInterstitialActionCount(actionCount);
    return actionCount;
  }

  /** Resets the counter for recorded user actions. */
  public static void resetActionCount() {
    DataController.getInstance().getUserSharedPreferences()
        .setGuideInternalInterstitialActionCount(0);
  }

  /** Obtains the counter of currently recorded user actions. */
  public static long getActionCount() {
    return DataController.getInstance().getUserSharedPreferences()
               .getGuideInternalIntersitialActionCount();
  }

  /** Obtains the counter of actions needed to trigger an Interstitial. */
  public static long getActionCountTrigger() {
    return ACTION_COUNT_TRIGGER;
  }

  /** Call to ensure that no memory leaks are caused. */
  public void clear() {
    // Drops only the Activity reference; the loaded ad and target Intent stay held.
    mActivity.clear();
  }

  // endregion
}

/*
 * A null-object provider that logs each request to show a tutorial overlay and returns an inert
 * NullTutorialOverlay instead of drawing anything. Its showTutorialOverlay overloads ignore the
 * anchor, target, style and offset arguments, and none of them invokes the listener. The
 * display-count tracker is a single NullTutorialDisplayCountTracker created in the constructor and
 * returned on every call.
 */
package com.garsavex.tutorial;

import android.app.Activity;
import android.view.View;

import com.garsavex.helpers.TwLog;

import uk.co.deanwild.materialshowcaseview.Target;

/**
 * A null object implementation of a TutorialOverlayProvider.
 */

public final class NullTutorialOverlayProvider implements TutorialOverlayProvider {

  private NullTutorialDisplayCountTracker mDismissalTracker;

  public NullTutorialOverlayProvider() {
    mDismissalTracker = new NullTutorialDisplayCountTracker();
  }

  @Override public TutorialOverlay showTutorialOverlay(Tutorial tutorial, View anchorView, Activity hostActivity,
      int styleId, int maxRadius, int offsetX, TutorialOverlayListener listener) {

    // Delegates with offsetY 0, so the offset-less overload shares the logging and the result of
    // the full one.
    return showTutorialOverlay(tutorial, anchorView, hostActivity, styleId, maxRadius, offsetX, 0, listener);
  }

  @Override public TutorialOverlay showTutorialOverlay(Tutorial tutorial, View anchorView, Activity hostActivity,
      int styleId, int maxRadius, int offsetX, int offsetY, TutorialOverlayListener listener) {
    TwLog.i(getClass(), "showTutorialOverlay called for tutorial: " + tutorial +
        " and activity: " + hostActivity);
    return new NullTutorialOverlay();
  }

  @Override public TutorialOverlay showTutorialOverlay(Tutorial tutorial, Target targetUpdater, Activity hostActivity,
      int styleId, int maxRadius, int offsetX, int offsetY, TutorialOverlayListener listener) {
    TwLog.i(getClass(), "showTutorialOverlay called for tutorial: " + tutorial +
        " and activity: " + hostActivity);
    return new NullTutorialOverlay();
  }

  @Override public TutorialDisplayCountTracker getTutorialDisplayCountTracker() {
    TwLog.i(getClass(), "getTutorialDisplayCountTracker called.");
    return mDismissalTracker;
  }
}

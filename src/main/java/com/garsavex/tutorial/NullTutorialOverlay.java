/*
 * Overlay that never appears: show, dismiss and destroy all report that nothing changed, and
 * isShowing is always false.
 */
package com.garsavex.tutorial;

import android.app.Activity;

/**
 * Null object for TutorialOverlay: never shown, so every method changes nothing.
 */
public final class NullTutorialOverlay implements TutorialOverlay {

  /**
   * The activity is not touched.
   */
  @Override public boolean show(Activity activity) {
    return false;
  }

  @Override public boolean dismiss() {
    return false;
  }

  @Override public boolean isShowing() {
    return false;
  }

  @Override public boolean destroy() {
    return false;
  }
}

/*
 * Lets the app show, dismiss, query and finally destroy a tutorial drawn over an activity.
 */
package com.garsavex.tutorial;

import android.app.Activity;

/**
 * A tutorial as shown on screen. Each method returns whether it changed anything.
 */
public interface TutorialOverlay {

  boolean show(Activity activity);

  boolean dismiss();

  boolean isShowing();

  /**
   * Releases the overlay; it cannot be shown again.
   */
  boolean destroy();
}

/*
 * Builds the app's default tutorial overlay provider by wiring the MaterialShowcaseView provider
 * to a tracker backed by shared preferences.
 */
package com.garsavex.tutorial;

import com.garsavex.tutorial.materialshowcaseview.MaterialShowcaseViewTutorialOverlayProvider;

/**
 * Creates the TutorialOverlayProvider the app uses.
 */
public final class TutorialOverlayProviderFactory {

  /**
   * Only the static method is used; there are no instances.
   */
  private TutorialOverlayProviderFactory() {
  }

  /**
   * Overlays drawn by MaterialShowcaseView, with display counts kept in the user's preferences.
   */
  public static TutorialOverlayProvider newDefaultProvider() {
    return new MaterialShowcaseViewTutorialOverlayProvider(new SharedPreferencesTutorialDisplayCountTracker());
  }
}

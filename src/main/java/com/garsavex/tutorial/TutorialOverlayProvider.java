/*
 * Declares how callers ask for a tutorial overlay, anchored either on a View or on a
 * showcase-library Target, and how they reach the tracker that counts displays.
 */
package com.garsavex.tutorial;

import android.app.Activity;
import android.view.View;

import uk.co.deanwild.materialshowcaseview.Target;

/**
 * Interface for showing a TutorialOverlay and tracking the number of times it's been shown.
 */
public interface TutorialOverlayProvider {

  TutorialOverlay showTutorialOverlay(Tutorial tutorial, View anchorView, Activity hostActivity,
                                      int styleId, int maxRadius, int offsetX, int offsetY,
                                      TutorialOverlayListener listener);

  /**
   * This is the offsetY overload without a vertical offset; the null provider forwards it with
   * offsetY 0.
   */
  TutorialOverlay showTutorialOverlay(Tutorial tutorial, View anchorView, Activity hostActivity,
                                      int styleId, int maxRadius, int offsetX, TutorialOverlayListener listener);

  /**
   * Takes a Target instead of an anchor View to choose the highlighted area.
   */
  TutorialOverlay showTutorialOverlay(Tutorial tutorial, Target targetUpdater, Activity hostActivity,
                                      int styleId, int maxRadius, int offsetX, int offsetY,
                                      TutorialOverlayListener listener);

  /**
   * Gets a TutorialDisplayCountTracker instance.
   */
  TutorialDisplayCountTracker getTutorialDisplayCountTracker();
}

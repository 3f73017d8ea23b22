/*
 * Lists what a display count store offers, from reading and raising a tutorial's counts to
 * deciding on a display and resetting counts.
 */
package com.garsavex.tutorial;

import java.util.Map;

/**
 * Counts how often each tutorial was shown, in total and per display condition, and decides
 * whether it may be shown again.
 */
public interface TutorialDisplayCountTracker {

  boolean wasDisplayed(Tutorial tutorial);

  void incrementDisplayCount(Tutorial tutorial);

  int getTotalDisplayCount(Tutorial tutorial);

  Map<TutorialDisplayCondition, Integer> getDisplayCountsByCondition(Tutorial tutorial);

  boolean shouldDisplay(Tutorial tutorial);

  void resetDisplayCount(Tutorial tutorial);

  void resetAllDisplayCounts();
}

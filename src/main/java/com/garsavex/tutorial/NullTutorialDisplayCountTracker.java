/*
 * Tracker that keeps no counts. Nothing is ever reported as displayed, every count is zero, and
 * increments and resets are ignored, so it can be passed wherever a tracker is required without
 * storing anything.
 */
package com.garsavex.tutorial;

import java.util.Collections;
import java.util.Map;

/**
 * Null object for TutorialDisplayCountTracker: counts nothing, so no tutorial was ever displayed.
 */
public final class NullTutorialDisplayCountTracker implements TutorialDisplayCountTracker {

  @Override public boolean wasDisplayed(Tutorial tutorial) {
    return false;
  }

  @Override public void incrementDisplayCount(Tutorial tutorial) {
  }

  @Override public int getTotalDisplayCount(Tutorial tutorial) {
    return 0;
  }

  @Override public Map<TutorialDisplayCondition, Integer> getDisplayCountsByCondition(Tutorial tutorial) {
    // Immutable and shared, so a caller cannot add counts to it.
    return Collections.emptyMap();
  }

  /**
   * The null provider shows nothing anyway.
   */
  @Override public boolean shouldDisplay(Tutorial tutorial) {
    return false;
  }

  @Override public void resetDisplayCount(Tutorial tutorial) {
  }

  @Override public void resetAllDisplayCounts() {
  }
}
